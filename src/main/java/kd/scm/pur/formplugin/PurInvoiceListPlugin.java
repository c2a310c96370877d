/*
 * Drives the purchase invoice sign-off list. It switches toolbar buttons by the invoices' joint
 * channel, opens linked check bills, logistics views and invoice addresses, and reacts to list
 * operations before and after they run. After a successful confirm or generatepayable, checkStatus
 * and getSelectObjs screen the selection and toConfirm fetches conversion rules. A single rule
 * goes straight to the generateap operation through toInvoice; otherwise a modal picker opens, and
 * its close callback builds the rule map and calls toInvoice. Public reimbursement generation
 * locks each invoice id with a mutex and keeps the held ids in the page cache under successMutexs,
 * so the finally block, the reimbursement close callback and pageRelease can all release them.
 * Revoking invoices runs at once, or after a confirmation box whose handler repeats the revoke
 * with the extra list merged in.
 */
package kd.scm.pur.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBillRevokeHelper;
import kd.scm.pur.business.PurInvoiceJointHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.servicehelper.ServiceFactory;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jsoup.internal.StringUtil;

/**
 * The one instance field declared here is currentObj. beforeItemClick fills it for the
 * tblviewinvoice button and itemClick reads it, so the two handlers depend on running in that
 * order for the same click.
 */
@SdkDeprecated
public class PurInvoiceListPlugin extends PurFilterInitListPlugin {
    private static final Log log = LogFactory.getLog(PurInvoiceListPlugin.class);
    /**
     * Operate key for generating public reimbursement bills. It is also the action id of the close
     * callback on the opened reimbursement form or list, which closedCallBack uses to release the
     * mutexes.
     */
    private static final String GENERATE_REIMBURSE = "generatereimburse";
    private static final String GENERATEPAYABLE = "generatepayable";
    /**
     * Filled by beforeItemClick with the selected invoice when tblviewinvoice is pressed, and read
     * by itemClick. It stays null until then and is not cleared afterwards.
     */
    private DynamicObject currentObj = null;
    /**
     * Custom parameter key under which the logistics form receives the e-commerce source found for
     * the invoice supplier.
     */
    public static final String PLATFORM = "platform";

    /**
     * Entry key of the purchase-side lines. isSameSrcBillType counts invoices that have rows here,
     * and getSelectObjs loads its fields.
     */
    private static final String PUR_ENTRYENTITY = "entryentity1";
    /**
     * Entry key of the sales-side lines, used alongside the purchase entry in the same two places.
     */
    private static final String SAL_ENTRYENTITY = "materialentry";
    /**
     * Action id tying the modal rule picker opened by openBotpListPage to the ACTION_BOTPLIST
     * branch of closedCallBack.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads the default joint channel setting, not the selected rows, so the buttons start
        // from the global default until listRowClick recomputes them from the selection.
        boolean xhConfig = PurJointChannelHelper.defaultChannelHasSpecJointSystemType("self");
        this.setVisibleByJointChanel(xhConfig);
    }

    /**
     * Keeps exactly one of tb_confirm and tb_itemap visible: true shows tb_confirm and hides
     * tb_itemap, and false does the reverse.
     */
    private void setVisibleByJointChanel(boolean xhConfig) {
        if (!xhConfig) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tb_itemap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tb_confirm"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tb_confirm"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tb_itemap"});
        }
    }

    /**
     * Hides both buttons; listRowClick falls back to this when the selected rows cannot be
     * resolved to one joint channel.
     */
    private void setDisVisibleByJointChanel() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"tb_itemap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"tb_confirm"});
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        try {
            // The channel is looked up from all currently selected primary keys, not just the
            // clicked row. Any exception thrown in this block is treated as a selection that mixes
            // integration systems.
            DynamicObject billJointChannelCache = PurInvoiceJointHelper.getInvoiceJointChannelCache(primaryKeyValues);
            boolean hasDefaultJointChannel = PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache, "self");
            this.setVisibleByJointChanel(hasDefaultJointChannel);
        } catch (Exception e) {
            // Hiding both buttons keeps the user from generating payables for a mixed selection.
            // The tip asks them to reselect rows that share one integration system.
            this.setDisVisibleByJointChanel();
            this.getView().showTipNotification(ResManager.loadKDString("集成系统相同，才能同时生成应付，请重新选择。", "PurInvoiceListPlugin_24", "scm-pur-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the check bill named on a clicked invoice entry line, using two lookups. The entry id
     * gives the check bill number stored on that line, and the bill number gives the pur_check id,
     * which is shown read-only in a new main tab. When no pur_check has that number, nothing
     * opens.
     */
    @Override
    public void entryHyperLinkClick(EntryHyperLinkClickEvent entryHyperLinkClickEvent){
        super.entryHyperLinkClick(entryHyperLinkClickEvent);

        String fieldName = entryHyperLinkClickEvent.getFieldName();
        if ("checkbillno1".equals(fieldName) ){
            Object pkVal = entryHyperLinkClickEvent.getEntryPk();

            QFilter qf = new QFilter("entryentity1.id", "=", pkVal);
            // The entry field is aliased to checkbillno1 so that getString(fieldName) below reads
            // it, since fieldName is checkbillno1 at this point.
            DynamicObject checkObj = QueryServiceHelper.queryOne("pur_invoice", "id,billno,entryentity1.checkbillno1 checkbillno1",
                new QFilter[]{qf});
            String checkBillNo = checkObj.getString(fieldName);

            QFilter qfcheck = new QFilter("billno", "=", checkBillNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pur_check", "id,billno",
                    new QFilter[]{qfcheck});

            if ( null != dynamicObject ){
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("pur_check",
                    ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                this.getView().showForm(showParam);
            }
        }
    }


    /**
     * Header-level counterpart of entryHyperLinkClick for the checkbillno column: it reads the
     * check bill number of the invoice in the current row and opens that pur_check bill for
     * viewing. The click is cancelled only when the form was opened, so the list's own hyperlink
     * handling still runs for other fields and when no check bill matches.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClick) {
        String fieldName =  hyperLinkClick.getHyperLinkClickEvent().getFieldName();

        if ("checkbillno".equals(fieldName) ){
            BillList list = this.getView().getControl("billlistap");
            // The key of the clicked row is taken from the list control's current selected row
            // info, not from the event.
            Object pkVal = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();

            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("id", pkVal);

            DynamicObject checkObj = ORMUtil.querySingleByPro("pur_invoice", "id,billno,checkbillno", idMap);
            // fieldName is checkbillno here, matching the selected property, so the header value
            // is read.
            String checkBillNo = checkObj.getString(fieldName);

            Map<String, Object> billnoMap = new HashMap<>(1);
            billnoMap.put("billno", checkBillNo);

            DynamicObject dynamicObject = ORMUtil.querySingleByPro("pur_check", "id,billno",
                    billnoMap);

            if ( null != dynamicObject ){
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("pur_check",
                    ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                this.getView().showForm(showParam);

                hyperLinkClick.setCancel(true);
            }
        }


    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // Every query of this list excludes invoices whose supplier id is 0, in addition to the
        // filters from the base class.
        QFilter filter = new QFilter("supplier", "!=", 0);
        qFilters.add(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only toolbar visibility is set here; the base class handler is not called.
        this.initButtonVisable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Sets the generateap batch size option to 1, so each batch holds one invoice; toInvoice
        // is what triggers this operation.
        if ("generateap".equals(operateKey)) {
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1));
        }
        // For updateinvoicestate, the selection is split by platform: invoices on platforms 6 and
        // 8 are dropped because, as the inline comments state, those platforms return no invoicing
        // status. Only rows with srcinvtype "1" are queried, so other selected invoices are
        // neither counted nor removed. Example: a platform 6 invoice plus a platform 3 invoice
        // leaves only the platform 3 invoice, while invoices on platforms 6 and 8 alone cancel the
        // operation with the combined tip.
        if ("updateinvoicestate".equals(operateKey)){
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            List<Object> ids = selectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            Set<Long> removeIds = new HashSet<>(ids.size());
            // containEffectEcPlatform becomes true as soon as one queried invoice is on any other
            // platform; it decides whether the operation may still run.
            boolean containXfs = false, containCg = false, containEffectEcPlatform = false;
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and("srcinvtype", "=", "1");
            // 1. 拆分选中单据：晨光、鑫方盛平台不返回开票状态
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "pur_invoice", "id,platform", qFilter.toArray(), null)){
                for (Row row: dataSet){
                    String platform = row.getString("platform");
                    if ("6".equals(platform)) {
                        containCg = true;
                        removeIds.add(row.getLong("id"));
                    } else if ("8".equals(platform)) {
                        containXfs = true;
                        removeIds.add(row.getLong("id"));
                    } else {
                        containEffectEcPlatform = true;
                    }
                }
            }
            // 1.1 没有可执行的更新发票状态操作, 提示用户操作按钮不生效原因
            if (!containEffectEcPlatform){
                // Checked before the single-platform cases so that a selection holding both
                // platforms gets the one combined tip. When no matching invoice was queried at
                // all, all three flags stay false and none of these tips fire.
                if (containCg && containXfs)  {
                    this.getView().showTipNotification(ResManager.loadKDString("鑫方盛、晨光电商平台未返回开票状态，此按钮对鑫方盛、晨光不生效。", "PurInvoiceEditPlugin_14", "scm-pur-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (containXfs) {
                    this.getView().showTipNotification(ResManager.loadKDString("鑫方盛电商平台未返回开票状态，此按钮对鑫方盛不生效。", "PurInvoiceEditPlugin_13", "scm-pur-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (containCg)  {
                    this.getView().showTipNotification(ResManager.loadKDString("晨光电商平台未返回开票状态，此按钮对晨光不生效。", "PurInvoiceEditPlugin_12", "scm-pur-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // Removal is done on the selection carried by the event, so the operation runs on the
            // remaining rows.
            if (!removeIds.isEmpty()){
                // 2. 移除晨光、鑫方盛发票，不对其执行更新发票状态的操作
                selectedData.removeIf(listSelectedRow -> removeIds.contains(listSelectedRow.getPrimaryKeyValue()));
            }
        }
    }

    /**
     * Successful operations are handled by key: confirm and generatepayable start payable
     * generation, logquery opens logistics, generatereimburse creates public reimbursement bills,
     * and revokeinvoice revokes invoices. When the result is missing or failed, only
     * confirminvoice and unsubmit on more than one row get a summary message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        IFormView view = this.getView();

        String operateKey = e.getOperateKey();
        // 操作成功
        if(null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            BillList list = this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();

            if("confirm".equals(operateKey) || "generatepayable".equals(operateKey)){
                // 操作成功
                String message = e.getOperationResult().getMessage();
                // 移除默认操作成功提示
                if (message == null || message.trim().length() == 0) {
                    e.getOperationResult().setShowMessage(false);
                }

                // Nothing is pushed when the selection is empty; the message asks the user to
                // select a row.
                if(pks.length == 0) {
                    // 先显示提示信息，然后再退出
                    this.getView().showMessage(ResManager.loadKDString("请选中一条数据，否则无法下推。", "PurInvoiceListPlugin_0", "scm-pur-formplugin", new Object[0]));
                    return;
                }

                // 检查选中数据是否都符合规则
                String checkMessage = this.checkStatus(pks);
                if (!checkMessage.isEmpty()) {
                    view.showMessage(checkMessage, checkMessage, MessageTypes.Default);
                    return;
                }
                // Reloads the full selected invoices, keeping only those that are signed, audited
                // and have no downstream bill.
                DynamicObject[] dynamicObjs = this.getSelectObjs(pks);
                if (dynamicObjs.length == 0 && checkMessage.length() > 0) {
                    view.showMessage(ResManager.loadKDString("没有可以生成应付的单据。", "PurInvoiceListPlugin_1", "scm-pur-formplugin", new Object[0]), checkMessage, MessageTypes.Default);
                    return;
                }

                // Reached only with an empty checkMessage, so payable generation starts when at
                // least one invoice survived the getSelectObjs filter.
                if ("confirm".equals(operateKey) || "generatepayable".equals(operateKey)) {
                    if (dynamicObjs.length != 0 && checkMessage.length() == 0) {
                        // 生成应付的逻辑
                        this.toConfirm();
                    }

                    if (dynamicObjs.length != 0 && checkMessage.length() > 0) {
                        this.getView().showConfirm(ResManager.loadKDString("存在以下单据不符合规则，请确认是否继续？", "PurInvoiceListPlugin_2", "scm-pur-formplugin", new Object[0]), checkMessage, 
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm"));
                    }
                }

            } else if ("logquery".equals(operateKey)){

                // 处理物流查询
                FormShowParameter param = null;

                IListView listView = (IListView)(this.getView());
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();

                // 判断只能同时查询一条物流
                if (primaryKeyValues.length > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("只能同时查询一条数据的物流信息，请重试。",
                        "PurInvoiceListPlugin_23", "scm-pur-formplugin", new Object[0]));
                    return;
                }

                String entryId = "pur_invoice";
                // Parameters for the generic logistics query form, used only when no e-commerce
                // order numbers are found below.
                Map<String, Object> customFilter = new HashMap();
                customFilter.put("pkidcoll", primaryKeyValues);
                customFilter.put("ENTRY_KEY", entryId);

                boolean hasThirdSupplier = false;
                boolean hasSupSupplier = false;
                // The query returns one row per invoice entry, so the entryentity1 values are read
                // per line and an invoice with several lines is seen several times.
                DynamicObjectCollection invoiceDynCol = QueryServiceHelper.query(  "pur_invoice","id,supplier,entryentity1.ecorder,entryentity1.id,entryentity1.entryjdorder.number",
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)
                        });
                Set<String> dsChildOrderIds = new HashSet<>();
                String source  = null;
                // The e-commerce source is derived from the supplier of the first row and used for
                // every line.
                Long supplierId = (Long)invoiceDynCol.get(0).get("supplier");
                source = GenericEcInvoiceService.getSource(supplierId);
                // Each line is sorted into one of three cases. A line with an ecorder but no
                // entryjdorder number is mapped to its sub-order, a line with an entryjdorder
                // number is used as is, and a line with neither marks a collaborating supplier.
                // Example: lines (ecorder "A", no entryjdorder) and (no ecorder, entryjdorder
                // "J1") give the ids {sub-order of A, J1} and count as third-party.
                for (DynamicObject invoiceDyn:invoiceDynCol){
                    String jdChildOrderId = invoiceDyn.getString("entryentity1.entryjdorder.number");
                    String dsChildOrderId = invoiceDyn.getString("entryentity1.ecorder");
                    if (StringUtils.isNotEmpty(dsChildOrderId) && null == jdChildOrderId){//电商订单有值,京东订单为空
                        // getSubOrderId maps the line's order under the supplier's source. A null
                        // result adds nothing for that line, though the line still counts as
                        // third-party.
                        String childOrderId = MalNewOrderUtils.getSubOrderId(source, dsChildOrderId);
                        if (null != childOrderId) {//关联新订单编号
                            dsChildOrderIds.add(childOrderId);
                        }
                    }
                    if (null != jdChildOrderId){
                        dsChildOrderIds.add(jdChildOrderId);
                    }
                    if (null == dsChildOrderId && null == jdChildOrderId){
                        hasSupSupplier = true;
                    } else {
                        hasThirdSupplier = true;
                    }
                }
                log.info("@@jdChildOrderIds:" + JSONArray.fromObject(dsChildOrderIds));
                // Lines of both kinds cannot be queried together, because they lead to different
                // forms below.
                if (hasThirdSupplier && hasSupSupplier){
                    this.getView().showTipNotification(ResManager.loadKDString("您所选择的数据包含第三方商城供应商和协同供应商，请分开查询。",
                            "PurInvoiceListPlugin_6", "scm-pur-formplugin"));
                    return;
                }
                // When any order id was collected, the modal pbd_logistics form receives the ids,
                // the type invoice and the source. Otherwise the tab form pur_invlogquery opens
                // with the selected keys.
                if (!dsChildOrderIds.isEmpty()){
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pbd_logistics");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("ecChildOrderids", dsChildOrderIds);
                    paramMap.put("LOGISTICS_TYPE", "invoice");
                    paramMap.put(PLATFORM, source);
                    showParameter.setCustomParams(paramMap);
                    view.showForm(showParameter);
                } else {
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_invlogquery", customFilter, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                }
            } else if (GENERATE_REIMBURSE.equals(operateKey)) {
                // 生成对公报销单
                if (pks.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一条数据，否则无法下推。",
                        "PurInvoiceListPlugin_0", "scm-pur-formplugin", new Object[0]));
                } else {
                    // Only signed invoices (cfmstatus B) whose lines have not yet generated
                    // downstream bills are kept. The filter works on lines, so an invoice with
                    // some unused lines still qualifies.
                    QFilter customFilter = new QFilter("entryentity1.isentrypay", "!=", "1").and("cfmstatus", "=", "B"); // 条件：已生成下游单据!="1",并且已签收
                    DynamicObjectCollection purInvoiceCol = querySelectObjs(pks, customFilter);
                    if (purInvoiceCol.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择已审核、已签收且未生成下游单据的发票签收单进行操作。", "PurInvoiceListPlugin_20", "scm-pur-formplugin", new Object[0]));
                        return;
                    }
                    // Reimbursement requires every distinct purchase order behind the lines to be
                    // of goods type; checkStatus applies the opposite rule for payables.
                    boolean checkIsGoodsInvoice = batchCheckIsGoodsBizTypeId(purInvoiceCol);
                    if (!checkIsGoodsInvoice) {
                        this.getView().showTipNotification(ResManager.loadKDString("业务类型为商品类采购才能生成对公报销单。",
                            "PurInvoiceEditPlugin_7", "scm-pur-formplugin", new Object[0]));
                        return;
                    }

                    // purInvoiceIds can hold the same invoice id once per line; checkGenErMutex
                    // deduplicates the ids before locking.
                    List<Long> purInvoiceIds = new ArrayList<>(purInvoiceCol.size());
                    for (DynamicObject purInvoice : purInvoiceCol) {
                        purInvoiceIds.add(purInvoice.getLong("id"));
                    }
                    // Locks are taken before the service call, and a business exception is thrown
                    // if any invoice is already being processed. The finally block below and the
                    // close callback release them.
                    checkGenErMutex(purInvoiceIds);

                    IPurInvoiceService purInvoiceService = (IPurInvoiceService)ServiceFactory.getService(IPurInvoiceService.class);
                    try {
                        ConvertOperationResult convertOperationResult = purInvoiceService.generatePublicReimburseBill(purInvoiceIds);
                        // Several target bills open in a list filtered to their ids, and a single
                        // one opens in edit mode. Either form registers a close callback with
                        // GENERATE_REIMBURSE, so closing it releases the mutexes again.
                        if (convertOperationResult.getTargetBillIds().size() > 1) {
                            ListShowParameter listShowParameter = BillFormUtil.assembleShowListFormParam("er_publicreimbursebill", null, new CloseCallBack(this, GENERATE_REIMBURSE));
                            List<QFilter> qFilters = new ArrayList<>();
                            Set<Long> idSet = new HashSet<>(32);
                            for (Object id : convertOperationResult.getTargetBillIds()) {
                                idSet.add((Long)id);
                            }
                            qFilters.add(new QFilter("id", "in", idSet));
                            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                            this.getView().showForm(listShowParameter);
                        } else {
                            long targetId = 0L;
                            // The loop leaves targetId at the last id in the collection, which in
                            // this branch holds at most one.
                            for (Object successId : convertOperationResult.getTargetBillIds()) {
                                targetId = (Long)successId;
                            }
                            this.getView().showForm(
                                BillFormUtil.assembleShowBillFormParam("er_publicreimbursebill", ShowType.MainNewTabPage, OperationStatus.EDIT, targetId, null, new CloseCallBack(this, GENERATE_REIMBURSE)));
                        }
                    } catch (Exception exception) {
                        // Any failure is logged with its stack trace and rethrown as a business
                        // exception carrying the original message.
                        log.warn("generatePublicReimburseBill:" + ExceptionUtil.getStackTrace(exception));
                        throw new KDBizException(exception,
                            new ErrorCode("generatePublicReimburseBill", exception.getMessage()));
                    } finally {
                        // Runs on success and on failure, so the locks are not held while the
                        // reimbursement form is open. The close callback and pageRelease release
                        // the same cached ids again.
                        releaseGenErMutex();
                    }
                }
            }

            // Runs independently of the branches above, for any successful operation with this
            // key.
            if("revokeinvoice".equals(operateKey)){
                IListView listView = (IListView)(this.getView());
                String entityNumber = "pur_invoice";
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                // getData sorts the selected invoices into submitList, auditList, malauditList and
                // billnos.
                Map<String, List> map= PurBillRevokeHelper.getData(primaryKeyValues, entityNumber);
                List submitList=map.get("submitList");
                List auditList=map.get("auditList");
                List malauditList=map.get("malauditList");
                List billnumber=map.get("billnos");
                // When malauditList is present and empty, the submitted and audited invoices are
                // revoked straight away and the list is refreshed. Otherwise the user must confirm
                // a warning that lists billnos, and confirmCallBack performs the revoke.
                if(malauditList!=null&&malauditList.size()==0) {
                    OperationResult operationResult = PurBillRevokeHelper.revokeListBill(submitList, auditList, entityNumber);
                    if (operationResult != null) {
                        listView.showOperationResult(operationResult);
                        listView.invokeOperation("refresh");
                    }
                }else {
                    // 信息提示窗口
                    String msg = ResManager.loadKDString("撤销开票将清空发票明细，若未经电商协商同意，将无法重新开票，确定撤销开票吗？","PurInvoiceListPlugin_26",
                            "scm-pur-formplugin", new Object[0]);

                    String billnostr = ResManager.loadKDString("单据编号:","PurInvoiceListPlugin_27",
                            "scm-pur-formplugin", new Object[0]);
                    // 打开信息提示窗口
                    this.getView().showConfirm(msg, billnostr+StringUtil.join(billnumber, ","), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("revokeinvoice"));
                }

            }

        } else{
            BillList list = this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            // 批量确认发票时，需要弹出结果信息
            if ("confirminvoice".equals(operateKey) && pks.length > 1) {
                //若有校验错误，不显示
                ValidateResultCollection validateResult = e.getOperationResult().getValidateResult();
                // Validation errors are already reported by the operation result, so the summary
                // is skipped when any exist.
                if (validateResult != null) {
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    if (validateErrors != null && !validateErrors.isEmpty()) {
                        return;
                    }
                }

                //分割出错误信息，计数
                int errcount = e.getOperationResult().getMessage().split("\n").length;
                String errmsg = MessageFormat
                        .format(ResManager.loadKDString("共{0}张单据，发票签收成功{1}张，失败{2}张。", "PurInvoiceListPlugin_16", "scm-pur-formplugin",
                            new Object[0]), pks.length, (pks.length - errcount), errcount);
                // The default message is replaced by a box whose detail holds the raw failure
                // lines, and then the view is refreshed.
                e.getOperationResult().setShowMessage(false);
                this.getView().showMessage(errmsg, e.getOperationResult().getMessage(), MessageTypes.Default);
                this.getView().updateView();
            }

            // Same counting for unsubmit with more than one row, but without the validation-error
            // check. Example: 4 rows and a 1-line message report 3 revoked and 1 failed.
            if ("unsubmit".equals(operateKey) && pks.length > 1) {
                int errcount = e.getOperationResult().getMessage().split("\n").length;
                String errmsg = MessageFormat
                    .format(ResManager.loadKDString("共{0}张单据，撤销签收成功{1}张，失败{2}张。", "PurInvoiceListPlugin_17", "scm-pur-formplugin",
                        new Object[0]), pks.length, (pks.length - errcount), errcount);
                e.getOperationResult().setShowMessage(false);
                this.getView().showMessage(errmsg, e.getOperationResult().getMessage(), MessageTypes.Default);
                this.getView().updateView();
            }

        }
    }

    /**
     * Locks every distinct invoice id under the pur_invoice entity and the generatereimburse key,
     * all or nothing. If any request fails, the ids locked earlier in this call are released and a
     * business exception is thrown. Example: with ids 1, 2 and 3, where 3 is already locked, 1 and
     * 2 are released before the throw. On success, the locked ids are saved for releaseGenErMutex.
     */
    private void checkGenErMutex(List<Long> purInvoiceIds) {
        Set<Long> purInvoiceIdSet = new HashSet<>(purInvoiceIds);
        Set<String> successMutexs = new HashSet<>(purInvoiceIdSet.size());
        for (Long id : purInvoiceIdSet) {
            boolean request = MutexUtil.request(String.valueOf(id), "pur_invoice", "generatereimburse");
            if (!request) {
                for (String successMutex : successMutexs) {
                    MutexUtil.release(successMutex, "pur_invoice", "generatereimburse");
                }
                throw new KDBizException(ResManager.loadKDString("单据正在生成对公报销单，请稍后执行。",
                    "PurInvoiceListPlugin_21", "scm-pur-formplugin", new Object[0]));
            }
            successMutexs.add(String.valueOf(id));
        }
        // The page cache carries the ids across requests, so a later close callback or pageRelease
        // can still release them.
        this.getPageCache().put("successMutexs", JSONArray.fromObject(successMutexs).toString());
    }

    /**
     * Releases each id saved by checkGenErMutex, and does nothing when the cache has no entry or
     * an empty string. The entry is left in place, so repeated calls release the same ids again.
     */
    private void releaseGenErMutex() {
        String successMutexsStr = this.getPageCache().get("successMutexs");
        if (StringUtils.isNotEmpty(successMutexsStr)) {
            JSONArray mutexIds = JSONArray.fromObject(successMutexsStr);
            for (int i = 0; i < mutexIds.size(); i++) {
                MutexUtil.release(mutexIds.getString(i), "pur_invoice", "generatereimburse");
            }
        }
    }

    /**
     * Returns true only when every distinct purchase order id on the lines passes
     * checkIsGoodsBizTypeId, stopping at the first that fails; an empty collection gives true.
     */
    private boolean batchCheckIsGoodsBizTypeId(DynamicObjectCollection purInvoiceCol) {
        Set<String> poBillIdSet = new HashSet<>(purInvoiceCol.size());
        for (DynamicObject purInvoice : purInvoiceCol) {
            // Rows are per line, so one invoice can contribute several order ids and several
            // invoices can share one; the set makes each order be checked once.
            String poBillId = purInvoice.getString("entryentity1.pobillid1");
            if (poBillIdSet.add(poBillId)) {
                boolean checkIsGoodsBizType = PurInvoiceUtil.checkIsGoodsBizTypeId(poBillId);
                if (!checkIsGoodsBizType) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads line-level rows for the given invoice keys that also match customFilter. The fields
     * are limited to what the reimbursement checks read.
     */
    private DynamicObjectCollection querySelectObjs(Object[] pks, QFilter customFilter){
        return QueryServiceHelper.query(  "pur_invoice","id,entryentity1.isentrypay,entryentity1.poentryid1,entryentity1.pobillid1",
                new QFilter[]{new QFilter("id", "in", pks)
                                .and(customFilter)
                });
    }

    /**
     * Collects one message line per invoice state that blocks payable generation and returns them
     * as one string, empty when all pass. Lines whose source bill type is in the deduct set from
     * PurCheckMappingUtils are left out of the query, so they affect neither check.
     */
    private String checkStatus(Object[] pks) {
        StringBuilder sb = new StringBuilder();
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        QFilter qFilter = new QFilter("id", "in", pks);
        qFilter.and("entryentity1.srcbilltype1", "not in", deductBills);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_invoice",
            "billno,cfmstatus,billstatus,entryentity1.isentrypay isentrypay,entryentity1.pobillid1 pobillid", new QFilter[] {qFilter}, "billno")) {
            // The query result is copied twice so the same rows can be grouped in two different
            // ways.
            DataSet statusGroupBy = dataSet.copy();
            DataSet pobillIdGroupBy = dataSet.copy();
            // Grouping without aggregates yields each distinct combination once. Because
            // isentrypay is a grouping key, an invoice whose lines differ in it gives several rows
            // and can produce several messages. Only the first failing check is reported per row:
            // a row with isentrypay "1" reports only the downstream message, even if it is
            // unsigned.
            DataSet statusDataSet = statusGroupBy.groupBy(new String[] {"billno", "cfmstatus", "billstatus", "isentrypay"}).finish();
            while (statusDataSet.hasNext()) {
                Row row = statusDataSet.next();
                String billno = row.getString("billno");
                Object isentrypay = row.get("isentrypay");
                if ("1".equals(isentrypay)) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}已生成下游单据。", "PurInvoiceListPlugin_7", "scm-pur-formplugin", new Object[0]), billno)).append('\n');
                    continue;
                }
                if (!"B".equals(row.get("cfmstatus"))) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}，签收状态不是已签收，不能生成下游单据。", "PurInvoiceListPlugin_8", "scm-pur-formplugin", new Object[0]), billno))
                        .append('\n');
                    continue;
                }
                if (!"C".equals(row.get("billstatus"))) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}，单据状态不是已审核，不能签收。", "PurInvoiceListPlugin_9", "scm-pur-formplugin", new Object[0]), billno))
                        .append('\n');
                }
            }
            statusDataSet.close();
            // 生成应付时判断业务类型是否为商品类采购
            DataSet pobillIdDataSet = pobillIdGroupBy.groupBy(new String[] {"billno", "pobillid"}).finish();
            while (pobillIdDataSet.hasNext()) {
                Row row = pobillIdDataSet.next();
                String billno = row.getString("billno");
                boolean checkIsGoodsBizType = PurInvoiceUtil.checkIsGoodsBizTypeId(row.getString("pobillid"));
                if(checkIsGoodsBizType){
                    pobillIdDataSet.close();
                    throw new KDBizException(
                            MessageFormat.format(ResManager.loadKDString("单据{0}，业务类型为非商品类采购才能生成应付。", "PurInvoiceListPlugin_19", "scm-pur-formplugin", new Object[0]), billno));
                }
            }
            pobillIdDataSet.close();
        }
        return sb.toString();
    }

    /**
     * Starts payable generation from the list selection. It reloads qualifying invoices, requires
     * them to share one source kind, then asks PurInvoiceUtil for rules targeting otherbill. The
     * success branch of afterDoOperation and a confirmed "confirm" message box both call it.
     */
    private void toConfirm() {
        BillList list = this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        IFormView view = this.getView();
        DynamicObject[] dynamicObjs = this.getSelectObjs(pks);

        // Rejects selections that mix invoices with only purchase lines, only sales lines, or both
        // kinds.
        if (!isSameSrcBillType(dynamicObjs)) {
            view.showMessage(ResManager.loadKDString("来源单据不一样，无法生成应付。", "PurInvoiceListPlugin_10", "scm-pur-formplugin", new Object[0]));
            return;
        }
        Map<String, String> rulesMap = PurInvoiceUtil.getBotpRule(dynamicObjs, "otherbill");

        // No rules, or a map where all five known keys are empty, ends with the same no-rule
        // message; otherwise the raw rule strings go to the overload.
        if (rulesMap.size() == 0) {
            view.showMessage(ResManager.loadKDString("没有查询到可用的转换规则。", "PurInvoiceListPlugin_11", "scm-pur-formplugin", new Object[0]));
        } else if (StringUtils.isEmpty(rulesMap.get("receipt"))
            && StringUtils.isEmpty(rulesMap.get("instock")) && StringUtils.isEmpty(rulesMap.get("instockreturn"))
            && StringUtils.isEmpty(rulesMap.get("appurreced")) && StringUtils.isEmpty(rulesMap.get("propertyconvert"))) {
            view.showMessage(ResManager.loadKDString("没有查询到可用的转换规则。", "PurInvoiceListPlugin_11", "scm-pur-formplugin", new Object[0]));
        } else {
            this.toConfirm(view, pks, rulesMap);
        }

    }

    /**
     * Parses each rule string as a JSON array of rule objects, collecting parse errors instead of
     * stopping; when any failed, only the errors are shown. Exactly one key among receipt,
     * instock, instockreturn and appurreced goes to openBotpList, while several keys, or
     * propertyconvert alone, open the picker. Example: {instock: one rule} calls toInvoice
     * directly, {instock, receipt} opens the picker, and an empty map does nothing.
     */
    public void toConfirm(IFormView view, Object[] pks, Map<String, String> rulesMap) {
        StringBuilder errorMessage = new StringBuilder();
        Map<String, List<Object>> ruleListMap = new HashMap<>();
        for (Map.Entry<String, String> entry : rulesMap.entrySet()) {
            try {
                // A value that is not a JSON array makes fromObject throw; the exception is caught
                // and reported as a data error with its text.
                List<Object> inwareRuleList = JSONArray.fromObject(entry.getValue());
                ruleListMap.put(entry.getKey(), inwareRuleList);
            } catch (Exception ex) {
                log.info(ExceptionUtil.getStackTrace(ex));
                errorMessage.append(ResManager.loadKDString("数据错误。", "PurInvoiceListPlugin_12", "scm-pur-formplugin", new Object[0])).append(ex.getLocalizedMessage());
            }
        }

        if (errorMessage.length() > 0) {
            view.showMessage(errorMessage.toString());
        } else {
            if (ruleListMap.size() > 0) {
                if (ruleListMap.size() == 1 && (null != ruleListMap.get("receipt") || null != ruleListMap.get("instock")
                    || null != ruleListMap.get("instockreturn") || null != ruleListMap.get("appurreced"))) {
                    // The chain is ordered receipt, instock, instockreturn, appurreced, though
                    // with a single key only one branch can match.
                    if (null != ruleListMap.get("receipt")) {
                        openBotpList(pks, ruleListMap, "receipt");
                    } else if (null != ruleListMap.get("instock")) {
                        openBotpList(pks, ruleListMap, "instock");
                    } else if (null != ruleListMap.get("instockreturn")) {
                        openBotpList(pks, ruleListMap, "instockreturn");
                    } else if (null != ruleListMap.get("appurreced")) {
                        openBotpList(pks, ruleListMap, "appurreced");
                    }
                } else {
                    openBotpListPage(CommonUtil.objs2str(pks), ruleListMap, "otherbill");
                }
            }
        }
    }

    /**
     * A list of at most one rule for the source key goes straight to toInvoice; more than one lets
     * the user choose in the picker.
     */
    private void openBotpList(Object[] pks, Map<String, List<Object>> ruleListMap, String srcKey) {
        List<Object> list = ruleListMap.get(srcKey);
        if (list == null || list.size() <= 1) {
            this.toInvoice(pks, ruleListMap, srcKey);
        } else {
            openBotpListPage(CommonUtil.objs2str(pks), ruleListMap, "otherbill");

        }

    }

    /**
     * Uses the first rule object of the list for key. A non-empty error field is shown and ends
     * the call, and a missing number shows a message. Otherwise the number becomes the single
     * entry of the rule map.
     */
    private void toInvoice(Object[] pks, Map<String, List<Object>> ruleListMap, String key) {
        Map<String, String> ruleMap = new HashMap<>();
        JSONObject json = JSONObject.fromObject(ruleListMap.get(key).get(0));
        if (!json.getString("error").isEmpty()) {
            this.getView().showMessage(json.getString("error"));
            return;
        }
        if (null == json.get("number")) {
            this.getView().showMessage(ResManager.loadKDString("返回转换规则不对，没有取到转换规则编码。", "PurInvoiceListPlugin_13", "scm-pur-formplugin", new Object[0]));
            return;
        }
        ruleMap.put(key, json.getString("number"));
        // Return and receive rules are applied only when the selection's joint channel includes
        // xkcloud; otherwise no operation is invoked and no message appears.
        if ("instockreturn".equals(key) || "appurreced".equals(key)) {
            //集成系统判断
            DynamicObject billJointChannelCache = PurInvoiceJointHelper.getInvoiceJointChannelCache(pks);
            boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache, "xkcloud");
            if (xkConfig) {
                this.toInvoice(pks, ruleMap);
            }

        } else {
            this.toInvoice(pks, ruleMap);
        }
    }

    /**
     * Handles the two confirmation boxes raised by afterDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes on the box opened with callback id confirm reruns toConfirm on the current
        // selection.
        if ("confirm".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.toConfirm();
        }

        switch (callBackId) {
            case "revokeinvoice":
                if( MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    IListView listView = (IListView)(this.getView());
                    String entityNumber = "pur_invoice";
                    Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                    Map<String, List> map= PurBillRevokeHelper.getData(primaryKeyValues, entityNumber);
                    List<Long> submitList=map.get("submitList");
                    List<Long> auditList=map.get("auditList");
                    List<Long> malauditList=map.get("malauditList");
                    // After the user confirms, the invoices in malauditList are added to auditList
                    // and revoked together with them.
                    auditList.addAll(malauditList);
                    OperationResult operationResult = PurBillRevokeHelper.revokeListBill(submitList, auditList, entityNumber);
                    if (operationResult != null) {
                        this.getView().showOperationResult(operationResult);
                        this.getView().invokeOperation("refresh");
                    }
                }
                break;
            default:
                break;
        }
    }

    // 检查来源单据是否都是采购的或者销售的
    private boolean isSameSrcBillType(DynamicObject[] invoiceObjs) {
        // Counts invoices with a non-empty purchase entry and invoices with a non-empty sales
        // entry. It returns true only when every invoice has both entries, or every invoice has
        // the one kind and none the other. Example with 3 invoices: all purchase-only is
        // accepted. All with both entries is accepted. Two purchase-only and one with both is
        // rejected, and so are purchase-only and sales-only invoices together. With no invoices
        // the result is true.
        boolean isSame = false;
        int hasPurEntryCount = 0;
        int hasSaleEntryCount = 0;
        for (DynamicObject invoice : invoiceObjs) {
            // 采购发票单来源单据类型 销售单来源单据类型
            DynamicObjectCollection purEntryCol = invoice.getDynamicObjectCollection(PUR_ENTRYENTITY);
            DynamicObjectCollection saleEntryCol = invoice.getDynamicObjectCollection(SAL_ENTRYENTITY);
            if (purEntryCol != null && !purEntryCol.isEmpty()) {
                hasPurEntryCount++;
            }
            if (saleEntryCol != null && !saleEntryCol.isEmpty()) {
                hasSaleEntryCount++;
            }
        }
        // 每张单据都有采购、销售分录，或都只有其中一种时，视为来源单据一致
        if ((hasPurEntryCount + hasSaleEntryCount == 2 * invoiceObjs.length)
            || (hasPurEntryCount == invoiceObjs.length && hasSaleEntryCount == 0)
            || (hasSaleEntryCount == invoiceObjs.length && hasPurEntryCount == 0)) {
            isSame = true;
        }
        return isSame;
    }

    /**
     * Serializes the rule map, from source key to rule number, as JSON into the ruleMap option and
     * invokes generateap. beforeDoOperation sets that operation to a batch size of 1.
     */
    private void toInvoice(Object[] pks, Map<String, String> rules) {
        OperateOption operateOption = OperateOption.create();
        String ruleJson = SerializationUtils.toJsonString(rules);
        log.info("生成应付前botp规则为：{}", ruleJson);

        operateOption.setVariableValue("ruleMap", ruleJson);
        this.getView().invokeOperation("generateap", operateOption);
    }

    /**
     * Loads full invoices with header fields and the sales, purchase and entryentity entries for
     * the given keys. The filter is confirm status CONFIRM, bill status AUDIT, and lines whose
     * isentrypay is not "1". Keys are converted through their string form to Long, so non-numeric
     * keys throw NumberFormatException.
     */
    private DynamicObject[] getSelectObjs(Object[] objs) {
        // Each filter field maps to a single operator-to-value pair, the shape that ORMUtil.load
        // takes here.
        Map<String, Map<String, Object>> param = new HashMap<>(2);
        List<Long> idList = new ArrayList<>(objs.length);
        for (Object obj : objs) {
            idList.add(Long.valueOf(String.valueOf(obj)));
        }
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idList);
        param.put("id", idMap);
        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", ConfirmStatusEnum.CONFIRM.getVal());
        param.put("cfmstatus", statusMap);
        Map<String, Object> billstatusMap = new HashMap<>(1);
        billstatusMap.put("=", BillStatusEnum.AUDIT.getVal());
        param.put("billstatus", billstatusMap);
        Map<String, Object> isPayMap = new HashMap<>(1);
        isPayMap.put("!=", "1");
        // 是否生成下游
        param.put("entryentity1.isentrypay", isPayMap);
        String selectFields = DynamicObjectUtil.getSelectfields("pur_invoice", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice", SAL_ENTRYENTITY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice", PUR_ENTRYENTITY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice", "entryentity", false);
        return ORMUtil.load("pur_invoice", selectFields, param);
    }

    /**
     * Passes every rule list to the modal check_botp_list form under its own suffixed key, each
     * paired with the same target bill type and key string. A list missing from ruleListMap is
     * passed as null. closedCallBack reads the user's choices back through ACTION_BOTPLIST.
     */
    private void openBotpListPage(String pkStr, Map<String, List<Object>> ruleListMap, String toBillType) {
        Map<String, Object> param = new HashMap<>();

        param.put("rules", ruleListMap.get("instock"));
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);

        param.put("rules1", ruleListMap.get("receipt"));
        param.put("tobilltype1", toBillType);
        param.put("pkstr1", pkStr);

        param.put("rule11", ruleListMap.get("instockreturn"));
        param.put("tobilltype11", toBillType);
        param.put("pkstr11", pkStr);
        param.put("rulereceive", ruleListMap.get("appurreced"));
        param.put("tobilltypereceive", toBillType);
        param.put("pkstrreceive", pkStr);
        param.put("rulepropertyconvert", ruleListMap.get("propertyconvert"));
        param.put("tobilltypepropertyconvert", toBillType);
        param.put("pkstrpropertyconvert", pkStr);

        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("check_botp_list", param,
                new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                Object returnData = closedCallBackEvent.getReturnData();
                // A null return means the picker closed without a choice, so nothing is generated.
                if (returnData == null) {
                    return;
                }
                // rule and rule1 are always taken as instock and receipt. The other three choices
                // are used only when the joint channel includes xkcloud, matching toInvoice for a
                // single rule.
                Map<String, Object> result = (Map<String, Object>)returnData;
                Object instockRuleNumber = result.get("rule");
                Object receiptRuleNumber = result.get("rule1");

                Map<String, String> ruleMap = new HashMap<>();
                if (instockRuleNumber !=null) {
                    ruleMap.put("instock", instockRuleNumber.toString());
                }
                if (receiptRuleNumber != null) {
                    ruleMap.put("receipt", receiptRuleNumber.toString());
                }

                // The key string passed to the picker as pkstr comes back and is split on commas
                // into Long keys.
                Object[] pks = CommonUtil.strids2Longs(String.valueOf(result.get("pkstr")), ",");
                // 集成系统判断
                DynamicObject billJointChannelCache = PurInvoiceJointHelper.getInvoiceJointChannelCache(pks);
                boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache, "xkcloud");
                if (xkConfig) {
                    Object instockReturnRuleNumber = result.get("rule11");
                    if (instockReturnRuleNumber != null) {
                        ruleMap.put("instockreturn", String.valueOf(instockReturnRuleNumber));
                    }
                    Object ruleReceive = result.get("rulereceive");
                    if (ruleReceive != null) {
                        ruleMap.put("appurreced", String.valueOf(ruleReceive));
                    }
                    Object rulePropertyConvert = result.get("rulepropertyconvert");
                    if (rulePropertyConvert != null) {
                        ruleMap.put("propertyconvert", String.valueOf(rulePropertyConvert));
                    }
                }
                // Runs even when ruleMap ended up empty, so generateap is invoked with an empty
                // rule object.
                this.toInvoice(pks, ruleMap);
                break;
            // Fires when the reimbursement bill or list opened after generation is closed.
            case GENERATE_REIMBURSE:
                releaseGenErMutex();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        FormShowParameter param = null;

        IListView listView = (IListView)(this.getView());
        // The selected keys and the customFilter map are built for every click, but only
        // tblloginput uses them.
        Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
        String entryId = "pur_invoice";
        Map<String, Object> customFilter = new HashMap();
        customFilter.put("pkidcoll", primaryKeyValues);
        customFilter.put("ENTRY_KEY", entryId);

        switch (clickKey) {
            case "tblloginput":
                param = BillFormUtil.assembleShowDynamicFormParam("pur_invloginfo", customFilter, null, ShowType.NonModal);
                this.getView().showForm(param);
                break;
            case "tblviewinvoice":
                // Reads the address of the invoice stored in currentObj by beforeItemClick for
                // this same click.
                String invAddress = currentObj.getString("invaddress");
                this.getView().openUrl(invAddress);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        if (StringUtils.isEmpty(clickKey)){
            return;
        }
        if(clickKey.equals("tblviewinvoice")){
            // getSelectData returns the selected pur_invoice or null. A null result cancels the
            // click, so itemClick does not read an unset currentObj.
            currentObj =  BillFormUtil.getSelectData(this.getView(), "pur_invoice");
            if(currentObj == null){
                evt.setCancel(true);
                return;
            }
        }
        switch (clickKey) {

            case "tblviewinvoice":
                String invAddress = currentObj.getString("invaddress");
                if(invAddress == null || invAddress.isEmpty() || !(invAddress.startsWith("https://") || invAddress.startsWith("http://"))){
                    this.getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。","PurInvoiceListPlugin_15",
                            "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);

                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows bar_cq_confirm and hides tblconfirm when the default joint channel has system type
     * self, and does the reverse otherwise. afterCreateNewData calls it, while afterBindData
     * handles a different pair of buttons.
     */
    public void initButtonVisable() {
        IFormView view = this.getView();
        boolean xhConfig = PurJointChannelHelper.defaultChannelHasSpecJointSystemType("self");
        if (xhConfig) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_cq_confirm"});
            view.setVisible(Boolean.FALSE, new String[]{"tblconfirm"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_cq_confirm"});
            view.setVisible(Boolean.TRUE, new String[]{"tblconfirm"});
        }
    }

    /**
     * Releases any reimbursement mutexes still listed in the page cache when the page is released.
     */
    public void pageRelease(EventObject e) {
        this.releaseGenErMutex();
    }
}
