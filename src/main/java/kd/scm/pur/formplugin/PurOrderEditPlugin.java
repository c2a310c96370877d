/*
 * Drives the purchase order edit form: it switches the toolbar between an open and a closed
 * layout, makes the material field optional for goods business types, and fills the supplier group
 * when the business partner changes. For the proxysuppush operation, beforeDoOperation checks the
 * chosen entry rows through PurOrderBillHelper. If sales-out bills are returned, it cancels the
 * operation, caches their ids in the page cache and shows a confirm page. closedCallBack later
 * reads that cache back to open those bills. Otherwise it may confirm the matching scp_order
 * through the agreeorder operation before the push goes on.
 */
package kd.scm.pur.formplugin;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurOrderBillHelper;

public class PurOrderEditPlugin extends PurCoreBillEditPlugin {

	/**
	 * Property keys used both as propertyChanged case labels and as model field names.
	 */
	private static final String BIZPARTNER ="bizpartner";
	private static final String SUPGROUP ="supgroup";

	@Override
	public void initialize() {
		super.initialize();
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A bill whose billstatus is "D" opens with the closed toolbar layout from
		// setBarStatus(false).
		if (this.getModel().getValue("billstatus").equals("D")) {
		    setBarStatus(false);
		}
		BasedataEdit materialEdit = this.getControl("material");
		DynamicObject businesstype = this.getModel().getDataEntity().getDynamicObject("businesstype");
		// Goods business types do not require a material on the entry; every other type, including
		// a null one as judged by the util, makes it mandatory again, so reloading always resets
		// the flag.
		if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
			materialEdit.setMustInput(false);
		} else {
			materialEdit.setMustInput(true);
		}
	}

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The issyn field is only shown when an EAS configuration exists.
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, "issyn");
        } else {
            this.getView().setVisible(Boolean.FALSE, "issyn");
        }
    }

	@Override
	protected String getStatusTabVal() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String logStatus = dataEntity.getString("logstatus");
		// A null logstatus becomes an empty string and any other value is lowercased, for example
		// "B" becomes "b".
		return logStatus == null ? "" : logStatus.toLowerCase();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The toolbar follows close and open only when the operation succeeded.
		if (null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		// Only orderclose and openorder change the toolbar; any other successful operation leaves
		// it as it is.
		switch(operateKey) {
			case "orderclose":
				setBarStatus(false);
				break;
			case "openorder":
				setBarStatus(true);
				break;
		}
	}

	protected void setBarStatus(boolean isOpen) {
		// true shows the editing buttons, enables close and disables open; false does the reverse,
		// so close and open are never enabled together.
		this.getView().setVisible(isOpen, new String[] { "bar_new", "bar_save", "bar_del", "bar_submit", "bar_audit", "bar_print" });
		this.getView().setEnable(isOpen, new String[] { "bar_closeorder" });
		this.getView().setEnable(!isOpen, new String[] { "bar_openorder" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch(propertyName) {
            case BIZPARTNER:
                DynamicObject bizpartner = (DynamicObject)model.getValue(BIZPARTNER);
                // Clearing the business partner leaves supgroup unchanged.
                if (bizpartner == null) {
                    break;
                }
                DynamicObjectCollection suppliers = BizPartnerUtil.getSupplierByBizPartner(bizpartner.getPkValue().toString());
                // When the partner maps to several suppliers, only the first one's group is used;
                // an empty result leaves supgroup untouched.
                if (suppliers.size()>0){
                    DynamicObject supplier = suppliers.get(0);
                    model.setValue(SUPGROUP,supplier.get("group.id"));
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate formOperate = (AbstractOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "proxysuppush":
                boolean isCancel = false;
                // Keyed by order id, holding the entry ids to check; this form only ever adds its
                // own order.
                Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>();
                EntryGrid entryGrid = this.getView().getControl("materialentry");
                int[] rowIndexs = entryGrid.getSelectRows();
                Set<Long> selectedEntryIds = new HashSet<>(156);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // With no rows selected, every entry of the order is checked instead.
                if (rowIndexs.length > 0) {
                    for (int rowIndex : rowIndexs) {
                        DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
                        selectedEntryIds.add(entryRow.getLong("id"));
                    }
                } else {
                    for (DynamicObject row : dataEntity.getDynamicObjectCollection("materialentry")) {
                        selectedEntryIds.add(row.getLong("id"));
                    }
                }
                checkMap.put(this.getModel().getDataEntity().getLong("id"), selectedEntryIds);

                // The helper result is read through the keys "data" (sales-out bill ids),
                // "message" and "succed".
                Map<String, Object> result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap);
                Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
                Object message = result.get("message");
                IFormView mainView = this.getView().getMainView();
                // When sales-out bills exist, the push is cancelled and their ids are cached
                // comma-joined, e.g. {101, 102} becomes "101,102", for closedCallBack once the
                // confirm page closes.
                if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                    e.setCancel(true);
                    isCancel = true;
                    this.getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
                    this.showConfirmPage(message.toString());
                } else{
                    // "succed" is unboxed here, so the helper must always supply it; on failure
                    // the message is shown on the main view for 12 seconds and the operation is
                    // cancelled.
                    if (!(Boolean)result.get("succed")) {
                        if (mainView != null && message != null) {
                            mainView.showTipNotification(message.toString(), 12000);
                            this.getView().sendFormAction(mainView);
                        }
                        e.setCancel(true);
                        isCancel = true;
                    }else{
                        if (mainView != null && message != null) {
                            mainView.showTipNotification(message.toString(), 12000);
                            this.getView().sendFormAction(mainView);
                        }
                        //对待确认的协同订单执行确认操作
                        Set<String> pendingCfmStatuses = new HashSet<>(2);
                        // The two cfmstatus values the query below treats as waiting for
                        // confirmation.
                        pendingCfmStatuses.add("A");
                        pendingCfmStatuses.add("E");
                        List<Long> pksList = new ArrayList<>(8);
                        pksList.add((Long)dataEntity.getPkValue());
                        // agreeorder only runs when an scp_order with this order's id is still in
                        // one of those statuses.
                        if (QueryServiceHelper.exists("scp_order", new QFilter[]{new QFilter("id","in",pksList).and(new QFilter("cfmstatus", "in", pendingCfmStatuses))})){
                            OperateOption option = OperateOption.create();
                            // isStrict "false" and ishasright "true" are passed as operation
                            // variables to agreeorder.
                            option.setVariableValue("isStrict","false");
                            option.setVariableValue("ishasright", String.valueOf(true));
                            OperationResult confirmResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order", new Object[]{this.getModel().getDataEntity().getPkValue()}, option);
                            // A failed confirmation shows the combined messages and cancels the
                            // push.
                            if (!confirmResult.isSuccess()) {
                                StringBuilder sb = getErrorMessage(confirmResult);
                                this.getView().showTipNotification(sb.toString());
                                e.setCancel(true);
                            }
                        }
                    }
                }
                // This last check always uses every entry of the order, not only the selected
                // rows, and only runs while isCancel is still false.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentry");
                List<Long> orderEntryIds = entryEntity.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                // A true result from check blocks the push with the tip that the order is already
                // fully shipped or received.
                if (!isCancel && PurOrderBillHelper.check(e, orderEntryIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("订单已全部发货或者收货，不能再进行“发货”操作。", "PurOrderEdit_5", "scm-pur-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            break;
                default:break;
        }
    }

	/**
	 * Builds the top-level operation message, a line separator, and then every validation error
	 * message joined with nothing between them.
	 */
	private StringBuilder getErrorMessage(OperationResult confirmResult) {
		StringBuilder sb = new StringBuilder();
		sb.append(confirmResult.getMessage()).append(System.lineSeparator());
		ValidateResultCollection validateResult = confirmResult.getValidateResult();
		if (validateResult != null){
			List<ValidateResult> validateErrors = confirmResult.getValidateResult().getValidateErrors();
			if (validateErrors != null) {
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

	@Override
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);
		String actionId = callBackEvent.getActionId();
		Object enter = callBackEvent.getReturnData();
		// Only acts when the confirm page opened by showConfirmPage returns "enter"; any other
		// return data or action id does nothing.
		if((enter == null || !"enter".equals(enter.toString())) || !"orderPushEdit".equals(actionId)) {
			return;
		}
		// Reads back the ids cached in beforeDoOperation and parses them, for example "101,102"
		// becomes [101, 102].
		String salOutBillIds = this.getPageCache().get("salOutStockBillIds");
		List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
		List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
		billIdList.forEach(t -> {
			salOutStockBillIds.add(Long.parseLong(t));
		});
		this.getView().showForm(PurOrderBillHelper.getShowParam(salOutStockBillIds));
	}

	private void showConfirmPage(String message) {
		// The "orderPush" param and the message feed the helper's confirm form; the
		// "orderPushEdit" callback id is what closedCallBack matches on.
		Map<String, Object> customMap = new HashMap<>(16);
		customMap.put("param", "orderPush");
		customMap.put("message", message);
		this.getView().showForm(
				PurOrderBillHelper.assembleDraftBillConfirm(
						customMap, new CloseCallBack(this, "orderPushEdit")));
	}

}
