// Stand-in host: reads a form's metadata from metadata/<formId>.json on the classpath and builds its entity type.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class Metadata {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static boolean exists(String formId) {
        return formId != null && Metadata.class.getClassLoader().getResource(path(formId)) != null;
    }

    private static String path(String formId) {
        return "metadata/" + formId + ".json";
    }

    /** The metadata file of a form; an unknown form throws. */
    public static JSONObject json(String formId) {
        return FILES.computeIfAbsent(formId, id -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path(id))) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form " + id);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** New instances of the plug-in classes a list names; a class that is not on the classpath (another
     * product's plug-in) is left out. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> plugins(JSONArray classNames) {
        List<T> plugins = new ArrayList<>();
        for (Object name : classNames == null ? new JSONArray() : classNames) {
            try {
                plugins.add((T) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                java.util.logging.Logger.getLogger(Metadata.class.getName()).warning("Plug-in not found: " + name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }

    public static MainEntityType type(String formId) {
        MainEntityType type = TYPES.get(formId);
        if (type == null) {
            type = build(formId, json(formId));
            TYPES.put(formId, type);
        }
        return type;
    }

    private static MainEntityType build(String formId, JSONObject meta) {
        String kind = meta.getString("type");
        MainEntityType type;
        if ("bill".equals(kind) || "base".equals(kind)) {
            BillEntityType bill = "base".equals(kind) ? new BasedataEntityType(formId) : new BillEntityType(formId);
            bill.setBillNo("base".equals(kind) ? "number" : "billno");
            bill.setBillParameter(meta.containsKey("billParameter") ? formId + "_param" : null);
            bill.setBillStatus(meta.getJSONObject("fields") != null && meta.getJSONObject("fields").containsKey("billstatus") ? "billstatus" : null);
            type = bill;
        } else {
            type = new MainEntityType(formId);
        }
        type.setAlias(meta.getString("table") == null ? "t_" + formId : meta.getString("table"));
        type.setMainOrg(meta.getString("mainOrg"));
        type.setAppId(meta.getString("app"));
        fill(type, type, meta, "text".equals(meta.getString("pk")) ? new TextProp() : new LongProp());
        return type;
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject meta, FieldProp pk) {
        type.setDisplayName(new LocaleString(meta.getString("name") == null ? type.getName() : meta.getString("name")));
        // "pkName" renames the key where a form uses "id" for a field of its entry.
        pk.setName(meta.getString("pkName") == null ? "id" : meta.getString("pkName"));
        pk.setAlias("fid");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        if (type instanceof EntryType) {
            type.addProperty(field("seq", "int"));
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, spec) -> type.addProperty(field(key, spec)));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, spec) -> {
                EntryType rowType = type == main ? new EntryType(key) : new SubEntryType(key);
                rowType.setParent(type);
                fill(main, rowType, (JSONObject) spec, new LongProp());
                main.getAllEntities().put(key, rowType);
                EntryProp entry = type == main ? new EntryProp() : new SubEntryProp();
                entry.setName(key);
                entry.setItemType(rowType);
                entry.setDisplayName(rowType.getDisplayName());
                type.addProperty(entry);
            });
        }
    }

    private static DynamicProperty field(String key, Object spec) {
        JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? def.getString("type") : String.valueOf(spec);
        DynamicProperty prop;
        switch (kind) {
            case "mulbasedata":
            case "attachment":
                MulBasedataProp multi = "attachment".equals(kind) ? new AttachmentProp() : new MulBasedataProp();
                multi.setBaseEntityId(def.getString("ref") == null ? "bd_attachment" : def.getString("ref"));
                DynamicObjectType rowType = new DynamicObjectType(key);
                FieldProp rowPk = new LongProp();
                rowPk.setName("pkid");
                rowType.addProperty(rowPk);
                rowType.setPrimaryKey(rowPk);
                BasedataProp target = new BasedataProp();
                target.setName("fbasedataid");
                target.setBaseEntityId(multi.getBaseEntityId());
                rowType.addProperty(target);
                multi.setItemType(rowType);
                multi.setMustInput(def.getBooleanValue("mustInput"));
                prop = multi;
                break;
            default:
                prop = simpleField(kind, def);
        }
        prop.setName(key);
        prop.setAlias(def.getString("alias") == null ? "f" + key : def.getString("alias"));
        prop.setDisplayName(new LocaleString(def.getString("name") == null ? key : def.getString("name")));
        return prop;
    }

    private static FieldProp simpleField(String kind, JSONObject def) {
        FieldProp prop;
        switch (kind) {
            case "muliLang": prop = new MuliLangTextProp(); break;
            case "long": prop = new LongProp(); break;
            case "int": prop = new IntegerProp(); break;
            case "decimal": prop = new DecimalProp(); break;
            case "boolean": prop = new BooleanProp(); break;
            case "datetime": prop = new DateTimeProp(); break;
            case "createtime": prop = new CreateDateProp(); break;
            case "modifytime": prop = new ModifyDateProp(); break;
            case "picture": prop = new PictureProp(); break;
            case "largetext": prop = new LargeTextProp(); break;
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = def.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getItems().put(value, String.valueOf(caption)));
                }
                prop = combo;
                break;
            case "itemclass":
                // {"type": "itemclass", "typeField": the field holding the referenced entity's number}
                ItemClassProp item = new ItemClassProp();
                item.setTypePropName(def.getString("typeField"));
                prop = item;
                break;
            case "basedata":
            case "user":
            case "creator":
            case "modifier":
                BasedataProp ref = "user".equals(kind) ? new UserProp() : "creator".equals(kind) ? new CreaterProp()
                    : "modifier".equals(kind) ? new ModifierProp() : new BasedataProp();
                ref.setBaseEntityId(def.getString("ref") == null ? "bos_user" : def.getString("ref"));
                prop = ref;
                break;
            default:
                prop = new TextProp();
        }
        prop.setDefValue(def.get("default"));
        prop.setMustInput(def.getBooleanValue("mustInput"));
        prop.setMustInputCondition(def.getString("mustInputCondition"));
        if (def.containsKey("importable")) {
            prop.setImportable(def.getBooleanValue("importable"));
        }
        return prop;
    }
}
