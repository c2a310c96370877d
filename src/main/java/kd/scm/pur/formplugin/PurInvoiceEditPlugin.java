/*
 * Drives the edit form of a purchase invoice bill: it shows or hides toolbar items by joint
 * channel, business type and invoice source, recalculates invoice lines and header totals when
 * prices, quantities or taxes change, and starts generation of payables and public reimbursement
 * bills. A field change in the line entry is recalculated row by row, then the deduction entry is
 * reapplied through PurInvoiceDeductionCalHelper, then sumtaxamount, sumamount and sumtax are
 * rebuilt. For confirm and generatepayable, afterDoOperation checks status, loads conversion
 * rules, and either invokes generateap directly or opens a rule picker whose close callback
 * finishes the job. The page cache holds shared state: the "focus" key marks actual-tax edit mode,
 * and "successMutex" holds the bill id whose reimburse lock must be released when generation
 * finishes, when the opened bill is closed, or when the page is released.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.CreateAPBillSupportHelper;
import kd.scm.pur.business.PurInvoiceHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.EcInvoiceFactory;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.formplugin.util.PurCheckInvoiceHelper;
import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.servicehelper.ServiceFactory;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Registers itself as the hyperlink listener for the invoice line grid and the deduction grid, and
 * branches on the grid key when a link is clicked.
 */
@SdkDeprecated
public class PurInvoiceEditPlugin extends PurCoreBillEditPlugin implements HyperLinkClickListener {
    /**
     * Used to log the serialized rule map before generateap and the stack trace when public
     * reimbursement generation fails.
     */
    private static final Log log = LogFactory.getLog(PurInvoiceEditPlugin.class);
    // 是否需要执行
    private boolean isNeedChange = true;
    /**
     * A change to any of these line fields triggers per-row recalculation, then deduction
     * redistribution, then recomputation of the three header sums.
     */
    private static final String[] DEDUCT_RECALC_FIELDS = {"qty1", "actchecktaxprice", "actcheckprice", "actchecktaxamount",
            "actcheckamount", "actchecktax", "deducttaxamount"};
    /**
     * Compared with the string form of the supplier primary key in afterLoadData to decide whether
     * the extra order fields are shown.
     */
    private static final String JD_SUPPLIER = "486095512240421888";
    private static final String OP_GENERATE_REIMBURSE = "generatereimburse";
    private static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";
    /**
     * Value of isentrypay on a line that already has a downstream bill; such lines are skipped
     * when enabling actual-tax editing.
     */
    private static final String HAS_PUSHED = "1";
    /**
     * Value of isentrypay on a line with no downstream bill; checkStatus treats it the same as an
     * empty value.
     */
    private static final String NOT_PUSH = "2";
    private static final String ISENTRYPAY = "isentrypay";
    private static final String OP_CONFIRM = "confirm";
    private static final String GENERATEPAYABLE = "generatepayable";
    private static final String OP_CQ_SUBMITBID = "cq_submitbid";
    /**
     * Close-callback id for the conversion rule picker; closedCallBack uses it to resume payable
     * generation with the picked rules.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    /**
     * Header field key read in beforeDoOperation to block updateinvoicestate for two platform
     * values.
     */
    public static final String PLATFORM = "platform";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid lineGrid = this.getView().getControl("entryentity1");
        lineGrid.addHyperClickListener(this);
        EntryGrid deductentryGrid = this.getView().getControl("deductentry");
        deductentryGrid.addHyperClickListener(this);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dy = this.getModel().getDataEntity(true);
        // When the bill has no default "self" joint channel the AP button is shown and the confirm
        // and cancel buttons are hidden; with that channel the choice is reversed.
        boolean xhConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {dy}, "self");
        if (!xhConfig) {
            getView().setVisible(Boolean.TRUE, new String[] {"bar_itemap"});
            getView().setVisible(Boolean.FALSE, new String[] {"bar_confirm"});
            getView().setVisible(Boolean.FALSE, new String[] {"cancelbizrow"});
            getView().setVisible(Boolean.FALSE, new String[] {"cancelbizdeduct"});
            getView().setVisible(Boolean.FALSE, new String[] {"billcancelbiz"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"bar_itemap"});
            getView().setVisible(Boolean.TRUE, new String[] {"bar_confirm"});
            getView().setVisible(Boolean.TRUE, new String[] {"cancelbizrow"});
            getView().setVisible(Boolean.TRUE, new String[] {"cancelbizdeduct"});
            getView().setVisible(Boolean.TRUE, new String[] {"billcancelbiz"});
        }
        IDataModel datamodel = this.getModel();

        // 根据业务类型判断是否商品类采购且非手工发票来源
        if (MalNewOrderUtils.checkIsGoodsBizTypeId(PurInvoiceUtil.getBizTypeId(this.getModel().getDataEntity(true)))
                && !"1".equals(datamodel.getValue("srcinvtype"))
                && !"4".equals(datamodel.getValue("srcinvtype")) /* 商品 非手工发票类型 */) {
            // 显示“生成对公报销单”按钮，隐藏其他生成相关单据按钮
            this.getView().setVisible(Boolean.TRUE, new String[] {"generate_reimburse"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_itemap", "bar_confirm"});
        } else {
            // 隐藏“生成对公报销单”按钮
            this.getView().setVisible(Boolean.FALSE, new String[] {"generate_reimburse"});
        }

        // Runs after the toolbar rules so its own field visibility settings are the last ones
        // applied.
        initEcView();

        // For srcinvtype "1" the invoice type, wish date and detail fields become editable and the
        // invoice select, view and validate buttons are hidden; for any other source those three
        // fields are hidden instead.
        if ("1".equals(datamodel.getValue("srcinvtype"))) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"invtypeid", "wishinvdate", "invdetail"});
            this.getView().setVisible(Boolean.FALSE,
                    new String[] {"selectinvoice", "viewinvoice", "validateallinvoice"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"invtypeid", "wishinvdate", "invdetail"});
        }

        if ("4".equals(datamodel.getValue("srcinvtype"))) {
            // 虚拟发票 隐藏删除行
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_deleteentry"});
        }
        // Discount rate precision for both the original and the after-deduction discount columns
        // is set from the bill currency; with no currency the columns keep their current
        // precision.
        Object curr = this.getModel().getValue("curr");
        if (curr != null) {
            this.setDiscountRateScale(curr, "entryentity1", "dctrate1");
            this.setDiscountRateScale(curr, "entryentity1", "afterdeductdctrate");
        }
        // Every bind starts outside actual-tax edit mode, which also clears the "focus" page cache
        // key so later property changes do not re-highlight cells.
        this.setEntryFieldsStatus(false, "#ffffff");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // A change set can carry several rows, so each step below loops over it and uses the row
        // index carried by each change.
        ChangeData[] changedDatas = e.getChangeSet();

        List<String> recalcFields = Arrays.asList(DEDUCT_RECALC_FIELDS);
        // Only the fields in DEDUCT_RECALC_FIELDS reach this branch; other properties skip the row
        // recalculation and header totals entirely.
        if (recalcFields.contains(propertyName)) {// 指定字段修改单价、数量、税率、折扣，需要重新计算扣减单
            // All row writes up to endInit are made between beginInit and endInit, before the
            // deduction recalculation reads the rows.
            model.beginInit();
            // 同步数量修改
            if ("qty1".equals(propertyName) && isNeedChange()) {
                this.setNeedChange(false);
                BigDecimal oldVal = BigDecimal.ZERO;
                BigDecimal newVal = BigDecimal.ZERO;
                // 当前分录修改的行
                for (ChangeData changedData : changedDatas) {
                    int rowIndex = changedData.getRowIndex();
                    oldVal = CommonUtil.getBigDecimalPro(changedData.getOldValue());
                    newVal = CommonUtil.getBigDecimalPro(changedData.getNewValue());
                    // A row whose old or new value cannot be read as a number is skipped without
                    // any sync.
                    if (null == oldVal || null == newVal) {
                        continue;
                    }
                    // A quantity of zero is not accepted and the previous value is written back.
                    if (newVal.compareTo(BigDecimal.ZERO) == 0) {
                        // 数量不能改为0，恢复原值
                        this.getModel().setValue("qty1", oldVal, rowIndex);
                    }
                    // A sign flip is rejected too: changing from 5 to -3 gives a product of -15,
                    // which is below zero, so 5 is restored.
                    if ((oldVal.multiply(newVal)).compareTo(BigDecimal.ZERO) < 0) {
                        this.getModel().setValue("qty1", oldVal, rowIndex);
                    }
                    // 主计量数量设置
                    DynamicObject material = (DynamicObject) this.getModel().getValue("material1", rowIndex);
                    DynamicObject srcUnit = (DynamicObject) this.getModel().getValue("unit1", rowIndex);
                    BigDecimal qty = (BigDecimal) this.getModel().getValue("qty1", rowIndex);
                    // For a material line the quantity is converted from unit1 to the material's
                    // base unit; a line without material is treated as an expense line and its
                    // base quantity equals the entered quantity.
                    if (material != null) {
                        // 商品主计量数量设置
                        BigDecimal basicQty =
                                CommonUtil.getDesQtyConv(material, srcUnit, qty, material.getDynamicObject("baseunit"));
                        this.getModel().setValue("basicqty1", basicQty, rowIndex);
                    } else {
                        // 费用主计量数量设置
                        this.getModel().setValue("basicqty1", qty, rowIndex);
                    }

                    // 本位币单价，本位币金额计算
                    ExchrateUtil.setLocalPrice(this.getModel().getDataEntity(true), changedData.getRowIndex(),
                            "1", "1");
                }
                this.setNeedChange(true);
            }

            // One calculation model serves all changed rows; each proChanged call recalculates the
            // dependent amounts of that row from the named field.
            ICalModel calModel = new CalModelFactory().createCal();
            for (ChangeData changedData : changedDatas) {
                int rowIndex = changedData.getRowIndex();
                Object modelValue = model.getValue(propertyName, rowIndex);
                Object newValue = changedData.getNewValue();
                Object oldValue = changedData.getOldValue();
                // Rows whose current value is null are not recalculated.
                if (null == modelValue) {
                    continue;
                }
                switch (propertyName) {
                    case "qty1":
                        // 数量（不含赠品）
                        calModel.proChanged(model, "entryentity1", "qty1", "1", rowIndex);
                        break;
                    case "actchecktaxprice":
                    case "actcheckprice":
                        // Runs the unit-discount check first; if it fails, the check has already
                        // restored the old price.
                        boolean checkIsCompliance = checkIsCompliance(this.getView(), propertyName,
                                newValue, oldValue, "1", rowIndex);
                        if (checkIsCompliance) {
                            // 合规校验通过
                            calModel.proChanged(model, "entryentity1", propertyName, "1", rowIndex);
                        }
                        // 继续按价税合计重算
                    case "actchecktaxamount":
                        calModel.proChanged(model, "entryentity1", "actchecktaxamount", "1", rowIndex);
                        break;
                    case "actcheckamount":
                        calModel.proChanged(model, "entryentity1", "actcheckamount", "1", rowIndex);
                        break;
                    case "actchecktax":
                        calModel.proChanged(model, "entryentity1", "actchecktax", "1", rowIndex);
                        break;
                    default:
                        break;
                }
            }
            model.endInit();
            // Deduction bills cached on the page decide which lines receive deduction shares; the
            // entry view is refreshed afterwards so the redistributed values show.
            Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(this.getPageCache());
            PurInvoiceDeductionCalHelper.calDeduction(model, deductBills);
            this.getView().updateView("entryentity1");

            // The header total adds the line tax-inclusive amounts and the deduction amounts as
            // stored: lines of 100 and 50 and one deduction row holding 20 give 170.
            BigDecimal actchecktaxamount = this.calSum(model, "entryentity1", "actchecktaxamount");
            BigDecimal deducttaxamount = this.calSum(model, "deductentry", "deducttaxamount");
            model.setValue("sumtaxamount", actchecktaxamount.add(deducttaxamount));
            model.setValue("sumamount", this.calSum(model, "entryentity1", "actcheckamount"));
            model.setValue("sumtax", this.calSum(model, "entryentity1", "actchecktax"));
        }

        // 调整后税率
        afterDeductTaxChange(propertyName,model,dataEntity,changedDatas);

        //发票相关字段
        invoicePropChange(propertyName,model,dataEntity,changedDatas);

        IPageCache pageCache = this.getPageCache();
        // The "focus" key is present only while actual-tax edit mode is on with at least one
        // editable row, so highlighting is reapplied after each recalculation in that mode and
        // cleared otherwise.
        if (null != pageCache.get("focus")) {
            this.setEntryFieldsStatus(true, "#FFFACD");
        } else {
            this.setEntryFieldsStatus(false, "#ffffff");
        }
    }

    /**
     * Reacts only to the after-deduction tax rate, recomputing the other side of the amount pair
     * for each changed row at the currency amount precision.
     */
    private void afterDeductTaxChange(String propertyName, IDataModel model, DynamicObject dataEntity, ChangeData[] changedDatas) {
        for (ChangeData changedData : changedDatas) {
            switch (propertyName) {
                case "afterdeducttax":
                    //联动税率相关字段变更
                    boolean containTax = isContainTax(dataEntity);
                    int rowIndex = changedData.getRowIndex();
                    int scale = CurrencyUtils.getAmtPrecision(dataEntity);
                    DynamicObject entryDynamic = model.getEntryRowEntity("entryentity1", rowIndex);
                    // Tax-inclusive bills keep the after-deduction tax-inclusive amount fixed and
                    // derive the net amount from it; other tax types keep the net amount fixed and
                    // derive the tax-inclusive amount.
                    if (containTax){
                        // 不含税金额=含税金额/（1+税率）
                        BigDecimal tax = entryDynamic.getBigDecimal("afterdeducttax");
                        BigDecimal taxAmount = entryDynamic.getBigDecimal("afterdeducttaxamount");
                        BigDecimal amount = CalculateUtils.calAmountInTax(taxAmount, tax, scale);
                        model.setValue("afterdeductamount", amount, rowIndex);

                    } else {
                        // 含税金额=不含税金额*（1+税率）
                        BigDecimal amount = entryDynamic.getBigDecimal("afterdeductamount");
                        BigDecimal tax = entryDynamic.getBigDecimal("afterdeducttax");
                        BigDecimal taxAmount = CalculateUtils.calTaxAmount(amount, tax, scale);
                        model.setValue("afterdeducttaxamount", taxAmount, rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A bill is tax-inclusive when its taxtype equals either of the two inclusive TaxTypeEnum
     * values; any other value, including null, counts as exclusive.
     */
    protected boolean isContainTax(DynamicObject billDynamicObject){
        String taxType = billDynamicObject.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * Returns false and restores the old value of the edited field when a unit discount amount
     * exceeds the price it is taken from; prices are read from the model, which already holds the
     * new value.
     */
    private boolean checkIsCompliance(IFormView view, String fieldKey, Object newValue, Object oldValue, String suffix,
                                      int rowIndex) {

        IDataModel model = view.getModel();
        String discountType =
                (String) model.getValue("discounttype" + suffix, rowIndex);
        String taxtype = (String) model.getValue("taxtype");
        BigDecimal discountRate = (BigDecimal) model.getValue("dctrate" + suffix, rowIndex);
        BigDecimal actchecktaxprice = (BigDecimal) model.getValue("actchecktaxprice", rowIndex);
        BigDecimal actcheckprice = (BigDecimal) model.getValue("actcheckprice", rowIndex);
        boolean isPresent = false;
        // A missing gift flag counts as not a gift, so the discount check still applies to that
        // row.
        if (model.getValue("ispresent" + suffix, rowIndex) != null) {
            isPresent = (boolean) model.getValue("ispresent" + suffix, rowIndex);
        }
        boolean isCompliance = true;
        boolean isTax = this.isContainTax(taxtype);
        // 不含税单价小于或者等于含税单价（含赠品）
        if (!isPresent && (DiscountTypeEnum.UNITDIS.getVal().equals(discountType))) {
            if (isTax && discountRate.compareTo(actchecktaxprice) > 0) {
                view.showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，“单位折扣（率）”不能大于“含税单价”。",
                        "PurInvoiceEditPlugin_10", "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            } else if (!isTax && discountRate.compareTo(actcheckprice) > 0) {
                view.showTipNotification(ResManager.loadKDString("折扣方式为“单位折扣额”时，“单位折扣（率）”必须小于或者等于“单价”。",
                        "PurInvoiceEditPlugin_11", "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            }
        }
        if (!isCompliance) {
            model.setValue(fieldKey, oldValue, rowIndex);
        }
        return isCompliance;

    }
    /**
     * String variant of the tax-inclusive test, used where only the taxtype value is at hand.
     */
    private boolean isContainTax(String taxType) {
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * 发票相关字段修改联动计算
     * @param propertyName
     * @param model
     * @param dataEntity
     * @param changedDatas
     */
    private void invoicePropChange(String propertyName, IDataModel model, DynamicObject dataEntity, ChangeData[] changedDatas) {
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");

        for (ChangeData changedData : changedDatas) {
            int rowIndex = changedData.getRowIndex();
            Object modelValue = model.getValue(propertyName, rowIndex);
            Object newValue = changedData.getNewValue();
            Object oldValue = changedData.getOldValue();
            // A null model value on any changed row ends the whole method, so later rows in the
            // same change set are not processed.
            if (null == modelValue) {
                return;
            }
            switch (propertyName) {
                // Invoice types of one kind must not be mixed with the other: a row whose new type
                // is INVOICETYPE30 conflicts with any other row that is not, and the other way
                // round.
                case "invoicetype":
                    //发票类型
                    if (newValue instanceof DynamicObject){
                        DynamicObject invoicetype = (DynamicObject) newValue;
                        // 新修改的发票类型是否为形式发票
                        boolean newValueoverseasInvoices = isOverseasInvoices(invoicetype);

                        // The check runs only with more than one row, since a single row cannot
                        // conflict with itself.
                        if ( CollectionUtils.isNotEmpty(entryentitys) && entryentitys.size()>1){
                            for (int i = 0; i < entryentitys.size(); i++) {

                                if (rowIndex != i) {
                                    // 已经录入的发票类型是否为形式发票
                                    DynamicObject invoicetype0 =entryentitys.get(i).getDynamicObject("invoicetype");
                                    boolean historyoverseasInvoices = isOverseasInvoices(invoicetype0);
                                    if ((!newValueoverseasInvoices && historyoverseasInvoices) || (newValueoverseasInvoices && !historyoverseasInvoices)){
                                        getView().showTipNotification(ResManager.loadKDString("形式发票和非形式发票不可同时录入。",
                                                "PurInvoiceEditPlugin_17", "scm-pur-formplugin", new Object[0]));

                                        model.setValue("invoicetype", oldValue, rowIndex);
                                        // The first conflicting row is enough; the value is
                                        // reverted once and the scan stops.
                                        break;
                                    }
                                }

                            }
                        }
                    }
                    break;
                // For an INVOICETYPE30 row the entered amount becomes the tax-inclusive total and
                // the tax is zeroed.
                case "invoiceamount":
                    //发票金额（原币）
                    if (CollectionUtils.isNotEmpty(entryentitys)) {
                        DynamicObject invoicetype =entryentitys.get(rowIndex).getDynamicObject("invoicetype");
                        if (isOverseasInvoices(invoicetype)){
                            model.setValue("invamount", newValue,rowIndex);
                            model.setValue("invtax", 0,rowIndex);
                        }
                    }
                    break;
                case "invamount":
                    //价税合计（原币）
                    if (newValue !=null ){
                        BigDecimal invtax =
                                entryentitys.get(rowIndex).getBigDecimal("invtax") ==null ?
                                        BigDecimal.ZERO :
                                        entryentitys.get(rowIndex).getBigDecimal("invtax");
                        if (BigDecimal.ZERO.compareTo(invtax) == 0) {
                            model.setValue("invtax", 0,rowIndex);
                        }
                        BigDecimal invamount = (BigDecimal) newValue;
                        BigDecimal invoiceamount = invamount.subtract(invtax);
                        model.setValue("invoiceamount", invoiceamount,rowIndex);
                    }
                    break;
                case "invtax":
                    //发票税额（原币）
                    if (newValue != null) {
                        BigDecimal invtax = (BigDecimal) newValue;
                        BigDecimal invamount =
                                entryentitys.get(rowIndex).getBigDecimal("invamount") ==null ?
                                        BigDecimal.ZERO :
                                        entryentitys.get(rowIndex).getBigDecimal("invamount");
                        BigDecimal invoiceamount = invamount.subtract(invtax);
                        model.setValue("invoiceamount", invoiceamount,rowIndex);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Adds the named column across every row of the entry as the model holds it now; an entry with
     * no rows sums to zero.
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
     * Read by the quantity sync block before it runs.
     */
    public boolean isNeedChange() {
        return isNeedChange;
    }

    /**
     * Set false around the quantity sync block and back to true when it finishes.
     */
    public void setNeedChange(boolean isNeedChange) {
        this.isNeedChange = isNeedChange;
    }
    
    /**
     * Matches on the invoice type's number; a null type is never INVOICETYPE30.
     */
    private boolean isOverseasInvoices(DynamicObject invoiceTypeDy){
        if (invoiceTypeDy == null){
            return false;
        }
        String invoiceType = invoiceTypeDy.getString("number");
        if (InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)){
            return true;
        }
        return false;
    }

    /**
     * Only the first line decides the source order, so the whole bill is shown with that order's
     * e-commerce invoice state.
     */
    protected void initEcView() {
        // 电商采购单子单编号
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
        if (entryentity1.isEmpty()) {
            return;
        }
        String ecorderPk = entryentity1.get(0).getString("ecorder");
        String source;
        // An empty or "0" ecorder falls back to the entryjdorder id; when that is also empty or
        // "0" no e-commerce fields are touched.
        if (StringUtils.isEmpty(ecorderPk) || "0".equals(ecorderPk)) {
            // 兼容京东推送的订单
            ecorderPk = entryentity1.get(0).getString("entryjdorder.id");
            if (StringUtils.isEmpty(ecorderPk) || "0".equals(ecorderPk)) {
                // 手工创建的订单
                return;
            }
            source = EcPlatformEnum.ECPLATFORM_JD.getVal();
        } else {
            // 兼容非京东推送的订单
            source = MalNewOrderUtils.getPlatformByEcOrderPk(Long.valueOf(ecorderPk));
        }
        // 根据emall订单编号查询订单
        GenericEcInvoiceService ecInvoiceService = EcInvoiceFactory.getEcInvoiceServiceBySource(source);

        // When no invoice service exists for the source, the e-commerce state, result and child
        // order fields are hidden.
        if (ecInvoiceService != null) {
            DynamicObject ecOrderDyn = ecInvoiceService.queryEcOrderByPk(ecorderPk);
            if (!EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
                // 非京东时隐藏电商子订单号
                getView().setVisible(false, new String[] {"entrychildorderid"});
            }
            if (ecOrderDyn != null) {
                // 电商开票状态及结果
                this.getModel().setValue("ecinvoicestate", ecOrderDyn.getString("invoicestate"));
                this.getModel().setValue("ecinvoiceresult", ecOrderDyn.getString("invoiceresult"));
                // The state and result are display values copied from the order, so the model is
                // marked unchanged to keep them from counting as user edits.
                this.getModel().setDataChanged(false);
            }
        } else {
            getView().setVisible(false, new String[] {"ecinvoicestate", "ecinvoiceresult", "entrychildorderid"});
        }
    }

    /**
     * Puts the rule list, target bill type and bill key of each source kind under its own
     * parameter names; the picker's return keys "rule", "rule1", "rule11", "rulereceive" and
     * "rulepropertyconvert" are read back in closedCallBack.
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
            case ACTION_BOTPLIST: {
                // 按选择的转换规则生成应付
                Object returnData = closedCallBackEvent.getReturnData();
                // A null return means the picker was closed without choosing, so nothing is
                // generated.
                if (returnData == null) {
                    return;
                }
                IFormView view = this.getView();
                BillModel model = (BillModel) this.getModel();
                // The bill is reloaded from its key before generation so the rules apply to stored
                // data rather than the form's current copy.
                model.load(model.getPKValue());
                DynamicObject obj = model.getDataEntity(true);
                // 入库
                Map<String, Object> result = (Map<String, Object>) returnData;
                Object instockRuleNumber = result.get("rule");
                // 收货
                Object receiptRuleNumber = result.get("rule1");

                Map<String, String> rulesMap = new HashMap<>();
                if (instockRuleNumber != null) {
                    rulesMap.put("instock", String.valueOf(instockRuleNumber));
                }
                if (receiptRuleNumber != null) {
                    rulesMap.put("receipt", String.valueOf(receiptRuleNumber));
                }
                // Return, receiving and property conversion rules are passed on only when the bill
                // has an "xkcloud" joint channel; without it only instock and receipt rules are
                // used.
                boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {obj}, "xkcloud");
                if (xkConfig) {
                    Object instockReturnRuleNumber = result.get("rule11");
                    if (instockReturnRuleNumber != null) {
                        rulesMap.put("instockreturn", String.valueOf(instockReturnRuleNumber));
                    }
                    Object ruleReceive = result.get("rulereceive");
                    if (ruleReceive != null) {
                        rulesMap.put("appurreced", String.valueOf(ruleReceive));
                    }
                    // 物性转换
                    Object rulePropertyConvert = result.get("rulepropertyconvert");
                    if (rulePropertyConvert != null) {
                        rulesMap.put("propertyconvert", String.valueOf(rulePropertyConvert));
                    }
                }
                this.toInvoice(obj, rulesMap);
                view.updateView("cfmstatus");
                break;
            }
            case OP_GENERATE_REIMBURSE:
                // 释放生成对公报销单的互斥锁
                this.releaseGenErMutex();
                break;
            case "claimSelectCallback": {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                IFormView view = this.getView();
                // The selected deduction records are written into the bill, then deductions are
                // redistributed over the lines with the cached deduction bill set.
                PurInvoiceDeductionUtils.deductCallback(closedCallBackEvent, view, dataEntity, "pur_claim");
                Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(this.getPageCache());
                PurInvoiceDeductionCalHelper.calDeduction(this.getModel(), deductBills);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both checks always run, so the user can see two tips at once; any failing check returns
     * false.
     */
    private boolean checkStatus() {
        boolean verifyFlag = true;
        // 待入库单据是否全部已下推应付单,控制重复生成
        boolean isAllPushed = true;
        // Refreshes first so the push flags and sign-off status reflect stored data.
        getView().invokeOperation("refresh");
        DynamicObjectCollection entryCol1 = this.getModel().getEntryEntity("entryentity1");
        for (DynamicObject entry : entryCol1) {
            // Lines with an empty flag or "2" count as not yet pushed: flags "1" and "2" mean not
            // all pushed, while an entry with no lines leaves the bill counted as fully pushed.
            if (StringUtils.isEmpty(entry.getString(ISENTRYPAY)) || NOT_PUSH.equals(entry.getString(ISENTRYPAY))) {
                isAllPushed = false;
            }
        }
        if (isAllPushed) {
            this.getView().showTipNotification(ResManager.loadKDString("单据已生成下游单据。",
                    "PurInvoiceEditPlugin_0", "scm-pur-formplugin", new Object[0]));
            verifyFlag = false;
        }
        // Only sign-off status "B" allows downstream bills.
        if (!"B".equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("签收状态为已签收才能生成下游单据。",
                    "PurInvoiceEditPlugin_1", "scm-pur-formplugin", new Object[0]));
            verifyFlag = false;
        }
        return verifyFlag;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");

        // For the supplier matching JD_SUPPLIER the check bill number is hidden and the requester,
        // receiver and order invoice fields are shown.
        if (null != supplier && StringUtils.equals(String.valueOf(supplier.getPkValue()), JD_SUPPLIER)) {

            getView().setVisible(Boolean.FALSE, new String[] {"checkbillno"});
            getView().setVisible(Boolean.TRUE, new String[] {"reqperson"});
            getView().setVisible(Boolean.TRUE, new String[] {"revname"});
            getView().setVisible(Boolean.TRUE, new String[] {"jdchildorderid"});
            getView().setVisible(Boolean.TRUE, new String[] {"jdinvoicestate"});
            getView().setVisible(Boolean.TRUE, new String[] {"jdinvoiceresult"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        // beforeItemClick has already cancelled this click when the address is empty or not http
        // or https, so only such addresses are opened here.
        switch (clickKey) {
            case "bar_viewinvoice":
                // 更多--查看发票
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                this.getView().openUrl(invAddress);
                break;
        }
    }

    /**
     * Turns actual-tax edit mode on or off: true shows the save button and makes eligible rows
     * editable and coloured, false hides save, shows modify, and leaves every row's tax fields
     * disabled.
     */
    private void setEntryFieldsStatus(boolean status, String color) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity1");
        AbstractGrid grid = this.getView().getControl("entryentity1");
        int index = Integer.MAX_VALUE;
        this.getView().setVisible(status, new String[] {"saveacttax"});
        this.getView().setVisible(!status, new String[] {"modifyacttax"});

        // 调整后税额
        this.getView().setVisible(status, new String[] {"afterdeducttax"});
        Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(this.getPageCache());
        Boolean iscanmodify = false;
        BigDecimal deductsumtaxamount = dataEntity.getBigDecimal("deductsumtaxamount");

        for (int i = 0; i < entryCol.size(); i++) {

            DynamicObject row = entryCol.get(i);

            String entryStatus = row.getString("entrystatus1");
            String isentrypay = row.getString("isentrypay");
            String srcbilltype = row.getString("srcbilltype1");
            // Both tax columns are disabled on every row first, so rows skipped below stay
            // read-only in either mode.
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"actchecktax"});
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"afterdeducttax"});
            // Closed rows ("E"), rows already pushed downstream, and rows whose source bill type
            // is a cached deduction bill never become editable.
            if ("E".equals(entryStatus) || HAS_PUSHED.equals(isentrypay) || deductBills.contains(srcbilltype)) {
                // 关闭的单据不能修改实际税额
                continue;
            }
            iscanmodify = true;
            if (index >= i) {
                index = i;
            }
            if (status) {
                // A nonzero deduction tax total on the bill moves editing to the after-deduction
                // tax column; with zero deductions the actual tax column is edited instead.
                if (deductsumtaxamount.compareTo(BigDecimal.ZERO) != 0) {
                    this.getView().setEnable(Boolean.valueOf(status), i, new String[] {"afterdeducttax"});
                } else {
                    this.getView().setEnable(Boolean.valueOf(status), i, new String[] {"actchecktax"});
                }
                // Each editable row gets its own style list with one cell style, applied to the
                // grid right away.
                List<CellStyle> csList = new ArrayList<CellStyle>(1024);
                if (deductsumtaxamount.compareTo(BigDecimal.ZERO) != 0) {
                    this.setEntryFieldColor(csList, "afterdeducttax", i, color);
                } else {
                    this.setEntryFieldColor(csList, "actchecktax", i, color);
                }
                grid.setCellStyle(csList);
            }
        }
        // When no row is editable, the modify button's visibility follows status instead of its
        // opposite, so outside edit mode it is hidden.
        if (!iscanmodify) {
            this.getView().setVisible(status, new String[] {"modifyacttax"});
        }
        // The "focus" key is stored only when edit mode is on and at least one row can be edited;
        // propertyChanged uses it to reapply the mode after each recalculation.
        if (iscanmodify && status) {
            this.getPageCache().put("focus", "true");
        } else {
            this.getPageCache().remove("focus");
        }
    }

    /**
     * Builds one background style for a single cell, identified by field key and row, and appends
     * it to the caller's list.
     */
    private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color) {
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(i);
        csList.add(cs);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if (OP_GENERATE_REIMBURSE.equals(operateKey)) {
            // Reimbursement is allowed only for goods-type purchases that also pass checkStatus,
            // which refreshes the bill first.
            if (!MalNewOrderUtils.checkIsGoodsBizTypeId(PurInvoiceUtil.getBizTypeId(this.getModel().getDataEntity(true)))) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型为商品类采购才能生成对公报销单。",
                        "PurInvoiceEditPlugin_7", "scm-pur-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!this.checkStatus()) {
                args.setCancel(true);
                return;
            }
        }

        // Goods-type purchases may not go to payables, so these three operations are cancelled for
        // them.
        if ((OP_CQ_SUBMITBID.equals(operateKey) || OP_CONFIRM.equals(operateKey) || GENERATEPAYABLE.equals(operateKey))
                && MalNewOrderUtils.checkIsGoodsBizTypeId(PurInvoiceUtil.getBizTypeId(this.getModel().getDataEntity(true)))) {
            this.getView().showTipNotification(ResManager.loadKDString("业务类型为非商品类采购才能生成应付。",
                    "PurInvoiceEditPlugin_8", "scm-pur-formplugin", new Object[0]));
            args.setCancel(true);
        }

        // 生成应付时设置批量操作的批次大小为1
        if ("generateap".equals(operateKey)) {
            FormOperate formOperate = (FormOperate) args.getSource();
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1));
        }

        // For srcinvtype "1" the state update is cancelled with a tip when the platform value is
        // "6" or "8".
        if ("updateinvoicestate".equals(operateKey) && "1".equals(this.getModel().getValue("srcinvtype"))) {
            if ("6".equals(this.getModel().getValue(PLATFORM))) {
                this.getView().showTipNotification(ResManager.loadKDString("晨光电商平台未返回开票状态，此按钮对晨光不生效。",
                        "PurInvoiceEditPlugin_12", "scm-pur-formplugin", new Object[0]));
                args.setCancel(true);
            } else if ("8".equals(this.getModel().getValue(PLATFORM))) {
                this.getView().showTipNotification(ResManager.loadKDString("鑫方盛电商平台未返回开票状态，此按钮对鑫方盛不生效。",
                        "PurInvoiceEditPlugin_13", "scm-pur-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
        if ("cancelbiz".equals(operateKey)) {
            Object srcinvtype = this.getModel().getValue("srcinvtype");
            // For srcinvtype "1" or "4" the helper checks the business cancel on the line entry
            // and returns a message; any non-empty message cancels the operation.
            if (null != srcinvtype && ("1".equals(srcinvtype.toString()) || "4".equals(srcinvtype.toString()))) {
                StringBuilder msg = PurCheckInvoiceHelper.cancelBizRow(this.getModel(), this.getView(),
                        this.getControl("entryentity1"), "entryentity1", "ecorderno1");
                if (msg.length() > 0) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Edit mode is reset on every successful operation before the switch, so modifyacttax
            // can then turn it back on.
            this.setEntryFieldsStatus(false, "#ffffff");
            switch (operateKey) {
                case "logquery":
                    // 物流查询。电商采购订单详情查询
                    IFormView viewLogquery = this.getView();
                    IDataModel dataModel = this.getModel();
                    FormShowParameter param = null;
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity1");
                    DynamicObject supplier = (DynamicObject) this.getModel().getDataEntity(true).get("supplier");
                    Long supplierId = Long.valueOf(supplier.get("id").toString());
                    String source = GenericEcInvoiceService.getSource(supplierId);
                    DynamicObject jdOrderDyn = null;
                    // 申请明细对应的订单id
                    Set<String> dsChildOrderIds = new HashSet<>();
                    // Builds a set of child order ids: a row with an entryjdorder uses that
                    // order's number, and a row with only an ecorder is mapped to its sub-order id
                    // for the supplier's platform; the set removes duplicates.
                    for (DynamicObject entry : entrys) {
                        jdOrderDyn = entry.getDynamicObject("entryjdorder");
                        String dsChildOrderId = entry.getString("ecorder");
                        if (kd.bos.util.StringUtils.isNotEmpty(dsChildOrderId) && null == jdOrderDyn) {
                            String childOrderId = MalNewOrderUtils.getSubOrderId(source, dsChildOrderId);
                            if (null != childOrderId) {
                                dsChildOrderIds.add(childOrderId);
                            }
                        }
                        if (jdOrderDyn != null) {
                            dsChildOrderIds.add(jdOrderDyn.getString("number"));
                        }
                    }

                    // When child orders were found the logistics form opens for them and the
                    // method returns; otherwise the invoice logistics query opens for this bill.
                    if (dsChildOrderIds.size() > 0) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("pbd_logistics");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("ecChildOrderids", dsChildOrderIds);
                        paramMap.put("LOGISTICS_TYPE", "invoice");
                        paramMap.put("platform", source);
                        showParameter.setCustomParams(paramMap);
                        viewLogquery.showForm(showParameter);
                        return;
                    }

                    Map<String, Object> customFilter = new HashMap<>();
                    customFilter.put("pkidcoll", new Object[] {dataModel.getDataEntity().getPkValue()});

                    customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());

                    param = BillFormUtil.assembleShowDynamicFormParam("pur_invlogquery", customFilter, null,
                            ShowType.MainNewTabPage);

                    this.getView().showForm(param);
                    break;
                case "cq_submitbid":
                    // Status is checked again after the operation, since refresh may have changed
                    // the push flags.
                    if (!this.checkStatus()) {
                        return;
                    }
                    DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                    Map<String, String> extParamMap = CreateAPBillSupportHelper
                            .getAllExtendCQFields(new DynamicObject[] {dynamicObject});
                    String message = "";
                    try {
                        // A KDException from AP creation is shown as its message instead of being
                        // thrown; a message longer than one character triggers the display and a
                        // reload of the bill.
                        message = PurInvoiceHelper.singleToApBill(dynamicObject, extParamMap);
                    } catch (KDException exception) {
                        message = exception.getMessage();
                    }
                    if (message.length() > 1) {
                        this.getView().showMessage(message);
                        BillModel billModel = (BillModel) this.getModel();
                        billModel.load(billModel.getPKValue());
                        this.getView().updateView();
                    }
                    break;
                case OP_CONFIRM:
                case GENERATEPAYABLE:
                    IFormView view = this.getView();

                    if (!this.checkStatus()) {
                        return;
                    }
                    DynamicObject obj = this.getModel().getDataEntity(true);
                    // Rules are looked up for the "otherbill" target; checkRule rejects a map with
                    // no usable kind before toConfirm is called.
                    Map<String, String> rulesMap = PurInvoiceUtil.getBotpRule(new DynamicObject[] {obj}, "otherbill");
                    if (this.checkRule(rulesMap)) {
                        view.showMessage(
                                ResManager.loadKDString("没有查询到可用的转换规则。", "PurInvoiceEditPlugin_3", "scm-pur-formplugin", new Object[0]));
                        return;
                    }
                    this.toConfirm(view, obj, rulesMap);
                    break;

                case OP_GENERATE_REIMBURSE:
                    // 申请互斥，防止重复生成对公报销单
                    this.checkGenErMutex(this.getModel().getDataEntity().getString("id"));
                    List<Long> purInvoiceIds = new ArrayList<Long>();
                    purInvoiceIds.add((Long) this.getModel().getDataEntity().getPkValue());
                    IPurInvoiceService purInvoiceService =
                            (IPurInvoiceService) ServiceFactory.getService(IPurInvoiceService.class);

                    try {
                        ConvertOperationResult convertOperationResult =
                                purInvoiceService.generatePublicReimburseBill(purInvoiceIds);
                        long targetId = 0L;
                        // When several target bills come back, the last id is the one opened.
                        for (Object targetBillId : convertOperationResult.getTargetBillIds()) {
                            targetId = (long) targetBillId;
                        }
                        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(ER_PUBLICREIMBURSEBILL,
                                ShowType.MainNewTabPage, OperationStatus.EDIT, targetId, null,
                                new CloseCallBack(this, OP_GENERATE_REIMBURSE)));
                    } catch (Exception e) {
                        log.warn(ExceptionUtil.getStackTrace(e));
                        // The failure is logged and rethrown as a business error carrying the
                        // original message.
                        throw new KDBizException(e, new ErrorCode("generatePublicReimburseBill", e.getMessage()));
                    } finally {
                        // Released whether or not generation succeeded, and again when the opened
                        // reimbursement bill is closed.
                        this.releaseGenErMutex();
                    }
                    break;
                // 增加扣减单（外层）
                case "adddeduct":
                    DynamicObject bill = this.getModel().getDataEntity(true);
                    IFormView view1 = this.getView();
                    // Opens deduction selection for pur_claim records on behalf of this plugin
                    // class.
                    PurInvoiceDeductionUtils.selectDeductData(this.getClass().getName(), view1, bill, "pur_claim");
                    break;
                case "revokeinvoice":
                    DynamicObject bill0 = this.getModel().getDataEntity(true);
                    String billstatus = bill0.getString("billstatus");
                    // An audited bill is revoked by unaudit and any other bill by unsubmit.
                    if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                        // 撤销开票
                        String srcinvtype = bill0.getString("srcinvtype");
                        String ecinvoicestate = bill0.getString("ecinvoicestate");
                        // For srcinvtype "1" or "4" with ecinvoicestate "4" or "6" the user must
                        // confirm first, and confirmCallBack then runs unaudit.
                        if (null != srcinvtype && ("1".equals(srcinvtype) || "4".equals(srcinvtype))
                                && (ecinvoicestate != null && ("4".equals(ecinvoicestate) || "6".equals(ecinvoicestate)))) {
                            String msg = ResManager.loadKDString("撤销开票将清空发票明细，若未经电商协商同意，将无法重新开票，确定撤销开票吗？",
                                    "PurInvoiceListPlugin_26", "scm-pur-formplugin", new Object[0]);
                            String billnostr = ResManager.loadKDString("单据编号:",
                                    "PurInvoiceListPlugin_27", "scm-pur-formplugin", new Object[0]);
                            getView().showConfirm(msg, billnostr + bill0.getString("billno"),
                                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("revokeinvoice"));
                        } else {
                            // 撤销开票
                            this.getView().invokeOperation("unaudit");
                        }
                    } else {
                        // 撤销提交
                        this.getView().invokeOperation("unsubmit");
                    }
                    break;

                case "modifyacttax":
                    // 修改实际税额
                    this.setEntryFieldsStatus(true, "#FFFACD");
                    break;
                case "saveacttax":
                    // 保存实际税额
                    this.setEntryFieldsStatus(false, "#FFFFFF");
                    break;
                default:
                    break;
            }
        }
        // For srcinvtype "1" the helper also handles other lines with the same e-commerce order
        // number as the deleted ones.
        if ("deleteentry".equals(operateKey)) {
            Object srcinvtype = this.getModel().getValue("srcinvtype");
            if (null != srcinvtype && "1".equals(srcinvtype.toString())) {
                PurCheckInvoiceHelper.deleteSameEcorderids(this.getModel(), this.getView(), this.getPageCache(),
                        this.getControl("entryentity1"), "entryentity1", "ecorderno1");
            }
        }
        // Deleting lines or deductions changes what is distributed, so deductions and the three
        // header sums are recomputed the same way as after a field change.
        if ("deleteentry".equals(operateKey) || "deletedeductentry".equals(operateKey)) {
            Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(this.getPageCache());
            PurInvoiceDeductionCalHelper.calDeduction(this.getModel(), deductBills);

            IDataModel model = this.getModel();
            BigDecimal actchecktaxamount = this.calSum(model, "entryentity1", "actchecktaxamount");
            BigDecimal deducttaxamount = this.calSum(model, "deductentry", "deducttaxamount");
            model.setValue("sumtaxamount", actchecktaxamount.add(deducttaxamount));
            model.setValue("sumamount", this.calSum(model, "entryentity1", "actcheckamount"));
            model.setValue("sumtax", this.calSum(model, "entryentity1", "actchecktax"));
        }
    }

    /**
     * 校验转换规则。
     *
     * @param rulesMap
     * @return
     */
    public boolean checkRule(Map<String, String> rulesMap) {
        return rulesMap.size() == 0 || (StringUtils.isEmpty(rulesMap.get("receipt"))
                && StringUtils.isEmpty(rulesMap.get("instock"))
                && StringUtils.isEmpty(rulesMap.get("instockreturn"))
                && StringUtils.isEmpty(rulesMap.get("appurreced"))
                && StringUtils.isEmpty(rulesMap.get("propertyconvert")));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "revokeinvoice":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 撤销开票
                    this.getView().invokeOperation("unaudit");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String name = entryProp.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (name) {
            case "entryentity":
                for (RowDataEntity rowData : rowDataEntities) {
                    int insertRow = rowData.getRowIndex();
                    //如果发票录入明细已经录入了发票类型为 形式发票的行，则录入的新行也一并带出来发票类型
                    DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
                    // More than one row is needed because the new row itself is already in the
                    // collection.
                    if (entryentitys != null && entryentitys.size()>1) {
                        for (int i = 0; i < entryentitys.size(); i++) {
                            if (insertRow != i) {
                                DynamicObject invoicetype0 =entryentitys.get(i).getDynamicObject("invoicetype");
                                // The first other row whose type is INVOICETYPE30 gives its type
                                // to the new row, so a new row matches the type kind already
                                // entered.
                                if (isOverseasInvoices(invoicetype0)){
                                    this.getModel().setValue("invoicetype", invoicetype0,insertRow);
                                    break;
                                }
                            }
                        }
                    }
                    setInvoiceDefaultValue(dataEntity, insertRow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the receiving company, invoice currency and invoice header of a new detail row from
     * the bill's org, currency and business partner, skipping each one that is null.
     */
    private void setInvoiceDefaultValue(DynamicObject dataEntity, int insertRow){
        //收票公司--货权归属，收票公司默认为 货权归属-组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null){
            String ffirmname = org.getString("ffirmname");
            this.getModel().setValue("reccompany",ffirmname,insertRow);
        }
        //发票币别，币别默认为货权归属-币别
        DynamicObject curr = dataEntity.getDynamicObject("curr");
        if (curr != null){
            this.getModel().setValue("invcurr",curr,insertRow);
        }
        //发票抬头默认为主表业务供应商
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null){
            String bizpartnerName = bizpartner.getString("name");
            this.getModel().setValue("invcompany",bizpartnerName,insertRow);
        }
    }

    /**
     * Parses each kind's rule value as a JSON array; any parse error is collected and shown, and
     * nothing is generated.
     */
    public void toConfirm(IFormView view, DynamicObject obj, Map<String, String> rulesMap) {
        StringBuilder errorMessage = new StringBuilder();
        // The capacity is the entry count divided by the load factor: three kinds give 4.
        Map<String, List<Object>> ruleListMap = new HashMap<>((int) (rulesMap.size() / 0.75));
        for (Map.Entry<String, String> entry : rulesMap.entrySet()) {
            try {
                List<Object> inwareRuleList = JSONArray.fromObject(entry.getValue());
                ruleListMap.put(entry.getKey(), inwareRuleList);
            } catch (Exception e) {
                errorMessage.append(ResManager.loadKDString("数据错误：",
                        "PurInvoiceEditPlugin_6", "scm-pur-formplugin", new Object[0])).append(e.getLocalizedMessage());
            }
        }
        if (errorMessage.length() > 0) {
            view.showMessage(errorMessage.toString());
            return;
        }
        if (ruleListMap.size() > 0) {
            // With exactly one kind among receipt, instock, instockreturn and appurreced, that
            // kind is handled directly; several kinds, or only propertyconvert, go to the picker.
            if (ruleListMap.size() == 1 && (null != (ruleListMap.get("receipt"))
                    || null != (ruleListMap.get("instock")) || null != (ruleListMap.get("instockreturn"))
                    || null != (ruleListMap.get("appurreced")))) {
                // 只有一类转换规则时直接生单
                if (null != (ruleListMap.get("receipt"))) {
                    openBotpList(view, obj, ruleListMap, "receipt");
                } else if (null != (ruleListMap.get("instock"))) {
                    // 入库单
                    openBotpList(view, obj, ruleListMap, "instock");
                } else if (null != (ruleListMap.get("instockreturn"))) {
                    // 入库退货单
                    openBotpList(view, obj, ruleListMap, "instockreturn");
                } else if (null != (ruleListMap.get("appurreced"))) {
                    openBotpList(view, obj, ruleListMap, "appurreced");
                }

            } else {
                openBotpListPage(String.valueOf(obj.getPkValue()), ruleListMap, "otherbill");
            }
        }
    }

    /**
     * Opens the picker when the kind has more than one rule; with a single rule it is used without
     * asking.
     */
    private void openBotpList(IFormView view, DynamicObject obj, Map<String, List<Object>> ruleListMap, String srcKey) {

        List<Object> list = ruleListMap.get(srcKey);
        // 返回多条转换规则时，打开botp单据列表去选择
        if (list != null && list.size() > 1) {
            openBotpListPage(String.valueOf(obj.getPkValue()), ruleListMap, "otherbill");
        } else {
            this.toConfirm(view, obj, srcKey, ruleListMap);
        }
    }

    /**
     * Uses the first rule of the kind: a non-empty "error" is shown and stops generation,
     * otherwise its "number" becomes the only entry of the rule map.
     */
    private void toConfirm(IFormView view, DynamicObject obj, String ruleKey, Map<String, List<Object>> ruleListMap) {
        JSONObject json = JSONObject.fromObject(ruleListMap.get(ruleKey).get(0));
        if (!json.getString("error").isEmpty()) {
            this.getView().showMessage(json.getString("error"));
            return;
        }
        Map<String, String> ruleMap = new HashMap<>();
        ruleMap.put(ruleKey, json.getString("number"));
        // Return and receiving rules lead to generation only when the bill has an "xkcloud" joint
        // channel; without it nothing happens and no message is shown.
        if ("instockreturn".equals(ruleKey) || "appurreced".equals(ruleKey)) {
            // 仅在对接xkcloud时才生成应付
            boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {obj}, "xkcloud");
            if (xkConfig) {
                this.toInvoice(obj, ruleMap);
            }
        } else {
            this.toInvoice(obj, ruleMap);
        }
    }

    /**
     * Passes the rule map to generateap as the serialized "ruleMap" option variable, then
     * refreshes so the form shows the new push state.
     */
    private void toInvoice(DynamicObject obj, Map<String, String> ruleMap) {
        OperateOption operateOption = OperateOption.create();
        String ruleMapStr = SerializationUtils.toJsonString(ruleMap);
        log.info("生成应付前botp规则为：{}", ruleMapStr);
        operateOption.setVariableValue("ruleMap", ruleMapStr);
        this.getView().invokeOperation("generateap", operateOption);
        this.getView().invokeOperation("refresh");
    }

    /**
     * The lock is keyed by bill id, entity "pur_invoice" and the reimburse operation; on success
     * the id is stored under "successMutex" for releaseGenErMutex.
     */
    private void checkGenErMutex(String id) {
        boolean request = MutexUtil.request(id, "pur_invoice", OP_GENERATE_REIMBURSE);
        if (!request) {
            throw new KDBizException(ResManager.loadKDString("单据正在生成对公报销单，请稍后执行。",
                    "PurInvoiceEditPlugin_9", "scm-pur-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("successMutex", id);
        }
    }

    /**
     * Releases only when the page cache holds a locked id; the cached id itself stays in place
     * after release.
     */
    private void releaseGenErMutex() {
        String successMutex = this.getPageCache().get("successMutex");
        if (StringUtils.isNotEmpty(successMutex)) {
            MutexUtil.release(successMutex, "pur_invoice", OP_GENERATE_REIMBURSE);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "bar_viewinvoice":
                // 更多--查看发票
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                if (invAddress == null || invAddress.isEmpty()
                        || !(invAddress.startsWith("https://") || invAddress.startsWith("http://"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。",
                            "PurInvoiceEditPlugin_5", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases the reimbursement lock when the page goes away.
     */
    public void pageRelease(EventObject e) {
        this.releaseGenErMutex();
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {

        DynamicObject dataEntity = this.getModel().getDataEntity();

        EntryGrid grid = (EntryGrid) hyperLinkEvent.getSource();
        String gridKey = grid.getKey();
        String property = hyperLinkEvent.getFieldName();

        // In the line grid only the deductamount link is handled; it opens a modal with that row's
        // deduction results, material and bill currency.
        if (gridKey.equals("entryentity1")) {
            int rowIndex = hyperLinkEvent.getRowIndex();
            if ("deductamount".equals(property)) {
                EntryData entryData = grid.getEntryData();
                DynamicObject dy = entryData.getDataEntitys()[rowIndex];
                Map<String, Object> customParams = new HashMap<>(8);
                DynamicObject material = dy.getDynamicObject("material1");
                if (material != null) {
                    customParams.put("material", material.getPkValue());
                }
                DynamicObject curr = dataEntity.getDynamicObject("curr");
                if (curr != null) {
                    customParams.put("curr", curr.getPkValue());
                }
                customParams.put("afterdeductdiscounttype", dy.getString("afterdeductdiscounttype"));
                customParams.put("deductamount", dy.getBigDecimal("deductamount"));
                customParams.put("afterdeductdctrate", dy.getBigDecimal("afterdeductdctrate"));
                customParams.put("afterdeductdctamount", dy.getBigDecimal("afterdeductdctamount"));
                customParams.put("afterdeducttax", dy.getBigDecimal("afterdeducttax"));
                customParams.put("afterdeductamount", dy.getBigDecimal("afterdeductamount"));
                customParams.put("afterdeducttaxamount", dy.getBigDecimal("afterdeducttaxamount"));

                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_invoice_deduct", customParams,
                        null, ShowType.Modal));
            }
        } else if (gridKey.equals("deductentry")) {

            // In the deduction grid the clicked cell value is taken as a pur_claim bill number.
            String val = (String) grid.getModel().getValue(property);
            showBillForm(val, "pur_claim");
        }
    }

    /**
     * Opens a bill by number in view mode: ids matching billno are collected without duplicates
     * and the first is shown, or a not-found message appears; a null value or empty entity key
     * does nothing.
     */
    public void showBillForm(Object val, String entityKey) {
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        List<Long> billPks = new ArrayList<>();
        // The data set is closed by try-with-resources after it is read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey, "id",
                new QFilter[] { new QFilter("billno", "=", val) }, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long pk = row.getLong("id");
                if (pk != null && !billPks.contains(pk)) {
                    billPks.add(pk);
                }
            }
        }
        if (!billPks.isEmpty()) {
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                    OperationStatus.VIEW, billPks.get(0).longValue(), null, null));
        } else {
            this.getView().showMessage(
                    MessageFormat.format(ResManager.loadKDString("单据{0}不存在。",
                            "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]), val));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        Object srcinvtype = this.getModel().getValue("srcinvtype");
        if (null != srcinvtype && "1".equals(srcinvtype.toString())) {
            PurCheckInvoiceHelper.deleteRow(this.getModel(), this.getView(), this.getPageCache(),
                    this.getControl("entryentity1"), "entryentity1", "ecorderno1");
        }
    }

}
