/*
 * Mutable data holder for one metadata change log record. It holds a numeric id, an operator id
 * and an operation time. It also holds the changed metadata's number, id and type, and its
 * business app id. Version, isv, type, content, data and metaver are kept as text. There is no
 * behavior beyond getters and setters and no validation, so every field stays null or zero until
 * it is set.
 */
package kd.sys.ricc.business.metadata.log;

import java.util.Date;

/**
 * 元数据变更日志
 */
public class MetaLog {
    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String version;
    private String isv;
    private String type;
    /**
     * The operator is kept as a numeric id, not a name; when unset it reads as 0.
     */
    private long operator;
    /**
     * Stored as given. Date is mutable, so a caller that changes the passed Date also changes this
     * record.
     */
    private Date operateTime;
    private String content;
    private String metaNumber;
    private String metaId;
    private String metaType;
    private String data;
    private String bizAppId;
    private String metaver;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getOperator() {
        return operator;
    }

    public void setOperator(long operator) {
        this.operator = operator;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public void setMetaNumber(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getMetaver() {
        return metaver;
    }

    public void setMetaver(String metaver) {
        this.metaver = metaver;
    }
}
