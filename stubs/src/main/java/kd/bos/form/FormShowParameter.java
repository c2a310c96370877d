// Stand-in for the platform's show parameter: which form to open, how, with which custom parameters and close
// callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private String formId;
    private String caption;
    private String appId;
    private String pageId = "page" + PAGES.incrementAndGet();
    private String parentPageId;
    private boolean hasRight;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The parameter the form was shown with. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    /** Plug-ins added to the form for this opening. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    /** What the person sees of this parameter in the run's output (stand-in). */
    public String describe() {
        return formId + " (" + openStyle.getShowType() + (openStyle.getTargetKey() == null ? "" : " in " + openStyle.getTargetKey()) + ")"
                + (customParams.isEmpty() ? "" : " " + kd.bos.host.Session.text(customParams))
                + (custPlugins.isEmpty() ? "" : " plug-ins " + custPlugins);
    }
}
