// Stand-in for the host platform's class: form configs and list toolbars, built from metadata/<formId>.json.
// Form-level keys read here (all optional):
//   "entityId"    the entity a further layout of another form edits; default the form itself
//   "app"         the number of the business app the form belongs to
//   "listForm"    the form showing the list; default bos_list for "type" bill or base, no list for other forms
//                 ("" also means no list)
//   "f7ListForm"  the list form that picks records in reference fields; default bos_listf7
//   "listToolbar" the list's toolbar items: [{"key", "name", "opk" (operation key), "vi" (visibility),
//                 "items": [{"key", "name", "operationKey"}] for a drop-down}]
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.Plugin;
import kd.bos.host.Metadata;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, FormConfig> LISTS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** The cached config of a form; an unknown form throws. */
    public static FormConfig getFormConfig(String formId) {
        return FORMS.computeIfAbsent(formId, FormMetadataCache::config);
    }

    /** The cached config of the form's list; null when the form has no list. */
    public static FormConfig getListFormConfig(String formId) {
        if (listFormId(Metadata.json(formId)) == null) {
            return null;
        }
        return LISTS.computeIfAbsent(formId, FormMetadataCache::config);
    }

    /** {"items": the list's toolbar items}, a copy; an empty map when the list has no toolbar. */
    public static Map<String, Object> getListToolBar(String formId) {
        Map<String, Object> toolbar = new HashMap<>(2);
        JSONArray items = Metadata.json(formId).getJSONArray("listToolbar");
        if (items != null) {
            toolbar.put("items", JSON.parseArray(items.toJSONString()));
        }
        return toolbar;
    }

    private static FormConfig config(String formId) {
        JSONObject json = Metadata.json(formId);
        String entityId = json.getString("entityId");
        String f7ListFormId = json.getString("f7ListForm");
        FormConfig config = new FormConfig(entityId == null || entityId.isEmpty() ? formId : entityId, listFormId(json),
            f7ListFormId == null ? "bos_listf7" : f7ListFormId, json.getString("app"));
        JSONArray plugins = json.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            config.getPlugins().add(new Plugin(plugins.getString(i)));
        }
        return config;
    }

    private static String listFormId(JSONObject json) {
        if (json.containsKey("listForm")) {
            String listForm = json.getString("listForm");
            return listForm == null || listForm.isEmpty() ? null : listForm;
        }
        String type = json.getString("type");
        return "bill".equals(type) || "base".equals(type) ? "bos_list" : null;
    }
}
