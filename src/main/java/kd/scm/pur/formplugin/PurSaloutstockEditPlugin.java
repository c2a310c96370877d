/*
 * Handles the shipment bill edit page: grid edits, bulk pastes, batch fills, F7 lookups, toolbar
 * clicks and operation results. A quantity edit, typed through propertyChanged or pasted through
 * entryGridAfterSetRowData, updates the row's base-unit quantity and reruns the quantity
 * calculation and totals. Production and expiry date edits go through ShelfLifeDateUtil, and the
 * date is cleared whenever it returns a message. setRowEnable and adjustLotAndSerialNumberView
 * work out which date, lot and serial number controls stay usable, and are rerun after binding,
 * property changes and several operations. The over-shipment confirmation stores the edited row
 * index in the page cache under "rowIndex", so confirmCallBack can restore that row's initial
 * quantity, which getInitQty reads from a JSON map in the page cache.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryGridSetRowDataConfig;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SerialNumberHelper;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.common.util.PurBillUtil;
import kd.scm.pur.formplugin.batchreceive.ShelfLifeDateUtil;

/**
 * @描述: 发货单编辑插件
 */
public class PurSaloutstockEditPlugin extends PurCoreBillEditPlugin implements BeforeF7SelectListener,
        EntryGridSetRowDataListener {

    /**
     * AUDITOR and AUDITDATE are the field keys redrawn in afterDoOperation once submit, audit or
     * save has reloaded the bill.
     */
    private static final String AUDITOR = "auditor";
    private static final String AUDITDATE = "auditdate";
    /**
     * Callback id of the over-shipment confirmation; confirmCallBack restores the row quantity
     * only when this box closes with Cancel.
     */
    private static final String CHECKQTY_ACTION = "checkqty_action";
    /**
     * Callback id of the draft-status confirmation raised by signout; in confirmCallBack, Yes
     * submits and closes on success, any other answer closes the page.
     */
    private static final String CHECKSTATUS = "checkstatus";
    //控制数量合计
    private ICalModel calModel = new CalModelFactory().createCal();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the contacter and the person lookups route to beforeF7Select; getControl can return
        // null, so each listener is attached only when its control is found.
        BasedataEdit contacter = this.getControl("contacter");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this);
        }
        //人员注册F7监听事件
        BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }
        //给工具栏添加单击事件
        this.addItemClickListeners("advcontoolbarap");

    }

    @Override
    public void initialize() {
        super.initialize();
        // Only with the enableSetRowDataByNumber parameter on does the grid forward bulk row-data
        // sets to entryGridAfterSetRowData. forcePropertyChange is switched off and updateView on,
        // so that handler does the per-cell qty, date and sub-quantity work itself.
        if (ParamConfigUtil.getCacheBooleanParamConfig("enableSetRowDataByNumber")) {
            EntryGrid control = this.getControl("materialentry");
            EntryGridSetRowDataConfig entryGridSetRowDataConfig = control.getSetRowDataConfig();
            // An existing config is reused with just its two flags changed; a fresh one is made
            // only when the grid has none.
            if(entryGridSetRowDataConfig==null){
                entryGridSetRowDataConfig = new EntryGridSetRowDataConfig();
            }
            entryGridSetRowDataConfig.setForcePropertyChange(false);
            entryGridSetRowDataConfig.setUpdateView(true);
            control.setSetRowDataConfig(entryGridSetRowDataConfig);
            control.addSetRowDataListener(this);
        }
    }

    @Override
    public void entryGridAfterSetRowData(EntryGridSetRowDataEvent e) {
        IDataModel model = this.getModel();
        // values maps each property name to (rowIndex, newValue) tuples for all rows set in one
        // go.
        Map<String, List<Tuple<Integer, Object>>> values = e.getValues();
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");

        Map<Object, DynamicObject> materialInvCache = null;
        // Material inventory info is loaded once for every entry row, but only when a date column
        // is among the set values and the org is filled. Otherwise the cache stays null and is
        // handed to the WithCache helpers as null.
        boolean hasProdOrDueDate = values.containsKey("proddate") || values.containsKey("duedate");

        if (hasProdOrDueDate && org != null) {
            DynamicObjectCollection entries = model.getEntryEntity("materialentry");
            materialInvCache = ShelfLifeDateUtil.batchLoadMaterialInvInfo(new ArrayList<>(entries), org);
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        StringBuilder errorMsgBuilder = new StringBuilder();
        for (Map.Entry<String, List<Tuple<Integer, Object>>> entry : values.entrySet()) {
            String propertyName = entry.getKey();
            List<Tuple<Integer, Object>> value = entry.getValue();
            for (Tuple<Integer, Object> changeData : value) {
                Integer rowIndex = changeData.item1;
                Object newValue = changeData.item2;
                // The current model value serves as the old date given to the shelf-life helpers.
                Object oldValue = model.getValue(propertyName, rowIndex);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                DynamicObject material = entryRowEntity.getDynamicObject("material");
                // The row's production date is read before dispatching; the duedate branch passes
                // it as the date the expiry is checked against.
                Date producedate = entryRowEntity.getDate("proddate");


                if ("qty".equals(propertyName)) {
                    //发货数量改变，改变基本单位数量
                    PurBillUtil.updateEntryBasicQtyByLineIndex(entryRowEntity);
                    iCalDynamic.proChanged(dataEntity, "materialentry", propertyName, rowIndex);
                } else if ("proddate".equals(propertyName)) {
                    //生产日期改变
                    if(newValue instanceof String){
                        newValue = DateUtil.string2date(newValue.toString(),"yyyy-MM-dd");
                        entryRowEntity.set("proddate",newValue);
                    }
                    String msg = ShelfLifeDateUtil.changeProduceDateWithCache(entryRowEntity, (Date) oldValue, (Date) newValue, material, materialInvCache, rowIndex);
                    // A non-empty message is collected and the date cleared, so one notification
                    // after the loop lists every failing row instead of one popup per cell.
                    if (StringUtils.isNotEmpty(msg)) {
                        errorMsgBuilder.append(msg).append("\n");
                        entryRowEntity.set("proddate", null);
                    }
                } else if ("duedate".equals(propertyName)) {
                    if(newValue instanceof String){
                        newValue = DateUtil.string2date(newValue.toString(),"yyyy-MM-dd");
                        entryRowEntity.set("duedate",newValue);
                    }
                    String msg = ShelfLifeDateUtil.changeExpiryDateWithCache(entryRowEntity, (Date) oldValue, (Date) newValue, producedate, material, materialInvCache, rowIndex);
                    if (StringUtils.isNotEmpty(msg)) {
                        errorMsgBuilder.append(msg).append("\n");
                        entryRowEntity.set("duedate", null);
                    }
                } else if ("curconsumesubqty".equals(propertyName)) {
                    //本次成套发货数量发生变化，更新同步后单位换算后数量
                    PurBillUtil.updateEntryBasicQtyByLineIndex(propertyName, "curconsumesubbaseqty",
                            this.getModel().getEntryRowEntity("subentryentity", rowIndex.intValue()));
                }
            }
            // Totals are recomputed once per property column, after all its rows have been
            // processed.
            iCalDynamic.calSum(dataEntity, "materialentry");
        }
        // trim drops the trailing newline added after the last message.
        if (errorMsgBuilder.length() > 0) {
            this.getView().showErrorNotification(errorMsgBuilder.toString().trim());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (proName) {
            case "contacter":
                // The contact lookup filters on bizpartner: first the bill's own bizpartner id,
                // otherwise the supplier's bizpartner_id. Zero counts as missing, e.g. no
                // bizpartner and a supplier with bizpartner_id 0 leads to the tip and a cancelled
                // lookup.
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                // isPurchaser is passed as a custom parameter to the opened lookup form.
                formShowParameter.setCustomParam("isPurchaser", "true");

                Long bizpartnerId = null;
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }
                if (bizpartnerId != null && !Objects.equals(bizpartnerId, 0L)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。", "PurClaimEdit_0", "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "person":
                // The person lookup lists only entries whose createorg equals the bill org; with
                // no org no filter is added.
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        Object pkId = bsp.getPkId();
        // A new bill has no pk, so the default form is kept.
        if (pkId == null) {
            return;
        }
        Long pkIdLong = 0L;
        // The pk arrives either as a String, which is parsed, or as a Long, which is cast.
        if (pkId instanceof String) {
            pkIdLong = Long.parseLong((String) pkId);
        } else {
            pkIdLong = (Long) pkId;
        }
        QFilter qf = new QFilter("id", "=", pkIdLong);
        DynamicObject queryOne = QueryServiceHelper.queryOne("scp_saloutstock", "id,tarbilltype", new QFilter[]{qf});
        // queryOne gives null when no scp_saloutstock record matches, leaving tarbilltype null and
        // the form unchanged.
        String tarbilltype = queryOne == null ? null : queryOne.getString("tarbilltype");
        // A record whose tarbilltype is "2" opens in the pur_accept_apply form instead of this
        // one.
        if ("2".equals(tarbilltype)) {
            bsp.setFormId("pur_accept_apply");
            e.getFormShowParameter().setFormId("pur_accept_apply");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        adjustLotAndSerialNumberView();

        // With EAS config present, date enabling is not recomputed here and the controls keep
        // their current state.
        if (!ApiConfigUtil.hasEASScmConfig()) {
            // 设置生产日期/到期日期是否可录入
            setRowEnable();
        }

        // 是否显示送货单号
        this.getView().setVisible(checkDSNoVisible(), "dsbillno");

        //消耗时点是订单行，隐藏子件配比工具栏按钮
        String consumeMoment = PurSalOutStockHelper.getConsumeMoment();
        // A consume moment of "order" hides the sub-material ratio toolbar button.
        if ("order".equals(consumeMoment)) {
            this.getView().setVisible(false, "advconap_submat");
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // sumqty is rebuilt from the qty of the rows left after the delete; e.g. rows of 5, 3 and
        // 2 with the 3 deleted give 7.
        IDataModel model = getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("materialentry");
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO ;
        for(DynamicObject entry : entrys){
            qty = entry.getBigDecimal("qty");
            sumQty = sumQty.add(qty);
        }
        model.setValue("sumqty",sumQty);
    }

    /**
     * Batch fill of production or expiry dates is limited to rows whose material has shelf-life
     * management enabled for the bill's organization. Rows without a material, or all rows while
     * the organization is empty, are skipped. Other fields keep the existing predicate.
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");

        DynamicObjectCollection materialEntries = this.getView().getModel().getEntryEntity("materialentry");
        // Material ids are taken from the row materials' pk values, skipping rows without a
        // material.
        Set<Long> materialSet = new HashSet(materialEntries.size());

        for (DynamicObject entry : materialEntries) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                materialSet.add(Long.parseLong(material.getPkValue().toString()));
            }
        }
        // Inventory info is keyed by material id; with no org the map is empty, so every proddate
        // or duedate fill is rejected below.
        Map<Object, DynamicObject> materialInvInfos = org == null ? new HashMap<>() : MaterialUtil.getMaterialInventoryinfo(materialSet, (Long)org.getPkValue(), "materialid,id,enablelot,enableshelflifemgr");

        // The new check is ANDed onto the superclass predicate, so a cell is filled only when both
        // allow it.
        e.setPredicate(e.getPredicate().and((rowItem) -> {
            int row = rowItem.getRow();
            IDataEntityProperty selProp = rowItem.getSelProp();

            switch (selProp.getName()) {
                case "proddate":
                case "duedate":
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", row);
                    DynamicObject material = entryRowEntity.getDynamicObject("material");
                    if (material == null) {
                        return false; // 如果没有物料，则不修改日期
                    }
                    // The Long pk must match the key type of the map returned by MaterialUtil for
                    // the lookup to hit.
                    Long materialId = (Long) material.getPkValue();
                    DynamicObject materialInvInfo = materialInvInfos.get(materialId);
                    if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
                        // 如果物料启用保质期，则允许修改日期
                        return true;
                    }
                    return false;
                default:
                    return true;
            }
        }));
    }

    /**
     * Only the first entry row's dsbillno is checked. An empty entry or a null dsbillno throws a
     * RuntimeException, which is logged through SRMStoreExceptionTraceHelper and yields false, so
     * the column is hidden.
     */
    private Boolean checkDSNoVisible() {
        try {
            String dsbillno = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("materialentry").get(0).getString("dsbillno");
            return !dsbillno.trim().isEmpty();
        } catch (RuntimeException exception) {
            SRMStoreExceptionTraceHelper.saveWarnData(exception);
            return false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Each change in the set is handled with its own row index; org is read per change from
        // the bill header.
        for (ChangeData changeData : e.getChangeSet()) {
            IDataModel dataModel = getModel();
            int rowIndex = changeData.getRowIndex();
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            DynamicObject org = dataModel.getDataEntity().getDynamicObject("org");

            switch (property.getName()) {
                case "qty":
                    //发货数量改变，修改基本单位数量
                    PurBillUtil.updateEntryBasicQtyByLineIndex(this.getModel().getEntryRowEntity("materialentry", rowIndex));

                    //累计发货数量将大于源订单数量时提示确认
                    if (PurBillUtil.compareQtyAndSumQty(this.getModel().getDataEntity(true), rowIndex)) {
                        // The row index goes into the page cache because the confirmation answer
                        // arrives later in confirmCallBack, which needs to know which row to
                        // restore.
                        this.getPageCache().put("rowIndex",String.valueOf(rowIndex));
                        // The confirm does not block, so the calculation below runs with the new
                        // qty at once; a later Cancel restores and recalculates the row.
                        this.getView().showConfirm(ResManager.loadKDString("累计发货数量将大于源订单数量，请确认是否超发？", "PurSaloutstockEditPlugin_1", "scm-pur-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHECKQTY_ACTION));
                    }

                    //发货数量变化，重新计算并汇总
                    calModel.proChanged(dataModel, "materialentry", "qty", "pur_saloutstock", rowIndex);
                    // calModel.proChanged recalculates the row from qty under form id
                    // pur_saloutstock, and calSum then refreshes the entry totals.
                    calModel.calSum(this.getModel(), "materialentry");
                    break;
                    case "proddate":
                        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                        DynamicObject material = entryRowEntity.getDynamicObject("material");
                        // changeProduceDate works on the model at this row; duedate is redrawn for
                        // the row, and a returned message is shown and proddate cleared.
                        String msg = ShelfLifeDateUtil.changeProduceDate(getModel(),(Date) oldValue,(Date) newValue,material,org,rowIndex,"");
                        this.getView().updateView("duedate", rowIndex);
                        if (StringUtils.isNotEmpty(msg)) {
                            this.getView().showErrorNotification(msg);
                            this.getModel().setValue("proddate", null, rowIndex);
                        }
                        break;
                    case "duedate":
                        DynamicObject entryRowEntity1 = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                        DynamicObject material1 = entryRowEntity1.getDynamicObject("material");
                        Date producedate = entryRowEntity1.getDate("proddate");
                        // Mirror of the proddate case: the expiry check also gets the row's
                        // production date, proddate is redrawn, and a message clears duedate.
                        String msg1 = ShelfLifeDateUtil.changeExpiryDate(getModel(),(Date) oldValue,(Date) newValue, producedate,material1,org,rowIndex,"");
                        this.getView().updateView("proddate", rowIndex);
                        if (StringUtils.isNotEmpty(msg1)) {
                            this.getView().showErrorNotification(msg1);
                            this.getModel().setValue("duedate", null, rowIndex);
                        }
                        break;
                        case "curconsumesubqty":
                            //本次成套发货数量发生变化，更新同步后单位换算后数量
                            PurBillUtil.updateEntryBasicQtyByLineIndex(property.getName(), "curconsumesubbaseqty",
                                    this.getModel().getEntryRowEntity("subentryentity", rowIndex));
                            break;
                    default:
            }
        }
        // After all changes, date enabling is recomputed when no EAS config exists, and the lot
        // and serial controls are always recomputed.
        if (!ApiConfigUtil.hasEASScmConfig()) {
            // 设置生产日期/到期日期是否可录入
            setRowEnable();
        }
        adjustLotAndSerialNumberView();
    }

    /**
     * Only hides or disables controls, never shows or enables them.
     */
    private void adjustLotAndSerialNumberView() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObject businesstype = dynamicObject.getDynamicObject("businesstype");
        DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
        // The lot parameter is read by this parameter id and key; together with businesstype and
        // the CQ config it decides whether lot controls stay.
        Boolean enablelotSysParam = ParamUtil.getBooleanParam("eae607fb000143ac", "enablelot");
        boolean enableSerialNumber = PurSysParamUtils.enableSerialNumber();
        // 隐藏或显示序列号按钮
        if (!enableSerialNumber || !ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, "snnumber");
        }

        // 隐藏或显示批号
        if (!enablelotSysParam || businesstype == null || !ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, "lot1");
            this.getView().setVisible(Boolean.FALSE, "scmcgenlotnum");
            return;
        }

        // A row's lot1 is disabled when it has no materialinventory or enablelot is false.
        // scmcgenlotnum is disabled unless at least one row allows lots; e.g. two rows with one
        // lot-enabled leave the button usable and disable lot1 only on the other row.
        boolean anyEnableLot = Boolean.FALSE;
        for (int i = 0; i < materialentry.size(); i++) {
            DynamicObject entry = materialentry.get(i);
            DynamicObject materialinventory = entry.getDynamicObject("materialinventory");
            if (materialinventory == null) {
                this.getView().setEnable(Boolean.FALSE, i, "lot1");
                continue;
            }

            boolean enablelot = materialinventory.getBoolean("enablelot");
            if (enablelot) {
                anyEnableLot = true;
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "lot1");
            }
        }

        if (!anyEnableLot) {
            this.getView().setEnable(Boolean.FALSE, "scmcgenlotnum");
        }

    }

    /**
     * The first pass disables proddate and duedate on every row and gathers material ids. The
     * second pass re-enables them per the shelf-life flag, so rows without a material or inventory
     * info stay disabled. E.g. materials A (shelf life on), B (off) and an empty row leave only
     * the first row editable.
     */
    private void setRowEnable() {
        IFormView view = this.getView();
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection col = data.getDynamicObjectCollection("materialentry");
        Set<Long> materialSet = new HashSet(col.size());
        DynamicObject material = null;
        int rowIndex = 0;

        for (DynamicObject entry : col) {
            view.setEnable(Boolean.valueOf(false), rowIndex, "proddate");
            view.setEnable(Boolean.valueOf(false), rowIndex, "duedate");
            material = entry.getDynamicObject("material");
            if (material != null) {
                materialSet.add(Long.parseLong(material.getPkValue().toString()));
            }

            ++rowIndex;
        }

        long orgid = 0L;
        if (data.getDynamicObject("org") != null) {
            orgid = Long.parseLong(data.getDynamicObject("org").getPkValue().toString());
        }

        // With no materials or no org, the lookup is skipped and every row's dates stay disabled.
        if (materialSet.size() != 0 && orgid != 0L) {
            Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid, "materialid,id,enablelot,enableshelflifemgr");
            DynamicObject materialInvInfo = null;
            rowIndex = 0;

            for (DynamicObject entry : col) {
                material = entry.getDynamicObject("material");
                if (material != null) {
                    // The map is looked up by the material's raw pk value.
                    materialInvInfo = materialMap.get(material.getPkValue());
                    if (materialInvInfo != null) {
                        boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
                        view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, "proddate");
                        view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, "duedate");
                    }
                }

                ++rowIndex;
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        // Signing out a bill in draft status "A" cancels the operation and asks instead; the
        // answer is handled under CHECKSTATUS in confirmCallBack.
        if ("signout".equals(operate.getOperateKey())) {
            Object billstatus = this.getModel().getValue("billstatus");
            if ("A".equals(billstatus)) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("发货单处于草稿状态，确认发货后才生效，是否确认发货？",
                        "PurSaloutstockEditPlugin_2", "scm-pur-formplugin"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CHECKSTATUS));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // After a successful unaudit or save, date enabling is recomputed unless EAS config
            // exists.
            if (("unaudit".equals(operateKey) || "save".equals(operateKey)) && !ApiConfigUtil.hasEASScmConfig()) {
                setRowEnable();
            }
            boolean submit = "submit".equals(operateKey);
            // After submit, audit or save, the bill is reloaded by pk so the status, audit and
            // entry fields are redrawn from stored data, then lot and serial controls are
            // re-evaluated.
            if (submit || "audit".equals(operateKey) || "save".equals(operateKey)) {
                BillModel model = (BillModel) getModel();
                model.load(model.getPKValue());
                this.getView().updateView("billstatus");
                this.getView().updateView("logstatus");
                this.getView().updateView("materialentry.rowlogstatus");
                this.getView().updateView("delidate");
                this.getView().updateView(AUDITOR);
                this.getView().updateView(AUDITDATE);
                this.getView().updateView("materialentry");

                adjustLotAndSerialNumberView();
            }
            // Generating lot numbers changes row lot data, so both control-state passes run again.
            if ("scmcgenlotnum".equals(operateKey)) {
                this.adjustLotAndSerialNumberView();
                if (!ApiConfigUtil.hasEASScmConfig()) {
                    this.setRowEnable();
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Revoke unaudits an audited bill and unsubmits it in any other status.
            case "bar_revoke":
                String billstatus = getModel().getDataEntity(true).getString("billstatus");
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    this.getView().invokeOperation("unaudit");
                } else {
                    this.getView().invokeOperation("unsubmit");
                }
                break;
            case "entersnnumber":
            case "checksnnumber":
            case "importsnnumber":
                // Entering, checking and importing serial numbers are all delegated to
                // SerialNumberHelper.
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //确认框回调标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Cancel, the row comes from the cached index, or else the entry's current row. Its
        // initial quantity is looked up by entry id followed by poentryid; e.g. id 101 and
        // poentryid "55" give key "10155". After the reset, the row and totals are recalculated
        // and the row is redrawn.
        if (callBackId.equals(CHECKQTY_ACTION)&&messageBoxClosedEvent.getResult().equals(MessageBoxResult.Cancel)) {
            Object index = getPageCache().get("rowIndex");
            int rowIndex=0;
            if (null == index) {
                rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
            } else {
                rowIndex = Integer.parseInt(index.toString());
            }
            DynamicObject entryObj = this.getModel().getEntryRowEntity("materialentry", rowIndex);
            Long id = entryObj.getLong("id");
            String poentryId = entryObj.getString("poentryid");
            BigDecimal qty = this.getInitQty(String.valueOf(id)+poentryId);

            PurBillUtil.resetQty(getModel().getDataEntity(true), qty, rowIndex);
            calModel.proChanged(this.getModel(), "materialentry", "qty", "pur_saloutstock", rowIndex);
            calModel.calSum(this.getModel(), "materialentry");
            this.getView().updateView("materialentry", rowIndex);
        } else if (CHECKSTATUS.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The page closes only when the submit succeeds; otherwise it stays open with the
                // operation result.
                OperationResult result = this.getView().invokeOperation("submit");
                if(result.isSuccess()){
                    this.getView().close();
                }
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * Reads the page-cache entry keyed by page id plus bill pk as a JSON object of quantity
     * strings. It returns null when the entry is absent or empty, the map is empty, the key is
     * missing, or the value is empty; e.g. {"10155":"12.5"} with key "10155" gives 12.5.
     */
    private BigDecimal getInitQty(String key){
        BigDecimal ret = null;
        String pageId = this.getView().getPageId();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        String strMap = this.getView().getPageCache().get(pageId + pkValue);
        if(!StringUtils.isEmpty(strMap)){
            Map<String, Object> map = JSON.parseObject(strMap);

            if (CollectionUtils.isEmpty(map)||!map.containsKey(key)) {
                return ret;
            }
            String qtyStr = (String)map.get(key);

            if (!StringUtils.isEmpty(qtyStr)) {
                ret = new BigDecimal(qtyStr);
            }
        }

        return ret;
    }
}
