/*
 * Accumulates the text and timing of one logged operation. The start time is taken when the object
 * is built. The end time is set by the caller, or filled in the first time elapsed time is asked
 * for. Subclasses supply the append and insert operations for user-facing and developer messages,
 * and toString serializes the record to JSON.
 */
package kd.sys.ricc.business.log;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

/**
 * @Description 日志记录抽象基类
 */
public abstract class AbstractLogRecord implements Serializable {
	protected AbstractLogRecord() {}
	
	/**
	 * Initialized at construction, so elapsed time counts from when the record object was created.
	 */
	private long startTime = System.currentTimeMillis();
    private long endTime;
 
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
 
    public long getStartTime() {
        return this.startTime;
    }
 
    public long getEndTime() {
        return this.endTime;
    }
 
    public String getUseTime() {
        // An end time of zero means setEndTime was never called, so the current time is stored;
        // later calls and getEndTime then see the same value. Example: created at 1000, first call
        // at 1500 stores 1500.
        if (this.endTime <= 0) {
            this.endTime = System.currentTimeMillis();
        }
        return TimeCostUtil.getUsedTime(this.startTime, this.endTime);
    }
	
    abstract public String getMessageStr();
    
    abstract public String getDevMessageStr();
    
    abstract public AbstractLogRecord append(String message);
    
    abstract public AbstractLogRecord append(String message, String devMessage);
    
    abstract public AbstractLogRecord append(Object obj);
    
    abstract public AbstractLogRecord append(String message, Throwable exception);
    
    abstract public AbstractLogRecord appendDev(String devMessage);
    
    abstract public AbstractLogRecord insert(int pos, String str);
    
    @Override
    public String toString() {
    	return SerializationUtils.toJsonString(this);
    }
}
