// Stand-in for the host platform's class: reads design-time metadata, built from metadata/<formId>.json.
// Metadata ids are the form numbers (the file names) in this stand-in.
// Form-level keys read here (all optional):
//   "modelType"   model type; default BillFormModel for "type":"bill", BaseFormModel for "base", else DynamicFormModel
//   "entityId"    the entity a further layout of another form edits; default the form itself
//   "inheritPath" comma-separated ids of the forms this one extends
//   "controls"    {key: type word or {"type": ..., "name": ...}}; type attachmentpanel or baritem, others plain controls
//   a form with a list (see FormMetadataCache) starts with a BasedataFormAp whose list layout holds one
//   BarItemAp per "listToolbar" item ({"key", "name", ...})
// Field spec keys: "name", "alias" (DB column, default "f" + key; "" when not saved), "importable" (default true);
//   mulbasedata "table" (default "t_" + key; "" when not saved); daterange/timerange "startKey"/"endKey"
//   (default key + "_start"/"_end") and "startAlias"/"endAlias" (default "f" + start/end key).
// Entry spec key "table" (default "t_" + key; "" when the rows are not saved).
// Design-time type words besides those of Metadata: radio, radiogroup, icon, attachmentcount, daterange,
//   timerange, useravatar, printcount, flex, basedataprop (at run time they are text properties).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.host.Metadata;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of a form's metadata, or of the entity it edits; null for an unknown form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null || !Metadata.exists(number)) {
            return null;
        }
        return category == MetaCategory.Entity ? entityId(number, Metadata.json(number)) : number;
    }

    public static String getNumberById(String id) {
        return id != null && Metadata.exists(id) ? id : null;
    }

    /** An EntityMetadata or a FormMetadata; null for an unknown id. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !Metadata.exists(id)) {
            return null;
        }
        JSONObject json = Metadata.json(id);
        if (category == MetaCategory.Entity) {
            List<EntityItem<?>> items = new ArrayList<>();
            addItems(items, null, json);
            return new EntityMetadata(id, modelType(json), items);
        }
        return new FormMetadata(id, modelType(json), json.getString("inheritPath"), entityId(id, json), controls(id, json));
    }

    private static String entityId(String id, JSONObject json) {
        String entityId = json.getString("entityId");
        return entityId == null || entityId.isEmpty() ? id : entityId;
    }

    private static String modelType(JSONObject json) {
        String type = json.getString("type");
        String modelType = json.getString("modelType");
        if (modelType != null) {
            return modelType;
        }
        return "bill".equals(type) ? "BillFormModel" : "base".equals(type) ? "BaseFormModel" : "DynamicFormModel";
    }

    private static LocaleString name(String key, JSONObject def) {
        return new LocaleString(def.getString("name") == null ? key : def.getString("name"));
    }

    private static String text(JSONObject def, String key, String otherwise) {
        return def.getString(key) == null ? otherwise : def.getString(key);
    }

    /** Adds the fields, then each entry followed by its own items, to the flat list and to the owning entry. */
    private static void addItems(List<EntityItem<?>> all, EntryEntity owner, JSONObject spec) {
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, def) -> add(all, owner, field(key, def)));
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, value) -> {
                JSONObject def = (JSONObject) value;
                EntryEntity entry = new EntryEntity();
                entry.setKey(key);
                entry.setName(name(key, def));
                entry.setTableName(text(def, "table", "t_" + key));
                add(all, owner, entry);
                addItems(all, entry, def);
            });
        }
    }

    private static void add(List<EntityItem<?>> all, EntryEntity owner, EntityItem<?> item) {
        all.add(item);
        if (owner != null) {
            owner.getItems().add(item);
        }
    }

    private static Field<?> field(String key, Object spec) {
        JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? text(def, "type", "text") : String.valueOf(spec);
        Field<?> field;
        switch (kind) {
            case "boolean": field = new CheckBoxField(); break;
            case "radio": field = new RadioField(); break;
            case "radiogroup": field = new RadioGroupField(); break;
            case "picture": field = new PictureField(); break;
            case "icon": field = new IconField(); break;
            case "attachmentcount": field = new AttachmentCountField(); break;
            case "attachment": field = new AttachmentField(); break;
            case "modifier": field = new ModifierField(); break;
            case "useravatar": field = new UserAvatarField(); break;
            case "printcount": field = new PrintCountField(); break;
            case "flex": field = new FlexField(); break;
            case "basedataprop": field = new BasedataPropField(); break;
            case "mulbasedata":
                MulBasedataField multi = new MulBasedataField();
                multi.setTableName(text(def, "table", "t_" + key));
                field = multi;
                break;
            case "daterange":
                DateRangeField dates = new DateRangeField();
                dates.setStartDateFieldKey(text(def, "startKey", key + "_start"));
                dates.setEndDateFieldKey(text(def, "endKey", key + "_end"));
                dates.setStartDateFieldName(text(def, "startAlias", "f" + dates.getStartDateFieldKey()));
                dates.setEndDateFieldName(text(def, "endAlias", "f" + dates.getEndDateFieldKey()));
                field = dates;
                break;
            case "timerange":
                TimeRangeField times = new TimeRangeField();
                times.setStartDateFieldKey(text(def, "startKey", key + "_start"));
                times.setEndDateFieldKey(text(def, "endKey", key + "_end"));
                times.setStartDateFieldName(text(def, "startAlias", "f" + times.getStartDateFieldKey()));
                times.setEndDateFieldName(text(def, "endAlias", "f" + times.getEndDateFieldKey()));
                field = times;
                break;
            default:
                field = new Field<Object>();
        }
        field.setKey(key);
        field.setName(name(key, def));
        field.setFieldName(text(def, "alias", "f" + key));
        if (def.containsKey("importable")) {
            field.getFeatures().setImportable(def.getBooleanValue("importable"));
        }
        return field;
    }

    private static List<ControlAp<?>> controls(String id, JSONObject json) {
        List<ControlAp<?>> items = new ArrayList<>();
        FormConfig list = FormMetadataCache.getListFormConfig(id);
        if (list != null) {
            List<ControlAp<?>> buttons = new ArrayList<>();
            JSONArray toolbar = json.getJSONArray("listToolbar");
            if (toolbar != null) {
                for (int i = 0; i < toolbar.size(); i++) {
                    JSONObject def = toolbar.getJSONObject(i);
                    buttons.add(control(new BarItemAp(), def.getString("key"), def));
                }
            }
            BasedataFormAp root = control(new BasedataFormAp(), id, json);
            root.setListMeta(new FormMetadata(list.getListFormId(), "ListFormModel", null, id, buttons));
            items.add(root);
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, spec) -> {
                JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String kind = spec instanceof JSONObject ? def.getString("type") : String.valueOf(spec);
                ControlAp<?> control = "attachmentpanel".equals(kind) ? new AttachmentPanelAp()
                    : "baritem".equals(kind) ? new BarItemAp() : new ControlAp<Object>();
                items.add(control(control, key, def));
            });
        }
        return items;
    }

    private static <T extends ControlAp<?>> T control(T control, String key, JSONObject def) {
        control.setKey(key);
        control.setName(name(key, def));
        return control;
    }
}
