// Stand-in for the host platform's class: what to open (form id, parent, custom parameters) and how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId = "root";
    private String caption;
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private String serviceAppId;
    /**
     * This stub only stores hasRight, showTitle and sendToClient and never reads them back, unlike
     * the platform class.
     */
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean sendToClient = true;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** This parameter's own copy of its form's config; an empty one for a form without metadata. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = kd.bos.host.Metadata.exists(formId) ? FormMetadataCache.getFormConfig(formId).copy()
                : new FormConfig(formId, null, null, null);
        }
        return formConfig;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }
}
