// Stand-in for the platform's form view: opens a form with the plug-ins its metadata registers and fires their
// events in the platform's order; records what the person sees (kd.bos.host.Session) and the child forms and
// confirmations that wait for an answer.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report."};
    protected final String formId;
    protected final JSONObject meta;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy proxy = new ClientViewProxy();
    private final Map<String, CloseCallBack> closeCallBacks = new HashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private FormView parent;
    private OperationStatus status;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.formId = parameter.getFormId();
        this.meta = Metadata.form(formId) == null ? new JSONObject() : Metadata.form(formId);
        this.status = parameter.getStatus();
        this.model = "form".equals(meta.getString("kind")) ? new FormDataModel(getEntityId()) : new BillModel(getEntityId());
        this.plugins = model.getListeners();
    }

    /** The plug-in classes the metadata registers on this form. */
    protected JSONArray pluginNames() {
        return meta.getJSONArray("plugins") == null ? new JSONArray() : meta.getJSONArray("plugins");
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    /** Opens the form: creates the plug-ins, then initialize, registerListener, preOpenForm, new data or the
     *  loaded bill, beforeBindData and afterBindData. False when a plug-in cancelled the opening. */
    public boolean open() {
        for (Object name : pluginNames()) {
            try {
                java.lang.reflect.Constructor<?> c = Class.forName(name.toString()).getDeclaredConstructor();
                c.setAccessible(true);
                IFormPlugin plugin = (IFormPlugin) c.newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Session.log("form not opened: " + pre.getCancelMessage());
            return false;
        }
        if (!formId.equals(parameter.getFormId())) {
            Session.log("opens as " + parameter.getFormId());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && status != OperationStatus.ADDNEW && model instanceof BillModel) {
            ((BillModel) model).load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        bindGrids(null);
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    /** A later request from the page (each step a person takes): as on the platform, initialize and registerListener
     *  run again, and the plug-ins add their listeners to controls that keep none from the last request. */
    public void beginRequest() {
        controls.values().forEach(Control::clearListeners);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** Binds the data to the controls (the list loads its rows here). */
    protected void bindData() {
    }

    protected void fire(java.util.function.Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String cls = declared == null ? null : declared.getString(key);
        if (cls == null) {
            IDataEntityProperty p = model.getDataEntityType().getProperty(key);
            String entry = p == null ? model.entryOf(key) : null;
            if (entry != null) {
                p = model.getEntryEntity(entry).getDynamicObjectType().getProperty(key);
            }
            String type = p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : "";
            cls = p instanceof MulBasedataProp ? "BasedataEdit" : p instanceof EntryProp ? "EntryGrid" : "basedata".equals(type) ? "BasedataEdit"
                    : "combo".equals(type) ? "ComboEdit" : "mulcombo".equals(type) ? "MulComboEdit"
                    : p != null ? "TextEdit" : key.endsWith("tabap") ? "Tab"
                    : "billlistap".equals(key) ? "BillList" : key.startsWith("tb") || key.startsWith("toolbar") ? "Toolbar" : "Control";
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(cls.startsWith("kd.") ? cls : pkg + cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        throw new IllegalStateException("control class " + cls);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Metadata.entityOf(formId);
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only the client proxy is served here, and any other service type gives null; the
        // platform's view also returns its other view services.
        return type == IClientViewProxy.class ? (T) proxy : null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId.equals(getPageId()) ? this : parent == null ? null : parent.getView(pageId);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Visibility and enabled state are only logged in this stub, while the platform sends the
     * change to the controls in the browser.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        Session.log((visible ? "shown: " : "hidden: ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Session.log((enable ? "enabled: " : "disabled: ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Session.log((enable ? "enabled" : "disabled") + " row " + row + ": " + String.join(", ", keys));
    }

    @Override
    public void showTipNotification(String message) {
        Session.log("tip: " + message);
    }

    /**
     * The duration is ignored in this stub, while the platform keeps the tip on screen for that
     * time.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Session.log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Session.log("success: " + message);
    }

    /**
     * The duration is ignored here as well, while the platform uses it as the notification's
     * display time.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Session.log("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Session.log("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showMessage(message, detail, type);
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    /**
     * The options, confirm type and button names are ignored in this stub, while the platform
     * builds the dialog's buttons from them. The custom value is kept in the page cache so that
     * confirmed() can hand it back.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        Session.log("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + message
                + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
            pageCache.put("$confirm." + listener.getCallBackId(), customValue);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Session.log("operation result: " + (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }

    /**
     * Only logs the form and keeps its close callback under the action id for closed(), while the
     * platform opens the child page.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        Session.log("form shown: " + parameter.describe());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getActionId() != null) {
            closeCallBacks.put(callBack.getActionId(), callBack);
        }
    }

    /**
     * Only entry grids are rebound in this stub, while the platform's updateView refreshes every
     * control of the form in the browser.
     */
    @Override
    public void updateView() {
        bindGrids(null);
    }

    /**
     * Only an entry grid with this key is rebound, and any other key does nothing, while the
     * platform refreshes that control.
     */
    @Override
    public void updateView(String key) {
        bindGrids(key);
    }

    /** Entry grids rebind their rows when the view is updated (and when the form opens). */
    private void bindGrids(String key) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid && (key == null || key.equals(c.getKey()))) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    /**
     * The body is empty in this stub, while the platform refreshes the given row of that control
     * in the browser.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject types = meta.getJSONObject("operations");
        String type = types == null || !(types.get(operateKey) instanceof String) ? operateKey : types.getString(operateKey);
        AbstractOperate op = "push".equals(type) ? new Push() : "copy".equals(type) ? new Copy() : new FormOperate();
        op.setOperateKey(operateKey);
        op.setOperateType(type);
        op.setView(this);
        op.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            Session.log("operation " + operateKey + ": cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        result = execute(type, op.getOption());
        Session.log("operation " + operateKey + ": " + (result.isSuccess() ? "success" + (result.getMessage() == null ? "" : ": " + result.getMessage()) : "failed: " + result.getMessage())
                + (!op.getOption().getVariables().isEmpty() ? " " + Session.text(op.getOption().getVariables()) : ""));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The selected list rows an operation runs on (none on a bill form). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** Runs the operation on the form's bill in the store (refresh loads it from the store). */
    protected OperationResult execute(String type, OperateOption option) {
        DynamicObject bill = model.getDataEntity(true);
        if ("copy".equals(type)) {
            return copy(bill);
        }
        Object rule = meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").get(type);
        if (rule instanceof JSONObject && ((JSONObject) rule).getString("deleteentry") != null) {
            // a delete-row operation ("operations": {"key": {"deleteentry": entry}}) removes the entry's selected rows
            String entry = ((JSONObject) rule).getString("deleteentry");
            model.deleteEntryRows(entry, ((kd.bos.form.control.AbstractGrid) getControl(entry)).getSelectRows());
            // the deleted rows are no longer selected
            ((kd.bos.form.control.AbstractGrid) getControl(entry)).clearEntryState();
            return new OperationResult();
        }
        if ("refresh".equals(type) && model instanceof BillModel) {
            // refresh reloads the stored bill
            ((BillModel) model).load(((BillModel) model).getPKValue());
            return new OperationResult();
        }
        OperationResult result = Store.operate(type, getEntityId(), java.util.Collections.singletonList(bill), option);
        if ("save".equals(type) || "submit".equals(type)) {
            model.setDataChanged(false);
        }
        return result;
    }

    /** Copy: the form holds a new bill with the copied values (no ids), then afterCopyData. */
    private OperationResult copy(DynamicObject bill) {
        DynamicObject copied = Store.copy(bill);
        copied.set("id", null);
        for (Object v : copied.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> row.set("id", null));
            }
        }
        model.setDataEntity(copied);
        status = OperationStatus.ADDNEW;
        fire(p -> p.afterCopyData(new EventObject(this)));
        return new OperationResult();
    }

    /** A person imports a row of data into the form: the values are set without change events, then
     *  afterImportData with the imported row. */
    public void importData(Map<String, Object> row) {
        model.beginInit();
        try {
            row.forEach((k, v) -> model.setValue(k, v));
        } finally {
            model.endInit();
        }
        ImportDataEventArgs e = new ImportDataEventArgs(model, row);
        fire(p -> p.afterImportData(e));
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            // The platform asks whether to save and can keep the form open. This stub only logs
            // the question and closes anyway.
            if (e.isCheckDataChange() && model.getDataChanged()) {
                Session.log("confirm: unsaved changes, save them?");
            }
            Session.log("form closed");
            fire(p -> p.pageRelease(new EventObject(this)));
        }
    }

    /**
     * Only logged here, so the parent's closedCallBack gets nothing. On the platform, that
     * callback receives this data when the child closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        Session.log("returned to parent: " + Session.text(data));
    }

    /**
     * The body is empty in this stub, while the platform sends the given view's queued client
     * actions with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only logged here, while the platform opens the address in the browser.
     */
    @Override
    public void openUrl(String url) {
        Session.log("url opened: " + url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Session.log("client " + command + " " + Session.text(args));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Session.log("control " + key + " metadata " + Session.text(config));
    }

    // ---- what a person does (called by kd.bos.host.FormRunner) ----

    /** A toolbar item click: beforeItemClick and itemClick on every plug-in, then the operation the metadata
     *  binds to the item ("items": {"bar_save": "save"}). */
    public void clickItem(String itemKey) {
        JSONObject items = meta.getJSONObject("items");
        String operation = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operation);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            Session.log("click " + itemKey + ": cancelled");
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, operation);
        fire(p -> p.itemClick(click));
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** A person opens the picker (F7) of a base-data field (on an entry row, that row becomes the current one). */
    public void f7(String field, int row) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty p = model.property(field);
        if (model.entryOf(field) != null) {
            model.setEntryCurrentRowIndex(model.entryOf(field), row);
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(((DynamicProperty) p).getRefEntity());
        lsp.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Session.log("picker " + field + ": cancelled");
            return;
        }
        List<Object> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        Session.log("picker " + field + " opens " + lsp.getBillFormId() + (filters.isEmpty() ? "" : " where " + filters)
                + (lsp.getCustomParams().isEmpty() ? "" : " " + Session.text(lsp.getCustomParams())));
    }

    /** A child form closes with the data it returns: the plug-in of its close callback is told. */
    public void closed(String actionId, Object returnData) {
        CloseCallBack callBack = closeCallBacks.get(actionId);
        if (callBack == null) {
            Session.log("no form waits for " + actionId);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        Object target = callBack.getPlugin();
        fire(p -> {
            if (target == null || target == p || target.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        });
    }

    /** The browser calls the form back (an "addClientCallBack" action it was sent). */
    public void clientCallBack(String name) {
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(e));
    }

    /** A person answers a confirmation. */
    public void confirmed(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.get(callBackId);
        if (listener == null) {
            Session.log("no confirmation waits for " + callBackId);
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, pageCache.get("$confirm." + callBackId));
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    /** What the form holds, for the run's output: the header's non-empty fields, then each entry row's (each
     *  followed by its sub-entry rows). */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        out.add("data: " + fields(data));
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    out.add(e.getKey() + "[" + i + "]: " + fields(rows.get(i)));
                    for (Map.Entry<String, Object> sub : rows.get(i).getValues().entrySet()) {
                        if (sub.getValue() instanceof DynamicObjectCollection) {
                            // a sub-entry's rows: <sub-entry>[entry row][sub-row]
                            DynamicObjectCollection subRows = (DynamicObjectCollection) sub.getValue();
                            for (int j = 0; j < subRows.size(); j++) {
                                out.add(sub.getKey() + "[" + i + "][" + j + "]: " + fields(subRows.get(j)));
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    public static String fields(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof DynamicObjectCollection || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof Number && ((Number) v).doubleValue() == 0) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append("=").append(Session.text(v));
        }
        return sb.toString();
    }
}
