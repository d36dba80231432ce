/*
 * Handles one incoming sub-packet on the receiving side. It finds or creates the packet by number,
 * writes the Base64 content into a fresh temp folder, uploads it as an attachment, and records a
 * sub-packet row linked to the config item and the file. A new packet is saved before the upload
 * so its primary key exists for the attachment path, and the packet is saved again after the row
 * is added. Only the transfer-and-sync type goes on to import, passing the file URL and config
 * item to the plugin that SubDataPacketDispatch picks.
 */
package kd.sys.ricc.api.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.api.RiccWebApiService;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 传输服务（目标数据中心）：收到的子数据包存入同编码的传输包（没有时新建），文件为子数据包的附件；
 * 传输并同步时再用配置项的子数据包插件引入，返回插件的结果。
 * 参数：packet 传输包字段，subpacket 子数据包字段，configitem 配置项编码，entitynumber 实体，content 文件内容（Base64），transfertype 传输方式。
 */
public class TransferPacketApiServiceImpl implements RiccWebApiService {

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult service(Map<String, Object> params) {
        Map<String, Object> packetValues = (Map<String, Object>) params.get(CommonConstant.PACKET);
        Map<String, Object> subValues = (Map<String, Object>) params.get("subpacket");
        // Lookup by number, so repeated transfers of the same packet reuse one record.
        DynamicObject packet = BusinessDataServiceHelper.loadSingle(CommonConstant.DATAPACKET_FORMID,
                new QFilter(CommonConstant.NUMBER, "=", packetValues.get(CommonConstant.NUMBER)).toArray());
        if (packet == null) {
            packet = BusinessDataServiceHelper.newDynamicObject(CommonConstant.DATAPACKET_FORMID);
            // Every packet value sent is set by its key, so each key must name a field of the
            // packet entity.
            packetValues.forEach(packet::set);
            SaveServiceHelper.save(new DynamicObject[] {packet});
        }
        String fileName = (String) subValues.get(CommonConstant.FILE_NAME);
        // Each call writes into its own UUID folder, so sub-packets with the same file name do not
        // overwrite each other on disk.
        String localPath = System.getProperty("java.io.tmpdir") + File.separator + "ricc" + File.separator + UUID.randomUUID();
        Path file = Path.of(localPath, fileName);
        try {
            Files.createDirectories(file.getParent());
            // Content that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which this IOException catch does not wrap.
            Files.write(file, Base64.getDecoder().decode((String) params.get("content")));
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
        List<DynamicObject> files = CommonUtil.uploadDataPacket(packet.getPkValue(), localPath, file.toString(),
                "ricc/datapacket/" + packet.getPkValue(), fileName);
        String itemType = (String) subValues.get("subpackettype");
        // subpackettype names the entity searched for the config item, and configitem is its
        // number; when nothing matches, configItem is null.
        DynamicObject configItem = BusinessDataServiceHelper.loadSingle(itemType,
                new QFilter(CommonConstant.NUMBER, "=", params.get("configitem")).toArray());
        DynamicObjectCollection rows = packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY);
        // 同一配置项、同名文件的子数据包再次传来时替换原来的行
        Object itemId = configItem == null ? 0L : configItem.getPkValue();
        rows.removeIf(r -> fileName.equals(r.getString(CommonConstant.FILE_NAME)) && Objects.equals(r.get("bizobject_id"), itemId));
        DynamicObject row = rows.addNew();
        subValues.forEach(row::set);
        // bizobject always comes from the local lookup, never from the values the sender supplied.
        row.set("bizobject", configItem);
        row.getDynamicObjectCollection(CommonConstant.ATTKEY).addNew().set("fbasedataid_id", files.get(0).getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {packet});

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        // Any other transfer type ends here with success, since the packet and its row are already
        // stored.
        if (!CommonConstant.OP_TRANSFERANDSYN.equals(params.get(CommonConstant.TRANSFER_TYPE))) {
            return result;
        }
        // The row and file are already saved, so a missing config item fails only the import and
        // leaves the file in the packet.
        if (configItem == null) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("目标数据中心没有配置项%s，无法引入。", "TransferPacketApiServiceImpl_0",
                    "sys-ricc-platform"), params.get("configitem")));
            return result;
        }
        String packetType = (String) packetValues.get(CommonConstant.PACKET_TYPE);
        SdpInputParams input = new SdpInputParams();
        input.getParam().put("fileUrl", files.get(0).getString("url"));
        input.getParam().put("fileName", fileName);
        input.getParam().put("billFormId", params.get(CommonConstant.ENTITYNUMBER));
        input.getParam().put("packetType", packetType);
        input.getParam().put("guideInfo", configItem);
        String plugin = SubDataPacketDispatch.getPluginByImportType(packetType, configItem);
        // The result takes the plugin's success flag, its error text as the message, and its
        // output parameters as JSON data.
        SdpOutputParams output = ((ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(plugin)).importPacket(input);
        result.setSuccess(output.isSuccess());
        result.setMessage(output.getErrorStr());
        result.setData(JSON.toJSONString(output.getParam()));
        return result;
    }
}
