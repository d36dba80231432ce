/*
 * Runs in the background. execute reports the starting count, addToPacket exports the data and
 * updates the packet, and execute then reports the final count or the failure message. addToPacket
 * loads the config item and packet, builds export input from the selection, lets the plugin chosen
 * by SubDataPacketDispatch write the file, uploads it, and appends one entry row carrying the
 * file, the row count, the plugin's selection info and merged custom parameters. A plugin failure
 * returns a message and writes a log but leaves the packet unchanged, while a missing config item
 * or packet throws.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 添加到传输包任务：用配置项的子数据包插件把选中的数据导出为子数据包文件，在传输包中新增一行子数据包（文件为其附件）。
 * 参数：selectedData 选中行，guideId/packettype 配置项，datapacketId 传输包，custParam 子数据包的自定义参数。
 * 反馈给进度界面的自定义数据：total、complete；插件导出失败时为 fail 与 failmessage，并写一条传输包日志（ricc_log）。
 * 配置项或传输包不存在时任务失败。
 */
public class AddDataPacketTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(AddDataPacketTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        ListSelectedRowCollection selectedRows = ListSelectedRowCollection.deSerialize((String) params.get(CommonConstant.SELECTED_DATA));
        Map<String, Object> result = new HashMap<>(4);
        result.put("total", String.valueOf(selectedRows.size()));
        result.put("complete", "0");
        feedbackProgress(0, null, result);
        // An exception from addToPacket leaves execute, so the final 100% feedback is not sent in
        // that case.
        String failMessage = addToPacket(params, selectedRows);
        if (failMessage == null) {
            // complete is all or nothing: it stays 0 on failure and becomes the full selection
            // size on success.
            result.put("complete", String.valueOf(selectedRows.size()));
        } else {
            result.put("fail", true);
            result.put("failmessage", failMessage);
        }
        feedbackProgress(100, ResManager.loadKDString("添加到传输包完成", "AddDataPacketTask_0", "sys-ricc-platform"), result);
    }

    /**
     * @return 插件导出失败时的错误信息，成功时为 null
     */
    @SuppressWarnings("unchecked")
    private String addToPacket(Map<String, Object> params, ListSelectedRowCollection selectedRows) {
        String packetType = (String) params.get("packettype");
        // packettype drives both the config item query and, below, the sub-packet kind stored on
        // the row.
        DynamicObject configItem = ConfigItemHelper.queryGuideById(params.get(CommonConstant.GUIDE_ID), packetType);
        DynamicObject packet = BusinessDataServiceHelper.loadSingle(params.get("datapacketId"), CommonConstant.DATAPACKET_FORMID);
        if (configItem == null || packet == null) {
            throw new RiccBizException(ResManager.loadKDString("配置项或传输包不存在，请刷新后重试。", "AddDataPacketTask_1", "sys-ricc-platform"));
        }
        String entityNumber = configItem.getString("entityid");
        SdpInputParams input = DataPacketHelper.exportInput(selectedRows, entityNumber, configItem.getString("name"), configItem,
                (String) params.get("parentPageId"));
        String localPath = input.getLocalPath();
        // Gives the plugin a progress reporter tied to this task.
        input.setAddPacketProgress(new AddPacketProgress(this));
        String plugin = SubDataPacketDispatch.getPluginByImportType(packetType, configItem);
        SdpOutputParams output = ((ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(plugin)).exportPacket(input);
        // On failure nothing is uploaded or saved; the log gets the selection size, 0, and both
        // the user and developer error texts.
        if (!output.isSuccess()) {
            log.error("添加到传输包失败：" + output.getErrorStr());
            ConfigLogImpl configLog = new ConfigLogImpl();
            LogRecorder logRecorder = new LogRecorder().append(output.getErrorStr(), output.getDevErrorStr());
            configLog.writeLog(CommonConstant.RICC_LOG, configLog.buildLog(packet.getLong("id"), selectedRows.size(), 0,
                    "addpacket", getTaskId(), logRecorder));
            return output.getErrorStr();
        }

        String filePath = output.getExportFilePath();
        // The row stores only the file name; the full path is used just for the upload.
        String fileName = new File(filePath).getName();
        List<DynamicObject> files = CommonUtil.uploadDataPacket(packet.getPkValue(), localPath, filePath,
                "ricc/datapacket/" + packet.getPkValue(), fileName);
        // Caller parameters go in first, previewData then replaces any caller key with that name,
        // and plugin output replaces both, so a key present in all three keeps the plugin's value.
        Map<String, Object> custParam = new HashMap<>();
        if (params.get("custParam") instanceof Map) {
            custParam.putAll((Map<String, Object>) params.get("custParam"));
        }
        custParam.put("previewData", DataPacketHelper.getCustomParam(entityNumber, selectedRows.getPrimaryKeyValues(), "",
                Collections.emptySet()));
        // The plug-in's own preview data and key fields, where it gives them, are what the target's preview reads.
        custParam.putAll(output.getParam());

        DynamicObject row = packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY).addNew();
        // subpackettype is recorded as a basedata item only when packettype equals the BASEDATA
        // value; every other type is recorded as a config item.
        row.set("bizobject_id", configItem.get("id"));
        row.set("subpackettype", DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)
                ? CommonConstant.RICC_BASEDATA_ITEM : CommonConstant.RICC_CONFIGITEMS);
        // packetnum is the selection size, not a count reported by the plugin.
        row.set("packetnum", selectedRows.size());
        row.set(CommonConstant.FILE_NAME, fileName);
        row.set("packetdata_tag", output.getSelectedInfo());
        row.set("custparam_tag", JSON.toJSONString(custParam));
        // Only the first uploaded file is linked to the row, and one save writes the row and link
        // with the packet.
        row.getDynamicObjectCollection(CommonConstant.ATTKEY).addNew().set("fbasedataid_id", files.get(0).getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {packet});
        return null;
    }
}
