package kd.sys.ricc.business.log;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 日志写入抽象基类
 */
public abstract class ConfigLog {
	private static final Log logger = LogFactory.getLog(ConfigLog.class);
	
	/**
	 * 关联上批量上传日志ID
	 */
	private Object logId;
	
	public ConfigLog() {}
	
	public Object getLogId() {
		return logId;
	}

	public void setLogId(Object logId) {
		this.logId = logId;
	}

	/**
	 * 作用：构建基础日志
	 * @Param packetId
	 * @param taskId
	 * @Return kd.bos.dataentity.entity.DynamicObject
	 */
	public	abstract DynamicObject buildCommonLog(long packetId, String taskId);
	
	public abstract void preWriteBatchPackLog(String opType, String taskId, long packetId, Object batchPackSchemeId);

	/**
	 * 作用：构建普通日志，这个是在日志数据已知的情况下调用
	 * @Param packetId
	 * @Param totalOpCount
	 * @Param successOpCount
	 * @Param opType
	 * @Param taskId
	 * @Param logRecord
	 * @Return kd.bos.dataentity.entity.DynamicObject
	 */
	public	abstract DynamicObject buildLog(long packetId, int totalOpCount, int successOpCount,String opType,String taskId,AbstractLogRecord logRecord);
 
	/**
	 * 作用：写入前日志，这个是在日志数据未知的情况下调用
	 * 
	 * @Param opType
	 * @Param taskId
	 * @Param packetId
	 * @param targetDataCenterId
	 * @param userPhone 
	 * @param fastTransferLogId
	 */
	public	abstract void preWriteLog(String opType,String taskId,long packetId, long targetDataCenterId, String userPhone, Object fastTransferLogId);
 
	/**
	 * 作用：写入后日志
	 * @Param totalOpCount
	 * @Param successOpCount
	 * @Param logRecord
	 * @Return void
	 */
	public	abstract void afterWriteLog(int totalOpCount, int successOpCount, AbstractLogRecord logRecord);
 
	/**
	 * 作用：保存日志
	 * @Param entityNumber
	 * @Param log
	 * @Return void
	 */
	public	void writeLog(String entityNumber,DynamicObject log) {
		try {
			OperationResult operationResult = SaveServiceHelper.saveOperate(entityNumber, new DynamicObject[] { log }, OperateOption.create());
			// A save that returns failure is only logged, not thrown, so the caller carries on as
			// if the log was written.
			if (!operationResult.isSuccess()) {
				StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("创建对象失败","ConfigLog_0","sys-ricc-common"));
				logger.error(errorMessage.append(operationResult.getAllErrorOrValidateInfo()).toString());
			}
		} catch (Exception e) {
			// Any thrown exception is wrapped as a data source KDException, so callers see one
			// error type.
			throw new KDException(e, BosErrorCode.dataSource, new Object[] {e.getMessage()});
		}
	}
}
