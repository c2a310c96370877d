/*
 * Drives the purchase check bill edit form: cell edits, row deletions and claim selection all end
 * in header totals (sumamount_in, deductsumtaxamount, sumtaxamount) rebuilt from the material and
 * deduction entries. Material rows are split into normal and deduction rows by
 * PurInvoiceDeductionCalHelper, using the deduction bill numbers kept in the page cache. Quantity,
 * price and amount edits go through the shared calculation model, after a price-versus-discount
 * check for price cells. Hyperlinks in both grids open the source bills found by bill number.
 * Toolbar visibility follows cfmstatus, billstatus, invreqstatus and checksource, and a
 * checksource of "3" routes row deletion, cancellation and invoice push through
 * PurCheckInvoiceHelper, keyed by ecorderid.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.formplugin.util.PurCheckInvoiceHelper;

/**
 * Implements HyperLinkClickListener so that registerListener can attach this plugin to both entry
 * grids, with hyperLinkClick telling the two grids apart by key.
 */
public class PurCheckEditPlugin extends PurCoreBillEditPlugin implements HyperLinkClickListener {

    /**
     * One calculation model shared by all property changes; proChanged recomputes the dependent
     * price and amount cells of a single materialentry row from the field that changed.
     */
    private ICalModel iCalDynamic = new CalModelFactory().createCal();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the loaded values are bound, so the toolbar state and row locks below reflect
        // the stored bill rather than defaults.
        super.afterBindData(e);
        setBarStatus();
        // Locks the check price and amount columns on every materialentry row whose ispresent flag
        // is true.
        setIsPersentUnable("materialentry", "ispresent", "actcheckprice", "actchecktaxprice", "actcheckamount",
            "actchecktaxamount");

        DynamicObject dy = this.getModel().getDataEntity(true);
        // 存在默认合作渠道时才显示作废单行相关按钮
        boolean hasDefaultChannel = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {dy}, "self");
        if (!hasDefaultChannel) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"cancelbizrow"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"cancelbizdeduct"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"cancelbizrow"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"cancelbizdeduct"});
        }
    }

    /**
     * Walks the entry by row index so the index can be passed straight to setEnable. It only ever
     * disables: a row whose flag is false keeps whatever enabled state it already had.
     */
    public void setIsPersentUnable(String entry, String ispresentProp, String... entryprop) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(entry);
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject dy = cols.get(i);
            boolean ispresent = dy.getBoolean(ispresentProp);
            if (ispresent) {
                this.getView().setEnable(false, i, entryprop);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // One event carries one property name but may hold several changed rows, so the switch is
        // taken per row of the change set.
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSets = e.getChangeSet();
        // The calculations run between beginInit and endInit, and updateView afterwards pushes the
        // recomputed cells to the grid. Moving the refresh before endInit would leave stale values
        // on screen.
        model.beginInit();
        for (final ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object newValue = changeSet.getNewValue();
            Object oldValue = changeSet.getOldValue();

            // An empty suffix makes every key built from it the plain one, e.g. "discounttype" +
            // "" reads discounttype, for both the calculation model and checkIsCompliance.
            String suffix = "";

            switch (propertyName) {
                // 数量变化对金额影响
                case "qty":
                    iCalDynamic.proChanged(model, "materialentry", propertyName, suffix, rowIndex);
                    break;

                // 单价变化对含税单价影响
                case "actchecktaxprice":
                case "actcheckprice":
                    // Price edits are validated first. When validation fails, the old price has
                    // already been written back and the calculation is skipped, so the amounts
                    // stay consistent with the restored price.
                    boolean isCompliance = checkIsCompliance(propertyName, newValue, oldValue, suffix, rowIndex);
                    if (isCompliance) {
                        iCalDynamic.proChanged(model, "materialentry", propertyName, suffix, rowIndex);
                    }
                    break;

                case "actchecktaxamount":
                case "actcheckamount":
                    iCalDynamic.proChanged(model, "materialentry", propertyName, suffix, rowIndex);
                    break;


                default:
                    break;
            }
        }

        model.endInit();
        this.getView().updateView("materialentry");

        // 表头-价税合计为物料明细分录-价税合计总和
        DynamicObjectCollection entryCol =
            model.getDataEntity().getDynamicObjectCollection("materialentry");
        // Header totals are rebuilt after every property change, whichever field changed, with the
        // split used after deleting rows: deduction and voided material rows stay out of
        // sumamount_in, and the deduction rows count with the deduction entry. For example,
        // material rows of 100 and 200 with a deduction entry row of 50 give sumamount_in 300,
        // deductsumtaxamount 50 and sumtaxamount 350.
        List<DynamicObject> normalEntrys = new ArrayList<>(8);
        List<DynamicObject> deductEntrys = new ArrayList<>(8);
        PurInvoiceDeductionCalHelper.separateEntriesByType(entryCol,
            PurInvoiceDeductionCalHelper.getDeductBills(getPageCache()), deductEntrys, normalEntrys, new ArrayList<>(1), "");
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject obj : normalEntrys) {
            sumAmount = sumAmount.add(obj.getBigDecimal("actchecktaxamount"));
        }
        // 表头-价税合计(总)为物料明细价税合计与扣款分录价税合计之和
        DynamicObjectCollection deductentrys = model.getDataEntity().getDynamicObjectCollection("deductentry");
        BigDecimal deductsumtaxamount = BigDecimal.ZERO;
        for (DynamicObject obj : deductentrys) {
            deductsumtaxamount = deductsumtaxamount.add(obj.getBigDecimal("deducttaxamount"));
        }
        for (DynamicObject obj : deductEntrys) {
            deductsumtaxamount = deductsumtaxamount.add(obj.getBigDecimal("actchecktaxamount"));
        }
        // These writes come after endInit. If one raises propertyChanged again, a header field
        // falls to the default case and only repeats this rebuild with the same sums.
        model.setValue("sumamount_in", sumAmount);
        model.setValue("deductsumtaxamount", deductsumtaxamount);
        model.setValue("sumtaxamount", sumAmount.add(deductsumtaxamount));
    }

    /**
     * Rejects a price that is smaller than the row's unit discount when the discount type is
     * UNITDIS and the row is not ispresent. By the time it runs, the row already holds the new
     * price. Example: with a tax-inclusive taxtype, dctrate 12 and a new actchecktaxprice of 10,
     * 12 > 10 gives the tip, restores oldValue and returns false. With a tax-exclusive taxtype,
     * only actcheckprice is compared.
     */
    private boolean checkIsCompliance(String fieldKey, Object newValue, Object oldValue, String suffix, int rowIndex) {
        IDataModel model = this.getModel();
        String discountType = (String)model.getValue("discounttype" + suffix, rowIndex);
        String taxtype = (String)model.getValue("taxtype");
        BigDecimal discountRate = (BigDecimal)model.getValue("dctrate" + suffix, rowIndex);
        BigDecimal actchecktaxprice = (BigDecimal)model.getValue("actchecktaxprice", rowIndex);
        BigDecimal actcheckprice = (BigDecimal)model.getValue("actcheckprice", rowIndex);
        boolean isPresent = (Boolean)model.getValue("ispresent" + suffix, rowIndex);
        boolean isCompliance = true;
        // Whether the comparison uses the tax-inclusive or the net price depends on the header
        // taxtype, not on which price field was edited.
        boolean isTax = isContainTax(taxtype);

        if (!isPresent && DiscountTypeEnum.UNITDIS.getVal().equals(discountType)) {
            if (isTax && discountRate.compareTo(actchecktaxprice) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                        "PurCheckEditPlugin_1", "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            } else if (!isTax && discountRate.compareTo(actcheckprice) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
                        "PurCheckEditPlugin_2", "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            }
        }

        if (!isCompliance) {
            model.setValue(fieldKey, oldValue, rowIndex);
        }

        return isCompliance;
    }

    /**
     * True for exactly two TaxTypeEnum values, TAXSEXPRICE_INTAX and TAXSINPRICE_INTAX; any other
     * value, including null, counts as tax-exclusive.
     */
    protected boolean isContainTax(String taxType) {
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
            || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid materialGrid = this.getView().getControl("materialentry");
        materialGrid.addHyperClickListener(this);
        final EntryGrid deductentryGrid = this.getView().getControl("deductentry");
        deductentryGrid.addHyperClickListener(this);
    }

    /**
     * Picks an entity key from the clicked grid and field, then opens the bill whose number is the
     * clicked cell value. When no key is found, showBillForm returns without any message.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        EntryGrid grid = (EntryGrid)hyperLinkEvent.getSource();
        String gridKey = grid.getKey();

        String val = null;
        String entityKey = null;
        String property = hyperLinkEvent.getFieldName();
        if (gridKey.equals("materialentry")) {
            val = (String)grid.getModel().getValue(property);
            if ("inbillno".equals(property)) {
                Object srcBillTypeObj = grid.getModel().getValue("srcbilltype");
                // A non-empty srcbilltype is used directly as the entity key after "scp" is
                // replaced by "pur". The exception is a value that maps to pur_receipt, which
                // falls through to the lookups below, because receipts and their returns share
                // that number range and are told apart only by isreturn.
                if (null != srcBillTypeObj && !srcBillTypeObj.toString().isEmpty()
                    && !"pur_receipt".equals(srcBillTypeObj.toString().replace("scp", "pur"))) {
                    entityKey = srcBillTypeObj.toString().replace("scp", "pur");
                } else if (QueryServiceHelper.exists("pur_receipt",
                    new QFilter[] {new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "0"))})) {
                    entityKey = "pur_receipt";
                } else if (QueryServiceHelper.exists("pur_receipt_return",
                    new QFilter[] {new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "1"))})) {
                    entityKey = "pur_receipt_return";
                } else if (QueryServiceHelper.exists("pur_instock",
                    new QFilter[] {new QFilter("billno", "=", val)})) {
                    entityKey = "pur_instock";
                } else if (QueryServiceHelper.exists("pur_return", new QFilter[] {new QFilter("billno", "=", val)})) {
                    entityKey = "pur_return";
                }

            } else if ("pobillno".equals(property)) {
                entityKey = "pur_order";
            }

            // outbillno leaves entityKey null, so the showBillForm call further down returns at
            // once. The bill is opened only through assembleBill: sales outbound first, then sales
            // return, and only the second lookup reports a missing bill.
            if ("outbillno".equals(property)) {
                boolean isFindBill = assembleBill("pur_saloutstock", val, false);
                if (!isFindBill) {// 销售出库单中找不到，则去找退货单对应单据
                    assembleBill("pur_salreturn", val, true);
                }
            }
            if ("malorderbillno".equals(property)) {
                entityKey = "mal_order";
            }
            showBillForm(val, entityKey);
        } else if (gridKey.equals("deductentry")) {
            val = (String)grid.getModel().getValue(property);
            entityKey = "pur_claim";
            this.showBillForm(val, entityKey);
        }
    }

    /**
     * 按单据编号查询单据，只有一笔时打开单据，多笔时打开列表
     *
     * @param billKey 单据标识
     * @param billNo 单据编号，多个以逗号分隔
     * @param isShowMsg 找不到单据时是否提示
     * @return 是否找到单据
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        boolean isFindBill = true;
        final String billno = "billno";
        final String id = "id";
        final String in = "in";
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(1);
        Map<String, Object> billNoMap = new HashMap<String, Object>(1);
        Object[] billNoObjs = null;
        if (null != billNo) {
            // The value may list several numbers separated by commas, and they become one "in"
            // condition on billno. For example, "A1,A2" matches both bills.
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put(in, billNoObjs);
            params.put(billno, billNoMap);
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, id + "," + billno, params);

        if (cols != null && cols.size() != 0) {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, id);
            // One match opens the bill read-only in a new main tab. Several matches open the list
            // form, passed the original unsplit billno string as a custom parameter.
            if (idList.size() == 1) {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage,
                    OperationStatus.VIEW, idList.get(0), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customeParam = new HashMap<String, Object>(1);
                customeParam.put(billno, billNo);

                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
                this.getView().showForm(listParam);
            }

        } else {
            if (isShowMsg) {
                this.getView().showMessage(MessageFormat.format(ResManager
                    .loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]), billNo));
            }
            // The result is false on no match even when a message was shown, which lets
            // hyperLinkClick fall back to the return bill.
            isFindBill = false;
        }
        return isFindBill;
    }

    /**
     * Opens the first bill whose billno equals val exactly, read-only in a new main tab. A null
     * value or an empty entity key returns silently, and no match shows the "does not exist"
     * message.
     */
    public void showBillForm(Object val, String entityKey) {
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        List<Long> billPks = new ArrayList<>();
        // The DataSet is closed by try-with-resources even if reading a row fails.
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        entityKey,
                        "id",
                        new QFilter[]{new QFilter("billno", "=", val)},
                        "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long pk = row.getLong("id");
                // The query is ordered by id and repeated ids are skipped, so when two bills share
                // a number the smallest id is opened.
                if (pk != null && !billPks.contains(pk)) {
                    billPks.add(pk);
                }
            }
        }
        if (!billPks.isEmpty()) {
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey,
                    ShowType.MainNewTabPage, OperationStatus.VIEW, billPks.get(0), null, null));
        } else {
            this.getView().showMessage(MessageFormat.format(ResManager
                    .loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]), val));
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        switch (operateKey) {
            case "confirm":
            case "agreecheck":
                // Confirmation changes cfmstatus, so the toolbar is recomputed from the new
                // status.
                setBarStatus();
                break;

            case "submit":
                // A failed submit keeps the form as it is, with the user's unsaved edits.
                if (null == e.getOperationResult() || !e.getOperationResult().isSuccess()) {
                    break;
                }
                // Reloads the saved bill by its primary key, so values set during the submit on
                // the server side replace the form's copy before the entry grid is refreshed.
                BillModel billModel = (BillModel)getModel();
                billModel.load(billModel.getPKValue());
                this.getView().updateView("materialentry");
                break;
            case "deleteentry":
            case "deletedeductentry":
                Object checksource = getModel().getValue("checksource");
                // With checksource "3", the helper also deletes the remaining rows that share an
                // ecorderid with the deleted ones. It runs before the totals are rebuilt so those
                // rows are not counted.
                if (null != checksource && "3".equals(checksource.toString())) {
                    PurCheckInvoiceHelper.deleteSameEcorderids(getModel(), this.getView(), this.getPageCache(),
                        this.getControl("materialentry"), "materialentry", "ecorderid");
                }
                // After deletion, totals are rebuilt from the remaining rows with the same split as
                // propertyChanged: the deduction total is the deduction entry plus the material rows
                // classified as deductions, and both sums use actchecktaxamount.
                model.setValue("sumamount", calSum(model, "materialentry", "outtaxamount"));
                model.setValue("sumtax", calSum(model, "materialentry", "tax"));

                // The deduction bill numbers cached for the page decide which material rows are
                // classed as deductions; the empty list and empty suffix are passed only to
                // satisfy the helper.
                Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(getPageCache());
                DynamicObjectCollection entryDys =
                    dataEntity.getDynamicObjectCollection("materialentry");

                List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
                List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);

                // 收集扣款分录
                PurInvoiceDeductionCalHelper.addDeductEntrys("pur_check", "materialentry",
                    "", dataEntity, inOrRecDeductEntrys);
                // 将物料分录按类型拆分为普通分录与扣款分录
                PurInvoiceDeductionCalHelper.separateEntriesByType(entryDys, deductBills, inOrRecDeductEntrys,
                    inOrRecAllEntrys, new ArrayList<>(1), "");

                // 计算价税合计
                BigDecimal sumamount_in = BigDecimal.ZERO;
                for (DynamicObject inOrRecAllEntry : inOrRecAllEntrys) {
                    sumamount_in = sumamount_in.add(inOrRecAllEntry.getBigDecimal("actchecktaxamount"));
                }
                model.setValue("sumamount_in", sumamount_in);
                // 扣款价税合计
                BigDecimal deductsumtaxamount = BigDecimal.ZERO;
                for (DynamicObject inOrRecDeductEntry : inOrRecDeductEntrys) {
                    deductsumtaxamount = deductsumtaxamount.add(inOrRecDeductEntry
                        .getBigDecimal("actchecktaxamount"));
                }
                for (DynamicObject deductEntry : dataEntity.getDynamicObjectCollection("deductentry")) {
                    deductsumtaxamount = deductsumtaxamount.add(deductEntry.getBigDecimal("deducttaxamount"));
                }
                model.setValue("deductsumtaxamount", deductsumtaxamount);
                // Example: normal rows of 300 and deduction rows plus deduction entries of 50 give
                // sumamount_in 300, deductsumtaxamount 50 and sumtaxamount 350.
                model.setValue("sumtaxamount", sumamount_in.add(deductsumtaxamount));
                break;
            case "adddeduct":
                DynamicObject bill = this.getModel().getDataEntity(true);
                IFormView view = this.getView();
                // Opens the claim selection, passing this plugin's class name so the close event
                // can come back here; closedCallBack handles the claimSelectCallback action.
                PurInvoiceDeductionUtils.selectDeductData(this.getClass().getName(), view, bill,
                    "pur_claim");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        switch (closedCallBackEvent.getActionId()) {
            case "claimSelectCallback":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                IFormView view = this.getView();
                // The chosen claims must be written into the bill before the totals below are
                // summed; summing first would miss the new deduction entry rows.
                PurInvoiceDeductionUtils.deductCallback(closedCallBackEvent, view, dataEntity, "pur_claim");

                // Only the deduction total is written after claims are chosen; when it changes,
                // propertyChanged rebuilds the other header totals. Deduction rows are picked out of
                // the material entry by the same split used after deleting rows and count with the
                // deduction entry, which now holds the chosen claims.
                Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(getPageCache());
                DynamicObjectCollection sourceEntryEntity =
                    dataEntity.getDynamicObjectCollection("materialentry");
                List<DynamicObject> sourceEntities = new ArrayList<>(8);
                List<DynamicObject> deductEntities = new ArrayList<>(8);
                PurInvoiceDeductionCalHelper.addDeductEntrys("pur_check", "materialentry",
                    "", dataEntity, deductEntities);
                PurInvoiceDeductionCalHelper.separateEntriesByType(sourceEntryEntity, deductBills, deductEntities,
                    sourceEntities, new ArrayList<>(1), "");
                // 扣款总金额-所有扣款分录的价税合计总和
                BigDecimal deductActTotalAmount =
                    deductEntities.stream()
                        .map(e -> e.getBigDecimal("actchecktaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                for (DynamicObject deductEntry : dataEntity.getDynamicObjectCollection("deductentry")) {
                    deductActTotalAmount = deductActTotalAmount.add(deductEntry.getBigDecimal("deducttaxamount"));
                }
                // Only deductsumtaxamount is set here. The other header totals are left to the
                // propertyChanged pass that this write can trigger.
                model.setValue("deductsumtaxamount", deductActTotalAmount);
                break;
            default:
                break;
        }
    }


    /**
     * Adds one decimal field over all rows of an entry by index; an entry with no rows gives zero.
     */
    private BigDecimal calSum(IDataModel datamodel, String entryKey, String propertyName) {
        BigDecimal sum = BigDecimal.ZERO;
        int rowCount = datamodel.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            sum = sum.add(datamodel.getEntryRowEntity(entryKey, i).getBigDecimal(propertyName));
        }
        return sum;
    }
    
    /**
     * Recomputes toolbar visibility from the header statuses. It is called after binding and after
     * confirm or agreecheck, so it must set each button both ways rather than only hide.
     */
    private void setBarStatus() {

        IDataModel datamodel = this.getModel();

        // 确认状态为B时隐藏确认及审核按钮
        if (datamodel.getValue("cfmstatus").equals("B")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_confirm"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_audit"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_audit"});
        }
        // 确认状态为B、单据状态为C且开票申请状态不为3时，显示【发票开立】按钮
        if ("B".equals(datamodel.getValue("cfmstatus"))
            && "C".equals(datamodel.getValue("billstatus"))
            && !"3".equals(datamodel.getValue("invreqstatus"))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"req_invoice"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"req_invoice"});
        }
        Object checksource = getModel().getValue("checksource");
        // Reject is hidden for checksource "3" bills and shown for all others.
        if (null != checksource && "3".equals(checksource.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_reject"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_reject"});
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        Object checksource = getModel().getValue("checksource");
        if (null != checksource && "3".equals(checksource.toString())) {
            PurCheckInvoiceHelper.deleteRow(getModel(), this.getView(), this.getPageCache(),
                this.getControl("materialentry"), "materialentry", "ecorderid");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        // An operation without a key needs none of the handling below.
        if (key.isEmpty()) {
            return;
        }
        switch (key) {
            case "req_invoice":
                setPushData(args);
                break;
            case "cancelbiz":
                Object checksource = getModel().getValue("checksource");
                if (null != checksource && "3".equals(checksource.toString())) {
                    StringBuilder msg = PurCheckInvoiceHelper.cancelBizRow(getModel(), this.getView(),
                        this.getControl("materialentry"), "materialentry", "ecorderid");
                    // The helper returns a message when the selected rows cannot be cancelled; any
                    // non-empty message cancels the whole operation.
                    if (msg.length() > 0) {
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 下推时将物料明细分录已选中行的ecorderid作为变量带过去
     *
     * @param e 事件参数
     */
    private void setPushData(BeforeDoOperationEventArgs e) {
        // req_invoice is a push operation, so its source is a Push whose option can carry
        // variables to the target bill.
        Push pushOption = (Push)e.getSource();
        EntryGrid entryGrid = this.getControl("materialentry");
        int[] selectRows = entryGrid.getSelectRows();
        Object checksource = getModel().getValue("checksource");
        // The corderids variable is set only for checksource "3" bills with at least one selected
        // material row; otherwise the push carries no variable. Example: selected rows with
        // ecorderids 101 and 102 pass "101,102".
        if (selectRows != null && selectRows.length > 0
            && null != checksource && "3".equals(checksource.toString())) {
            Set corderids = PurCheckInvoiceHelper.getSelectRows(getModel(), this.getView(),
                this.getControl("materialentry"), "materialentry", "ecorderid");
            pushOption.getOption().setVariableValue("corderids", String.join(",", corderids));
        }
    }
}
