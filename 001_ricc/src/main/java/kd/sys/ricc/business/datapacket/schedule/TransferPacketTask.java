/*
 * Sends every sub-packet of every selected packet to every target center, calling transfer once
 * per packet and center; transfer posts each sub-packet through ApiUtil and logs its result line
 * by line. Instance fields carry progress across those calls: total is fixed up front as
 * sub-packets times centers, done grows per attempt, completeSdp grows per success, and
 * failMessage keeps the first failure's messages. A packet counts as complete only when every
 * center accepted all of its sub-packets.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 快速传输任务：把选中传输包的每个子数据包发到每个目标数据中心（RiccWebApi 的传输服务），每个传输包、每个目标数据中心写一条日志，
 * 每个子数据包一行。参数：selectRows 选中的传输包，targetdata 目标数据中心id → 用户，transfertype 按 targetdata 的顺序给出各中心的传输方式。
 * 执行中反馈 total、completesdp、title，结束时反馈 selectPacket、complete、total、completesdp、fail、failmessage。
 */
public class TransferPacketTask extends AbstractTask {
    /**
     * Entry fields copied into each request; the receiving side sets them on its new row by the
     * same names.
     */
    private static final String[] SUB_FIELDS = {"subpackettype", "packetnum", CommonConstant.FILE_NAME, "packetdata_tag", "custparam_tag"};

    /**
     * Shared progress map, updated in place and sent with every feedback call.
     */
    private final Map<String, Object> progress = new HashMap<>(8);
    private int total;
    private int done;
    private int completeSdp;
    private String failMessage;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object[] packetIds = ListSelectedRowCollection.deSerialize((String) params.get(CommonConstant.SELECTROWS)).getPrimaryKeyValues();
        Map<?, ?> targets = (Map<?, ?>) params.get("targetdata");
        List<?> transferTypes = (List<?>) params.get(CommonConstant.TRANSFER_TYPE);
        DynamicObject[] packets = BusinessDataServiceHelper.load(packetIds, EntityMetadataCache.getDataEntityType(CommonConstant.DATAPACKET_FORMID));
        for (DynamicObject packet : packets) {
            // Example: two packets with 3 and 2 sub-packets and 2 centers give a total of (3+2)*2
            // = 10.
            total += packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY).size() * targets.size();
        }
        progress.put("total", String.valueOf(total));
        int complete = 0;
        for (DynamicObject packet : packets) {
            // index pairs each center with transferTypes by position, so the list must follow
            // targetdata's iteration order and be at least as long; a shorter list throws
            // IndexOutOfBoundsException.
            int index = 0;
            boolean allDone = true;
            for (Map.Entry<?, ?> target : targets.entrySet()) {
                progress.put("title", packet.getString(CommonConstant.NUMBER));
                // &= still calls transfer for each remaining center after one fails, unlike &&.
                allDone &= transfer(packet, Long.parseLong(String.valueOf(target.getKey())), String.valueOf(target.getValue()),
                        String.valueOf(transferTypes.get(index++)));
            }
            complete += allDone ? 1 : 0;
        }
        progress.put("selectPacket", String.valueOf(packets.length));
        progress.put("complete", String.valueOf(complete));
        // fail is a Boolean that is true when any sub-packet failed for any packet or center.
        progress.put("fail", failMessage != null);
        progress.put("failmessage", failMessage);
        feedbackProgress(100, null, progress);
    }

    /**
     * 一个传输包传到一个目标数据中心
     *
     * @return 全部子数据包是否成功
     */
    private boolean transfer(DynamicObject packet, long centerId, String user, String transferType) {
        // Each call opens a new log for this packet and center; afterWriteEntryLog finishes it
        // with the sub-packet count, successes and messages.
        ConfigLogImpl log = new ConfigLogImpl();
        log.preWriteLog(transferType, getTaskId(), packet.getLong("id"), centerId, user, null);
        // Login parameters are resolved once per center and reused for all of its sub-packets.
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(centerId, user);
        LogRecorder logRecorder = new LogRecorder();
        DynamicObjectCollection subPackets = packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY);
        int success = 0;
        for (int i = 0; i < subPackets.size(); i++) {
            DynamicObject subPacket = subPackets.get(i);
            // count is the sub-packet's row number, logged as succeeded or failed depending on the
            // outcome.
            int count = subPacket.getInt("packetnum");
            try {
                JSONObject answer = ApiUtil.transferPacket(transferParams(packet, subPacket, transferType), loginParams);
                // getBooleanValue treats a missing success flag as false, so such an answer counts
                // as a failure.
                if (answer.getBooleanValue("success")) {
                    log.buildEntrySyncLogWithMsg("1", answer.getString("message"), i + 1, count, 0);
                    success++;
                    completeSdp++;
                } else {
                    log.buildEntrySyncLogWithMsg("0", answer.getString("message"), i + 1, 0, count);
                    logRecorder.append(answer.getString("message"));
                }
            } catch (RuntimeException e) {
                // Catching RuntimeException lets the loop continue with the next sub-packet; the
                // failed one is logged with all of its rows as failed.
                log.buildEntrySyncLogWithException("0", e.getMessage(), e, i + 1, 0, count);
                logRecorder.append(e.getMessage());
            }
            // The last entry log row is taken as the one for this sub-packet, and the file name is
            // stamped onto it.
            DynamicObjectCollection entryLogs = log.getLog().getDynamicObjectCollection("synlogentry");
            entryLogs.get(entryLogs.size() - 1).set(CommonConstant.FILE_NAME, subPacket.getString(CommonConstant.FILE_NAME));
            // failMessage is set once, from the first recorder that has text, and is never
            // overwritten.
            if (failMessage == null && logRecorder.length() > 0) {
                failMessage = logRecorder.getMessageStr();
            }
            progress.put("completesdp", String.valueOf(completeSdp));
            // Example: with a total of 10, the fourth attempt reports 4*100/10 = 40 in integer
            // math. total cannot be 0 here, since this loop runs only for a sub-packet of a packet
            // while targets is not empty.
            feedbackProgress(++done * 100 / total, null, progress);
        }
        log.afterWriteEntryLog(subPackets.size(), success, logRecorder);
        // A packet with no sub-packets gives 0 == 0 and so counts as done.
        return success == subPackets.size();
    }

    /**
     * Builds the request for one sub-packet: the packet's number, status and type, the five entry
     * fields, the transfer type, the config item number and its entity when the row has one, and
     * the attachment bytes as Base64, read fully into memory.
     */
    private static Map<String, Object> transferParams(DynamicObject packet, DynamicObject subPacket, String transferType) {
        Map<String, Object> packetValues = new HashMap<>(4);
        packetValues.put(CommonConstant.NUMBER, packet.getString(CommonConstant.NUMBER));
        packetValues.put("status", packet.getString("status"));
        packetValues.put(CommonConstant.PACKET_TYPE, packet.getString(CommonConstant.PACKET_TYPE));
        Map<String, Object> subValues = new HashMap<>(8);
        for (String field : SUB_FIELDS) {
            subValues.put(field, subPacket.get(field));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put(CommonConstant.PACKET, packetValues);
        params.put("subpacket", subValues);
        params.put(CommonConstant.TRANSFER_TYPE, transferType);
        DynamicObject item = subPacket.getDynamicObject("bizobject");
        if (item != null) {
            // The guide lookup uses the packet type; when it finds nothing, entitynumber is sent
            // as null.
            DynamicObject guide = ConfigItemHelper.queryGuideById(item.getPkValue(), packet.getString(CommonConstant.PACKET_TYPE));
            params.put("configitem", item.getString(CommonConstant.NUMBER));
            params.put(CommonConstant.ENTITYNUMBER, guide == null ? null : guide.getString("entityid"));
        }
        // An IOException while reading is rethrown as the unchecked RiccBizException, which
        // transfer catches and logs for that sub-packet.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(DataPacketHelper.getFileUrl(subPacket))) {
            params.put("content", Base64.getEncoder().encodeToString(in.readAllBytes()));
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
        return params;
    }
}
