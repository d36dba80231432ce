/*
 * Writes ricc_log records around an operation. The log field holds the current record: preWriteLog
 * or preWriteBatchPackLog creates or loads it, saves it and stores its key with setLogId. The
 * buildEntrySync methods then add entry rows and stack text to it. afterWriteLog or
 * afterWriteEntryLog fills in counts, state and messages and saves it again. A pre-write call must
 * therefore come first. buildLog instead returns a separate record that is not kept in the field.
 */
package kd.sys.ricc.business.log.impl;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.log.AbstractLogRecord;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 日志写入实现
 */
public class ConfigLogImpl extends ConfigLog{
	/**
	 * Record shared by the pre-write, entry-building and after-write calls of one operation.
	 */
	private DynamicObject log;
	
	@Override
	public void preWriteLog(String opType,String taskId,long packetId,long targetDataCenterId,String userPhone, Object fastTransferLogId) {
		//先检查是否有快速传输生成的日志
		if(!Objects.isNull(fastTransferLogId)) {
			// Reuses a record that already exists; optype and state are kept as loaded rather than
			// set here.
			log = queryFastTransferLog(fastTransferLogId);
		}else {
			log = buildCommonLog(packetId, taskId);
			log.set("optype", opType);
			log.set("state", "4");
		}
		log.set("targetdatacenter", targetDataCenterId); 
		log.set("targetdatacenteruser", userPhone); 
		log.set("traceid", RequestContext.get().getTraceId());
		writeLog("ricc_log",log);
		// The key is read only after writeLog has run on the record.
		setLogId(log.getPkValue());
	}
	 
	@Override
	public DynamicObject buildLog(long packetId,int total, int successCount, String opType,String taskId,AbstractLogRecord logRecord) {
		//全部成功的话标识为成功，全部失败的话标识为失败，其余标识为部分成功
		String state = "2";
		// Example: total 5 and success 5 gives "1", success 2 gives "3", success 0 gives "2"; a
		// total of 0 also stays "2".
		if(total > 0 && total == successCount) {
			state = "1";
		}else if(successCount > 0 && successCount < total) {
			state = "3";
		}
		
		// Fresh record, not saved here and not stored in the log field.
		DynamicObject oneLog = buildCommonLog(packetId,taskId);
		oneLog.set("optype", opType);
		oneLog.set("state", state); 
		oneLog.set("state", state);
		oneLog.set("successcount", successCount);
		oneLog.set("failedcount", total - successCount);
		
		setDetailLogMessage(logRecord,oneLog);
		return oneLog;
	}
	
	@Override
	public void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord) {
		String state = "2";
		// Same state mapping as buildLog, applied to the shared record, which is then saved a
		// second time.
		if(total > 0 &&  total == successCount) {
			state = "1";
		}else if(successCount > 0 && successCount < total ) {
			state = "3";
		}
		log.set("state", state);
		log.set("successcount", successCount);
		log.set("failedcount", total - successCount);
		setDetailLogMessage(logRecord,log);
		writeLog("ricc_log",log);
	}
	 
	public void afterWriteEntryLog(int total, int successCount, AbstractLogRecord logRecord) {
		DynamicObjectCollection entryLog = getLog().getDynamicObjectCollection("synlogentry");
		// When entry rows exist, the caller's counts are replaced. Example: 3 rows with two of
		// status "1" gives total 3 and success 2, so state "3".
		if(entryLog.size() > 0) {
			log.set("synlogentry", entryLog);
			total = entryLog.size();
			successCount = getSuccessCountByLogEntry(entryLog);
		}
		
		afterWriteLog(total, successCount, logRecord);
	}
	
	private void setDetailLogMessage(AbstractLogRecord logRecord, DynamicObject log) {
	
		if(logRecord != null) {
			// getUseTime may fill in the end time, so it must run before getEndTime is read for
			// opendtime.
			log.set("usetime", logRecord.getUseTime());
			log.set("opendtime", logRecord.getEndTime());
			// The summary keeps the first 25 characters plus "..."; message_tag keeps the full
			// text.
			log.set("message", logRecord.getMessageStr().length() > 25 ? logRecord.getMessageStr().substring(0, 25) + "...":logRecord.getMessageStr());
			log.set("message_tag", logRecord.getMessageStr());
			
			String devLog = log.getString("devmessage");
			String devLogTag = log.getString("devmessage_tag");
			// The summary is written only once, so the first developer summary survives later
			// calls.
			if(StringUtils.isEmpty(devLog)) {
				log.set("devmessage", logRecord.getDevMessageStr().length() > 25 ? logRecord.getDevMessageStr().substring(0, 25) + "..." : logRecord.getDevMessageStr());	
			}
			
			// New developer text is added after any stack text already gathered by the entry
			// methods; past 10000 characters it is cut and a localized notice is appended.
			String devLogs = Objects.toString(devLogTag, "") + logRecord.getDevMessageStr();
			if(devLogs.length() > 10000) {
				String tpl = ResManager.loadKDString("当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor。","ConfigLogImpl_0","sys-ricc-common");
				log.set("devmessage_tag", devLogs.substring(0, 10000) + tpl);
			}else {
				log.set("devmessage_tag", devLogs);
			}
		}
	}
	
	@Override
	public DynamicObject buildCommonLog(long packetId, String taskId) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
		log.set("packet", packetId);
		log.set("opuser", UserServiceHelper.getCurrentUserId());
		log.set("taskid", taskId);
		log.set("optime", System.currentTimeMillis());
		return log;
	}

	@Override
	public void preWriteBatchPackLog(String opType, String taskId, long packetId, Object batchPackSchemeId) {
		// Always builds a new record; no existing log is loaded.
		log = buildCommonLog(packetId, taskId);
		log.set("optype", opType);
		log.set("state", "4");
		
		if(batchPackSchemeId != null) {
			log.set("batchpackscheme", batchPackSchemeId); 
		}
		log.set("traceid", RequestContext.get().getTraceId());
		writeLog("ricc_log",log);
		setLogId(log.getPkValue());
	}

	public DynamicObject queryFastTransferLog(Object logId) {
		return BusinessDataServiceHelper.loadSingle(logId, "ricc_log");
	}

	private int getSuccessCountByLogEntry(DynamicObjectCollection entryLog) {
		int result = 0;
		for (DynamicObject oneEntryLog : entryLog) {
			if(StringUtils.equals("1", oneEntryLog.getString("entrysynstatus"))) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * 将错误日志写入到开发堆栈日志中
	 * @param entrySynStatus    分录同步状态
	 * @param exceptionMsg      记录的日志消息
	 * @param e                 异常
	 * @param seq               序号
	 * @param entrySuccessCount 成功数
	 * @param entryFailedCount  失败数
	 */
	public void buildEntrySyncLogWithException(String entrySynStatus, String exceptionMsg, Throwable e,int seq,int entrySuccessCount,int entryFailedCount) {
		// Turns the throwable into detail text, then uses the String overload.
		String exceptionStackTrace = CommonUtil.getExceptionDetailInfo(e);
		buildEntrySyncLogWithException(entrySynStatus, exceptionMsg, exceptionStackTrace,seq,entrySuccessCount,entryFailedCount);
	}
	/**
	 * 将错误日志写入到开发堆栈日志中
	 * @param entrySynStatus      分录同步状态
	 * @param exceptionMsg        记录的日志消息
	 * @param exceptionStackTrace 异常堆栈
	 * @param seq                 序号
	 * @param entrySuccessCount   成功数
	 * @param entryFailedCount    失败数
	 */
	public void buildEntrySyncLogWithException(String entrySynStatus, String exceptionMsg, String exceptionStackTrace,int seq,int entrySuccessCount,int entryFailedCount) {
		// The entry row is added first in every case. Stack text is added only while the existing
		// devmessage_tag is at most 10000 characters, so later traces are dropped after that.
		buildEntrySyncLogWithMsg(entrySynStatus, exceptionMsg, seq,entrySuccessCount,entryFailedCount); 
		if(StringUtils.isNotEmpty(exceptionStackTrace)) {
		    String devLog = Objects.toString(getLog().getString("devmessage_tag"), "");
		    if(devLog.length() > 10000) {
		    	return;
		    }
		    String logTpl = ResManager.loadKDString("%1$s%n第%2$d行：%n%3$s","ConfigLogImpl_1","sys-ricc-common");
		    // Builds the previous text, then a line naming row seq, then the trace.
		    String newDevlog = String.format(logTpl, devLog,seq,exceptionStackTrace);
		    getLog().set("devmessage_tag", newDevlog);
		}
	}
    /**
     * 将非错误信息的日志写入到单据体中
     * @param entrySynStatus    分录同步状态
     * @param entryMsg          记录的日志消息
     * @param seq               序号
     * @param entrySuccessCount 成功数
     * @param entryFailedCount  失败数
     */
	public void buildEntrySyncLogWithMsg(String entrySynStatus, String entryMsg,int seq,int entrySuccessCount,int entryFailedCount) {
		// Needs log to be set by a pre-write call; each call adds one row.
		DynamicObject synLogEntry = getLog().getDynamicObjectCollection("synlogentry").addNew();
		synLogEntry.set("seq", seq);	
		synLogEntry.set("entrysuccesscount", entrySuccessCount);	
		synLogEntry.set("entryfailedcount", entryFailedCount);	
		synLogEntry.set("entrysynstatus", entrySynStatus);
		//允许输入为空
		if(StringUtils.isNotEmpty(entryMsg)) {
			// synlog holds the text with blanks removed, cut to 165 characters plus "...";
			// synlog_tag holds the original. An empty message leaves both fields unset.
			String logNoBlank = StringUtils.replaceBlank(entryMsg);
			synLogEntry.set("synlog", logNoBlank.length() > 165 ? logNoBlank.substring(0, 165) + "..." : logNoBlank);
			synLogEntry.set("synlog_tag", entryMsg);
		}
	}
	
	public DynamicObject getLog() {
		return log;
	}
}
