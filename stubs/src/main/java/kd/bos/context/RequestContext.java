// Stand-in for the host platform's class: who is working, in which account (data center) and language.
// Each thread has its own context; a new thread starts from a copy of its parent's.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent.copy();
        }
    };

    private long currUserId = 1L;
    private String accountId = "default";
    private String tenantId = "default";
    private Lang lang = Lang.zh_CN;
    private String traceId = "trace";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
