/*
 * Fills the preview entry when new data is created, by asking the target data centre for preview
 * data of each sub data packet of the selected packets. Each request carries the sub packet's
 * import plugin, its entity and its compressed custom parameter. Pages are fetched until the page
 * total reported by the target is reached, and each returned row becomes one entry row labelled
 * with the configuration item's name.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 传输包预览（ricc_dapacket_preview）：previewType 为 packetToTar 时，按 loginParams 向目标数据中心逐个子数据包、逐页取预览
 * （getTargetData，bizType preview），列出各条数据及其在目标数据中心是否已存在；目标的提示（如预览数据为空）照样提示。
 */
public class DataPacketPreviewPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";
    /**
     * These names serve both as keys in each returned preview row and as field keys of the entry,
     * so both sides must use the same names.
     */
    private static final String[] COLUMNS = {"cursecond", "curthird", "tarsecond", "tarthird", "exist"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        if (!"packetToTar".equals(parameter.getCustomParam("previewType"))) {
            return;
        }
        // selectIds is a JSON array of packet primary keys and loginParams a JSON object of login
        // parameters, both passed as text custom parameters.
        List<Long> ids = JSON.parseArray((String) parameter.getCustomParam("selectIds"), Long.class);
        Map<String, Object> loginParams = JSON.parseObject((String) parameter.getCustomParam("loginParams"));
        DynamicObject[] packets = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(CommonConstant.DATAPACKET_FORMID));
        for (DynamicObject packet : packets) {
            for (DynamicObject subPacket : packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY)) {
                // Sub packets are previewed in packet order, then in entry order, each with its
                // parent's packet type.
                preview(packet.getString(CommonConstant.PACKET_TYPE), subPacket, loginParams);
            }
        }
    }

    private void preview(String packetType, DynamicObject subPacket, Map<String, Object> loginParams) {
        // The configuration item is found from the sub packet's business object and the packet
        // type, and it supplies the plugin and entity id sent to the target.
        DynamicObject item = ConfigItemHelper.queryGuideById(subPacket.getDynamicObject("bizobject").getPkValue(), packetType);
        Map<String, Object> params = new HashMap<>(8);
        params.put("bizType", "preview");
        params.put("preViewPlugin", SubDataPacketDispatch.getPluginByImportType(packetType, item));
        params.put("entityNumber", item.getString("entityid"));
        params.put(CommonConstant.CUSTPARAM, gzipBase64(subPacket.getString("custparam_tag")));
        // pageTotal starts at 1 so the first page is always requested, and each answer resets it;
        // e.g. a reported total of 3 leads to pages 2 and 3, while 0 stops after page 1.
        int pageTotal = 1;
        for (int page = 1; page <= pageTotal; page++) {
            params.put("pageIndex", page);
            JSONObject answer = ApiUtil.getTargetData(params, loginParams);
            // A false status means the call failed and its message is used; otherwise the data
            // text is parsed and its success flag checked, with errMessage as the tip.
            JSONObject data = answer.getBooleanValue("status") ? JSON.parseObject(answer.getString("data")) : null;
            if (data == null || !data.getBooleanValue("success")) {
                // 插件不支持预览时目标返回空数据，没有提示
                String tip = data == null ? answer.getString("message") : data.getString("errMessage");
                if (tip != null) {
                    getView().showTipNotification(tip);
                }
                // Returning here ends only this sub packet; the loop over the other sub packets
                // goes on.
                return;
            }
            pageTotal = data.getIntValue("pageTotal");
            for (Object row : data.getJSONArray("previewData")) {
                // Each preview row adds one entry row, and its values are copied column by column
                // without conversion.
                int index = getModel().createNewEntryRow(ENTRY);
                getModel().setValue("subpacket", item.getString(CommonConstant.NAME), index);
                for (String column : COLUMNS) {
                    getModel().setValue(column, ((JSONObject) row).get(column), index);
                }
            }
        }
    }

    /**
     * 目标的预览按 Base64（gzip（UTF-8 json））读子数据包的自定义参数
     */
    private static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes the gzip trailer before the bytes
        // are read, and String.valueOf turns a null parameter into the text "null".
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
