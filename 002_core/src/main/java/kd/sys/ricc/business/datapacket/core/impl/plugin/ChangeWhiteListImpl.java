/*
 * Exports the change whitelist as a JSON data packet through the base JSON implementation, calling
 * jsonExportPacket with false. Before the records are converted to maps, it copies each row's
 * "fieldid" value into "fieldname" in every record's "entryentity" collection.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class ChangeWhiteListImpl extends JsonDataPacketImpl {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return jsonExportPacket(sdpInputParams, false);
    }

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        // The base preparation runs first, and the field copy is applied on top of it.
        super.beforeConvertToMap(batchData);

        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(y -> {
                DynamicObjectCollection entrys = y.getDynamicObjectCollection("entryentity");
                if (entrys != null){
                    for (DynamicObject entry : entrys) {
                        String fieldId = entry.getString("fieldid");
                        // Only rows with a non-empty fieldid overwrite fieldname; other rows keep
                        // their current fieldname.
                        if(fieldId != null && StringUtils.isNotEmpty(fieldId)){
                            entry.set("fieldname",fieldId);
                        }
                    }
                }
            });
        }
    }
}
