/*
 * Concrete record holding two growing buffers: message for user-facing text and devMessage for
 * developer detail such as stack traces, plus a plain entry-log string. Each append variant writes
 * to the buffers and returns the same object, so calls can be chained.
 */
package kd.sys.ricc.business.log;

import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 存储详细日志信息，根据不同的操作类型，最终将其转换为具体的实体单据数据
 */
public class LogRecorder extends AbstractLogRecord {
	
	private static final long serialVersionUID = -6712451834532935337L;

	//日志信息
	private StringBuffer message = new StringBuffer();
	
	//开发堆栈错误日志
	private StringBuffer devMessage = new StringBuffer();
	
	//记录单据体日志
	private String entryLogs;
	
	
    public String getEntryLogs() {
		return entryLogs;
	}

	public void setEntryLogs(String entryLogs) {
		this.entryLogs = entryLogs;
	}

	@Override
	public LogRecorder append(String errorMsg) {
		message.append(errorMsg); 
		return this;
	}

	@Override
	public LogRecorder insert(int pos, String str) {
		// pos must lie between 0 and the current message length, or StringBuffer throws
		// StringIndexOutOfBoundsException.
		message.insert(pos, str); 
		return this;
	}

	@Override
	public LogRecorder append(Object obj) {
		message.append(String.valueOf(obj));
		return this;
	}

	@Override
	public AbstractLogRecord appendDev(String devErrorMsg) {
		devMessage.append(devErrorMsg); 
		return this;
	}
	
	public void setMessage(StringBuffer message) {
		this.message = message;
	}

	/**
	 * Unlike the StringBuffer overload above, which replaces the buffer, this String overload
	 * appends to the existing text.
	 */
	public void setMessage(String message) {
		this.message.append(message);
	}

	public void setDevMessage(StringBuffer devMessage) {
		this.devMessage = devMessage;
	}

	public void setDevMessage(String devMessage) {
		this.devMessage.append(devMessage);
	}

	public StringBuffer getMessage() {
		return message;
	}

	public StringBuffer getDevMessage() {
		return devMessage;
	}

	@Override
	public String getMessageStr() {
		return message.toString();
	}

	@Override
	public String getDevMessageStr() {
		return devMessage.toString();
	}
 
	@Override
	public LogRecorder append(String errorMsg, Throwable exception) {
		// errorMsg always goes to message. A non-null exception also adds its message, if it has
		// one, and writes errorMsg plus the exception details to devMessage. A null exception
		// grows message only.
		message.append(errorMsg);
		if(exception != null) {
			if(exception.getMessage() != null) {
				message.append(exception.getMessage());
			}
			devMessage.append(errorMsg).append(CommonUtil.getExceptionDetailInfo(exception));
		}
		return this;
	}

	@Override
	public LogRecorder append(String errorMsg, String devErrorMsg) {
		message.append(errorMsg);
		// devMessage grows only for a non-empty devErrorMsg, and that text is prefixed with
		// errorMsg.
		if(StringUtils.isNotEmpty(devErrorMsg)) {
			devMessage.append(errorMsg).append(devErrorMsg);	
		}
		return this;
	}

	/**
	 * Counts only the user-facing message, not devMessage.
	 */
	public int length() {
		return message.length();
	}
}
