/*
 * Registers a click listener on the control keyed "clicktest". When that control is clicked, it
 * builds a fixed nested parameter map and hands it, with pack ID 0, to
 * MetaDataPackServiceImpl.exportPack.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.mservice.impl.MetaDataPackServiceImpl;

public class TestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the "clicktest" control.
        this.addClickListeners("clicktest");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control so its key can tell which registered control fired.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("clicktest")) {
            testMetaPack(0L);
        }
    }


    /**
     * Builds one outer entry whose value maps each category name to a single-element list, then
     * returns whatever exportPack produces for packId.
     */
    public static Map<String, Object> testMetaPack(Long packId) {
        MetaDataPackServiceImpl metaDataPackService = new MetaDataPackServiceImpl();
        Map<String, Map<String, List<Object>>> params = new HashMap<>(16);
        Map<String, List<Object>> appMetaParam = new HashMap<>(16);
        // Collections.singletonList gives immutable one-element lists, so the service cannot add
        // to these lists.
        appMetaParam.put("cloudInfo", Collections.singletonList("EXPORT_CLOUD"));
        appMetaParam.put("appInfo", Collections.singletonList("EXPORT_APP"));
        appMetaParam.put("page", Collections.singletonList("24BJYC=LQ7=+"));
        appMetaParam.put("codeRole", Collections.singletonList("08MHOUOEE2NL"));
        appMetaParam.put("billType", Collections.singletonList("757727698490869760"));
        appMetaParam.put("wkBench", Collections.singletonList("519290390566704128"));
        appMetaParam.put("script", Collections.singletonList("hu6gozo4"));
        params.put("=9Q86DR2P+Q", appMetaParam);
        return metaDataPackService.exportPack(packId, params);
    }
}
