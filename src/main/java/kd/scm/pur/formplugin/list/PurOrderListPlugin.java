/*
 * Drives the purchase order list: it shows or hides the publish controls based on integration
 * configuration, narrows the list with filters taken from the show parameters, guards the
 * "proxysuppush" operation and publishes selected orders through OrderUtil. For proxysuppush,
 * beforeDoOperation first keeps only orders that ifColse reports as not closed. It then builds an
 * order-to-entry map and asks PurOrderBillHelper whether the rows can be stocked. Depending on the
 * answer it cancels, opens a confirmation page, or runs "agreeorder" on pending collaborative
 * orders. The confirmation page hands sales outbound ids to closedCallBack through the page cache
 * key "salOutStockBillIds".
 */
package kd.scm.pur.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.formplugin.PurCoreListPlugin;
import kd.scm.pur.formplugin.util.ErrorMsgProcessUtil;

import net.sf.json.JSONArray;

public class PurOrderListPlugin extends PurCoreListPlugin {
    /**
     * Written to only from itemClick's catch block, where it records the full stack trace of a
     * failed publish.
     */
    private static Log log = LogFactory.getLog(PurOrderListPlugin.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (!ApiConfigUtil.hasEASScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, "btnpublishorder");
            this.getView().setVisible(Boolean.FALSE, "issyn");
        } else {
            this.getView().setVisible(Boolean.TRUE, "btnpublishorder");
            this.getView().setVisible(Boolean.TRUE, "issyn");
        }
    }

    /**
     * 功能描述：按自定义参数追加列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Turns the form's custom parameters into field conditions. An empty map adds no filters,
        // so a plain list opening is not narrowed.
        Map<String, Map<String, Object>> filterMap = BillFormUtil
                .getCustomParamsForList(getView().getFormShowParameter().getCustomParams());
        if (filterMap.size() > 0) {
            qFilters.addAll(CommonUtil.getQueryListFilter(filterMap));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, "btnpublishorder");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnpublishorder");
        }
    }

    /**
     * Builds a "materialentry.pobillid in" filter from the JSON array under "customfilter",
     * removing duplicates through a set. It returns null when the key is absent or the array is
     * empty; for example, ["1","1","2"] becomes the set {1,2}.
     */
    public static QFilter getCustomParamsForList(Map<String, Object> showParameterMap) {
        QFilter qFilter = null;
        Object customFilter = showParameterMap.get("customfilter");
        if (customFilter != null) {
            List idList = (List) JSONArray.fromObject(customFilter);
            Set<String> idSet = new HashSet<>();
            if (idList != null && idList.size() > 0) {
                idSet.addAll(idList);
            }
            if (idSet.size() > 0) {
                qFilter = new QFilter("materialentry.pobillid", "in", idSet);
            }
        }
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        String operateKey = ((AbstractOperate) beforeDoOperationEventArgs.getSource()).getOperateKey();
        beforeDoOperationEventArgs.getCancelMessage();
        // 代供商推单
        if ("proxysuppush".equals(operateKey)) {
            boolean isCancel = false;
            BillList list = this.getView().getControl("billlistap");
            // Confirmation statuses A and E count as pending here; they are used later to decide
            // whether "agreeorder" must run before the push.
            Set<String> pendingCfmStatuses =new HashSet<>(2);
            pendingCfmStatuses.add("A");
            pendingCfmStatuses.add("E");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            // Only ids that ifColse finds in scp_order with a billstatus other than "D" come back.
            // Orders that are closed, or missing from scp_order, drop out of every later step that
            // uses openPks.
            List<Object> openPks = ifColse(pks);
            if (!openPks.isEmpty()) {
                // Maps each order id to its selected entry ids; the LinkedHashMap keeps orders in
                // the order they were selected when handed to the verification helper.
                Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>();
                Collection<Long> entryIds = new HashSet<>(8);
                // 收集选中的订单及订单行，用于校验订单行是否可以发货
                for (ListSelectedRow listSelectedRow : list.getSelectedRows()) {
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                    // A row has an entry key only when the list was selected at entry level.
                    // Header-level rows add nothing here, which leaves entryIds empty.
                    if (entryPrimaryKeyValue != null) {
                        Collection<Long> checkEntryIds = checkMap.get(
                            Long.valueOf(primaryKeyValue.toString()));
                        if (checkEntryIds == null) {
                            checkEntryIds = new HashSet<>(20);
                        }
                        checkEntryIds.add(Long.valueOf(entryPrimaryKeyValue.toString()));
                        checkMap.put(Long.valueOf(primaryKeyValue.toString()), checkEntryIds);
                        entryIds.add(Long.valueOf(entryPrimaryKeyValue.toString()));
                    }
                }
                // With no entry-level selection, every entry of the open orders is loaded instead.
                // For example, two open orders with 3 and 2 material rows give a map with two keys
                // holding 3 and 2 entry ids.
                if (CollectionUtils.isEmpty(entryIds)) {
                    DynamicObjectCollection traceColl = QueryServiceHelper.query("pur_order",
                        "billno,id,materialentry.id entryid", new QFilter[] {new QFilter("id", "in", openPks)});
                    for (DynamicObject dobj : traceColl) {
                        Long id = dobj.getLong("id");
                        Long entryPrimaryKey = dobj.getLong("entryid");
                        Collection<Long> checkEntryIds = checkMap.get(id);
                        if (checkEntryIds == null) {
                            checkEntryIds = new HashSet<>(8);
                        }
                        checkEntryIds.add(entryPrimaryKey);
                        checkMap.put(id, checkEntryIds);
                    }
                }
                // The result map is read for "data" (the related sales outbound bill ids),
                // "message" and "succed"; the branches below are checked in that priority.
                Map<String, Object> result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap);
                IFormView mainView = this.getView().getMainView();
                Set<Long> salOutStockBillIds = (Set)result.get("data");
                Object message = result.get("message");
                // 存在相关销售出库单时，取消操作并弹出确认页面
                if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                    beforeDoOperationEventArgs.setCancel(true);
                    isCancel = true;
                    this.getPageCache().put("salOutStockBillIds",
                        StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]),
                            ","));
                    this.showConfirmPage(message.toString());
                }
                // 校验不通过时取消操作并提示
                else if(!(Boolean)result.get("succed")){
                    beforeDoOperationEventArgs.setCancel(true);
                    isCancel = true;
                    if (mainView != null && message != null) {
                        mainView.showTipNotification(message.toString(),
                            12000);
                        this.getView().sendFormAction(mainView);
                    }
                }
                else {
                    // On success any helper message is still shown as an informational tip before
                    // the push continues.
                    if (mainView != null && message != null) {
                        mainView.showTipNotification(message.toString(),
                            12000);
                        this.getView().sendFormAction(mainView);
                    }
                    // 存在确认状态为A或E的协同订单时，自动执行同意订单
                    if (QueryServiceHelper.exists("scp_order",
                        new QFilter[]{new QFilter("id", "in", openPks)
                            .and(new QFilter("cfmstatus", "in", pendingCfmStatuses))})) {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("isStrict", "false");
                        option.setVariableValue("ishasright", String.valueOf(true));
                        OperationResult confirmResult =
                            OperationServiceHelper.executeOperate("agreeorder", "scp_order",
                                openPks.toArray(), option);//同意订单
                        if (!confirmResult.isSuccess()) {
                            StringBuilder sb = this.getErrorMessage(confirmResult);
                            this.getView().showTipNotification(sb.toString());
                            beforeDoOperationEventArgs.setCancel(true);
                            isCancel = true;
                        }
                    }
                }
            } else {
                // Nothing open is left to push; ifColse has already shown the closed-order dialog
                // when every found order was closed.
                beforeDoOperationEventArgs.setCancel(true);
                isCancel = true;
            }

            // This query runs even when the operation is already cancelled, and it covers every
            // selected order, closed ones included.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 获取列表选中的ids
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectCollection entryIdsObjects =
                QueryServiceHelper.query("pur_order",
                    "materialentry.id",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // 获取选中订单的所有订单行 id
            List<Long> entryIds =
                entryIdsObjects.stream().map(obj -> obj.getLong("materialentry.id")).collect(Collectors.toList());
            // The shipped/received check runs only when no earlier step cancelled, so the user
            // never gets two blocking messages for one click.
            if (!isCancel && PurOrderBillHelper.check(beforeDoOperationEventArgs,entryIds)){
                this.getView().showTipNotification(
                    ResManager.loadKDString("订单已全部发货或者收货，不能再进行“发货”操作。", "PurOrderEdit_5",
                        "scm-pur-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }
    }

    /**
     * Puts the operation's top-level message on its own line, then appends every validation error
     * message with no separator between them.
     */
    private StringBuilder getErrorMessage(OperationResult confirmResult) {
        StringBuilder sb = new StringBuilder();
        sb.append(confirmResult.getMessage()).append(System.lineSeparator());
        ValidateResultCollection validateResult = confirmResult.getValidateResult();
        if(validateResult != null) {
            List<ValidateResult> validateErrors = confirmResult.getValidateResult().getValidateErrors();
            if (validateErrors != null){
                for (ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                    for (OperateErrorInfo errorInfo : allErrorInfo) {
                        String errorMessage = errorInfo.getMessage();
                        sb.append(errorMessage);
                    }
                }
            }

        }
        return sb;
    }

    /**
     * 显示确认页面
     *
     * @param message
     */
    private void showConfirmPage(String message) {
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("param", "orderPushList");
        customMap.put("message", message);
        this.getView().showForm(PurOrderBillHelper.assembleDraftBillConfirm(customMap,new CloseCallBack(this, "orderPushList")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        Object enter = callBackEvent.getReturnData();
        if (enter != null && "enter".equals(enter.toString())) {
            // 确认后打开缓存中的销售出库单
            if ("orderPushList".equals(actionId)) {
                String salOutBillIds = this.getPageCache().get("salOutStockBillIds");
                List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
                List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
                billIdList.forEach(t -> salOutStockBillIds.add(Long.parseLong(t)));
                this.getView().showForm(PurOrderBillHelper.getShowParam(salOutStockBillIds));
            }
        }

    }
    /**
     * 是否关闭
     * 
     * @param objects
     * @return 未关闭的订单id
     */
    protected List<Object> ifColse(Object[] objects) {
        DynamicObjectCollection traceColl = QueryServiceHelper.query("scp_order",
            "billno,billstatus,id", new QFilter[] {new QFilter("id", "in", objects)});
        boolean hasClosed = false;
        List<Object> pks = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dobj : traceColl) {
            Object billno = dobj.getString("billno");
            Object id = dobj.get("id");
            Object billstatus = dobj.getString("billstatus");
            if ("D".equals(billstatus.toString())) {
                sb.append(billno).append(' ');
                hasClosed = true;
            } else {
                pks.add(id);
            }
        }
        if (hasClosed && pks.size()==0) {
            this.getView().showMessage(
                ResManager.loadKDString("已关闭的订单无法进行此操作。", "PurOrderList_5",
                    "scm-pur-formplugin", new Object[0]),
                ResManager.loadKDString(MessageFormat.format("订单“{0}”已关闭不能发货。", sb),
                    "ScpOrderList_1", "scm-scp-formplugin", new Object[0]),
                MessageTypes.Default);
        }
        return pks;
    }

    /*
     * 订单按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        if ("btnpublishorder".equals(clickKey)) {
            IListView listView = (IListView)this.getView();
            try {
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                List<Object> pks = new ArrayList<>(Arrays.asList(
                    primaryKeyValues));

                QFilter pkfilter = new QFilter("id", "in", pks);
                QFilter synFilter = new QFilter("issyn", "!=",
                    "1");
                pkfilter.and(synFilter);
                DynamicObjectCollection purorders = QueryServiceHelper.query("pur_order", "id",
                    new QFilter[] {pkfilter});
                List<Object> unSynpks = new ArrayList<>(8);
                for (DynamicObject purorder : purorders) {
                    unSynpks.add(purorder.get("id"));
                }
                if (unSynpks.size() > 0) {
                    Object result = OrderUtil.synCreateEasOrder(unSynpks, "pur_order", true);
                    // The hook receives every selected id, not only the unsynced ones that were
                    // sent.
                    handleAfterSynOrder(result,pks);
                    listView.showMessage(ResManager.loadKDString("订单发布完成。",
                        "PurOrderListPlugin_0", "scm-pur-formplugin", new Object[0]));
                } else {
                    listView.showMessage(ResManager.loadKDString("请至少选择一张未同步的单据。",
                        "PurOrderListPlugin_1", "scm-pur-formplugin", new Object[0]));
                }
            } catch (Exception exception) {
                // Exceptions recognised by ErrorMsgProcessUtil get a fixed "contact the
                // administrator" text; any other exception shows its own message.
                if (ErrorMsgProcessUtil.isEipBaseException(exception)) {
                    listView.showMessage(
                        ResManager.loadKDString("订单发布失败", "PurOrderListPlugin_2",
                            "scm-pur-formplugin", new Object[0]),
                        ResManager.loadKDString("调用接口失败，请联系系统管理员。",
                            "PurOrderListPlugin_3", "scm-pur-formplugin", new Object[0]),
                        MessageTypes.Default);
                } else {
                    listView.showMessage(
                        ResManager.loadKDString("订单发布失败", "PurOrderListPlugin_2",
                            "scm-pur-formplugin", new Object[0]),
                        exception.getMessage(), MessageTypes.Default);
                }
                log.error(
                    "@@@kd.scm.pur.formplugin.list.PurOrderListPlugin.afterExecuteOperationTransaction(AfterOperationArgs)同步出错，出错原因："
                        + ExceptionUtil.getStackTrace(exception));
            }
        }
    }

    /**
     * Left empty here; because it is public and not final, a subclass can override it to act on
     * the sync result.
     */
    public void handleAfterSynOrder(Object result, List<Object> pks) {
    }
}
