/*
 * Runs a manual purchase reconciliation page: when the page opens, it splits the requested range
 * into billing-date periods and queries summary and detail rows for each one through
 * PurCheckServiceImpl. It writes the summaries into the summary entry and keeps the details in the
 * page cache, grouped by group key, through HandCheckUtil. Clicking summary rows copies the cached
 * details into the detail entry and totals them by organization on the left. Generating check
 * bills validates the selected details, builds pur_check bills per summary group, locks their
 * suppliers, saves, and rebuilds the page. Freeze and unfreeze set checkfreeze on source bill
 * entries, and export writes the detail rows to Excel.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMapping;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurCheckServiceImpl;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.LowTimer;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.common.util.check.Icheck;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.pur.formplugin.ext.PurHandCheckSupportImpl;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 手工对账.
 *
 */
@SdkDeprecated
public class PurHandCheckPlugin extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Logger used mainly for the timing lines written while the page data is built.
     */
    private static final Log log = LogFactory.getLog(PurHandCheckPlugin.class, "eae607fb000143ac");

    // 左侧组织汇总
    private static final String ORG_ENTRY_KEY = "orgentry";

    // 对账汇总
    private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";

    // 采购对账明细
    private static final String PUR_ENTRY_KEY = "materialentryentity3";

    // 采购明细字段后缀
    private static final String PUR_ENTRY_SUFFIX = "3";

    /**
     * Summary rows carry this key and detail rows carry it as groupkey3; it links a summary row to
     * its cached details and decides which details go into which check bill.
     */
    private static final String GROUPKEY = "groupkey";

    /**
     * Custom show parameter; when it parses as true, getCheckPeriod splits the query into monthly
     * ranges instead of using startdate and enddate.
     */
    private static final String BYCHECKDATE = "bycheckdate";

    /**
     * 自定义缓存，提交锁使用.
     */
    private IAppCache cache = AppCache.get("scm_handchecklock");

    // 对账周期
    private static final int PERIOD = 27;

    /**
     * Wires the toolbar, the two tip labels and the three grids to this plugin, so item clicks,
     * row clicks and hyperlink clicks all come back to the handlers below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 监听工具栏按钮事件
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("lbl_closereimburtips", "lbl_showreimburtips");

        IFormView view = getView();

        // 超链接点击事件
        EntryGrid purDetailGrid = view.getControl(PUR_ENTRY_KEY);
        // Hyperlinks in the detail grid open the bill behind the clicked number in hyperLinkClick.
        purDetailGrid.addHyperClickListener(this);

        EntryGrid headGrid = this.getView().getControl(CHECKSUM_ENTRY_KEY);
        // A row click on the summary grid reloads the detail entry and the left organization
        // totals in entryRowClick.
        headGrid.addRowClickListener(this);
        // A summary hyperlink is only acted on for the deducttaxamount column, which opens the
        // claim detail form.
        headGrid.addHyperClickListener(this);

        // Each time the summary grid binds data, the organization and detail entries are cleared
        // so that details from an older summary never stay on screen next to a rebuilt one.
        headGrid.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                EntryGridBindDataListener.super.entryGridBindData(e);
                EntryGrid grid = (EntryGrid) e.getSource();
                IDataModel model = grid.getModel();
                // Resetting the flag means the next organization row click starts a new filter
                // instead of toggling an old one off.
                getPageCache().put(IS_SELECTED, "false");
                model.deleteEntryData(ORG_ENTRY_KEY);
                model.deleteEntryData(PUR_ENTRY_KEY);
                // Summary fields have no suffix, so the status column is checkstatus here, while
                // the detail entry uses checkstatus3.
                setStatusColumnFontColor(CHECKSUM_ENTRY_KEY, "");

            }
        });

        // Organization row clicks filter the detail entry by receiving organization; see the org
        // branch of entryRowClick.
        EntryGrid orgGrid = this.getView().getControl(ORG_ENTRY_KEY);

        // 注册单据Grid增加行点击事件监听
        orgGrid.addRowClickListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // An empty key returns before the switch and before super.itemClick, so the base class
        // never sees such a click.
        String clickKey = evt.getItemKey();
        if (clickKey.length() == 0) {
            return;
        }
        // Recheck only asks for confirmation here; confirmCallBack matches the "recheck" callback
        // id, opens the check center with the same parameters and closes this page when the answer
        // is Yes.
        switch (clickKey) {
            // 工具栏——重新对账
            case "recheck":
                // 询问用户是否重新对账。
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("重新对账会关闭当前页面，是否重新对账？", "PurHandCheckPlugin_0", "scm-pur-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("recheck"));
                break;
            // 点击生成对账单按钮
            case "tocheck":
                this.createCheckBill();
                break;
            // 数据对比
            case "comparedata":
                // The compare form opens in a new main tab with a close callback named
                // "comfirmaction"; no closed-callback handler for it appears in this class.
                FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("pbd_comparedata", null,
                        new CloseCallBack(this, "comfirmaction"), ShowType.MainNewTabPage);
                this.getView().showForm(param);
                break;
            // 导出报表
            case "export":
                this.export();
                break;
            // 刷新
            case "barrefresh":
                // 重新生成汇总数据
                this.initData(false);
                this.getView().updateView();
                break;
            default:
                break;
        }
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs after the operation; beforeDoOperation has already cancelled freeze or unfreeze
        // when checkfreeze found nothing to change.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "freeze":
                // 冻结
                this.freeze(e, true);
                // The page is rebuilt after writing because the cached detail maps still hold the
                // old checkfreeze3 values.
                this.initData(false);
                this.getView().updateView();
                break;
            case "unfreeze":
                // 解冻
                this.freeze(e, false);
                this.initData(false);
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Pre-check for freeze and unfreeze: it cancels when no summary row is selected, then builds
     * the same bill maps that freeze will use. An empty map means every selected detail is already
     * in the target state, is a claim bill, or has a blank bill id. For example, freezing when all
     * selected details already have checkfreeze3 true leaves the map empty and cancels with the
     * "must be not frozen" message. Unfreezing cancels with the "must be frozen" message.
     */
    private void checkfreeze(BeforeDoOperationEventArgs e, Boolean freeze) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 汇总数据所在分录
        EntryGrid grid = view.getControl(CHECKSUM_ENTRY_KEY);
        int[] selectIndex = grid.getSelectRows();
        if (selectIndex.length == 0) {
            view.showTipNotification(
                ResManager.loadKDString("请选择要执行操作的数据。", "PurHandCheckPlugin_33", "scm-pur-formplugin"));
            e.setCancel(true);
            return;
        }
        // 索赔单类型，不能操作
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // 选中的明细数据
        List<DynamicObject> purObjs = DynamicFormUtil.getSelectedData(view, model, PUR_ENTRY_KEY);
        Map<String, List<Long>> srcbillIdMap = new HashMap<>(8);
        Map<String, List<Long>> srcentryIdMap = new HashMap<>(8);
        this.buildSrcBillEntryMap(freeze, deductBill, purObjs, srcbillIdMap, srcentryIdMap);
        // The messages are picked by direction: freeze needs rows that are not frozen, unfreeze
        // needs rows that are frozen, and both need a source type that is not a claim bill.
        if (srcbillIdMap.size() == 0) {
            String message = ResManager.loadKDString("“源单类型”不为索赔单，“对账冻结”为否才能操作。", "PurHandCheckPlugin_34",
                "scm-pur-formplugin");
            if (!freeze) {
                message = ResManager.loadKDString("“源单类型”不为索赔单，“对账冻结”为是才能操作。", "PurHandCheckPlugin_35",
                    "scm-pur-formplugin");
            }
            e.setCancel(true);
            view.showTipNotification(message);
            return;
        }
    }

    /**
     * Writes the flag to the source bills: the map key is the source bill type and is used as the
     * entity name to load. Each bill whose id is in the list is loaded, restricted to the selected
     * entry ids, and checkfreeze is set on the matching material entries before the bills are
     * saved together through SRMStoreDataTraceHelper.
     */
    private void freeze(AfterDoOperationEventArgs e, Boolean freeze) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 索赔单类型，不能操作
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // 选中的明细数据
        List<DynamicObject> purObjs = DynamicFormUtil.getSelectedData(view, model, PUR_ENTRY_KEY);
        Map<String, List<Long>> srcbillIdMap = new HashMap<>(8);
        Map<String, List<Long>> srcentryIdMap = new HashMap<>(8);
        this.buildSrcBillEntryMap(freeze, deductBill, purObjs, srcbillIdMap, srcentryIdMap);
        for (Map.Entry<String, List<Long>> srcEntry : srcbillIdMap.entrySet()) {
            String key = srcEntry.getKey();
            List<Long> billIds = srcEntry.getValue();
            QFilter qf = new QFilter("id", "in", billIds);
            List<Long> entryIds = srcentryIdMap.get(key);
            // The entry list from the same bill type restricts both the query and the later
            // contains check, so entries of a loaded bill that were not selected keep their flag.
            qf.and("materialentry.id", "in", entryIds);
            DynamicObject[] loads = BusinessDataServiceHelper.load(key, "id,materialentry.id,materialentry.checkfreeze",
                new QFilter[] {qf});
            for (DynamicObject load : loads) {
                DynamicObjectCollection materialentrys = load.getDynamicObjectCollection("materialentry");
                for (DynamicObject materialentry : materialentrys) {
                    long entryId = materialentry.getLong("id");
                    if (entryIds.contains(entryId)) {
                        materialentry.set("checkfreeze", freeze);
                    }
                }
            }
            // Nothing is saved for a type whose filter matched no bills.
            if (loads != null && loads.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(loads);
            }

        }

    }

    /**
     * Fills two maps keyed by srcbilltype3: source bill ids and source entry ids of the selected
     * details that need the change. Rows already in the target state and claim bill types are
     * skipped. For example, two pur_instock rows of bill 10 with entries 101 and 102 give
     * {pur_instock:[10,10]} and {pur_instock:[101,102]}; duplicates stay in the bill list, which
     * the "in" filter absorbs.
     */
    private void buildSrcBillEntryMap(Boolean freeze, Set<String> deductBill, List<DynamicObject> purObjs,
        Map<String, List<Long>> srcbillIdMap, Map<String, List<Long>> srcentryIdMap) {
        for (DynamicObject purDetail : purObjs) {
            // 对账冻结
            Boolean checkfreeze = purDetail.getBoolean("checkfreeze3");
            if (checkfreeze.booleanValue() == freeze.booleanValue()) {
                // 如果和参数相等，不处理
                continue;
            }
            // 源单类型为索赔单的不处理
            String srcBillType = purDetail.getString("srcbilltype3");
            if (deductBill.contains(srcBillType)) {
                continue;
            }
            String srcbillid = purDetail.getString("billid3");
            String srcentryid = purDetail.getString("entryid3");
            // 源单
            List<Long> billidlist = srcbillIdMap.get(srcBillType);
            if (billidlist == null) {
                billidlist = new ArrayList<>(8);
            }
            // A type is put into a map only once it has a non-blank id, so a type whose rows all
            // lack ids never appears and cannot trigger a load.
            if (StringUtils.isNotBlank(srcbillid)) {
                billidlist.add(Long.parseLong(srcbillid));
                srcbillIdMap.put(srcBillType, billidlist);
            }
            // 源单行
            List<Long> entryIdlist = srcentryIdMap.get(srcBillType);
            if (entryIdlist == null) {
                entryIdlist = new ArrayList<>(8);
            }
            if (StringUtils.isNotBlank(srcentryid)) {
                entryIdlist.add(Long.parseLong(srcentryid));
                srcentryIdMap.put(srcBillType, entryIdlist);
            }
        }

    }

    /**
     * 导出对账明细
     */
    protected void export() {
        // The check counts the detail entry's rows, not selected rows; every detail row on screen
        // is exported.
        int rowCount = this.getModel().getEntryRowCount(PUR_ENTRY_KEY);
        // 如果数据为零 不导出
        if (rowCount <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择需要导出的数据。", "PurHandCheckPlugin_1", "scm-pur-formplugin"));
            return;
        }
        IFormView view = this.getView();
        List<DynamicObject> selectedRows = this.getSelectObject(CHECKSUM_ENTRY_KEY);
        // Supplier and currency names are keyed by group key because detail rows carry only
        // groupkey3, and getRowDataByIndex looks the names up from it.
        Map<String, String> supplierMap = new HashMap<>(selectedRows.size());
        Map<String, String> currMap = new HashMap<>(selectedRows.size());
        for (DynamicObject selectRow : selectedRows) {
            String groupKey = selectRow.getString(GROUPKEY);
            DynamicObject supplier = selectRow.getDynamicObject("supplier");
            DynamicObject curr = selectRow.getDynamicObject("curr");
            // A summary row missing either value adds no key, so its detail rows get null for both
            // lookups.
            if (null == supplier || null == curr) {
                continue;
            }
            supplierMap.put(groupKey, supplier.getString("name"));
            currMap.put(groupKey, curr.getString("name"));
        }
        try {
            // The steps run in order because setExcelHeader and setExcelBody both read the column
            // list that setColumn stores on the entity.
            ExcelDataEntity excelDataEntity = new ExcelDataEntity();
            excelDataEntity.createSheet();
            excelDataEntity
                .setFileName(ResManager.loadKDString("对账明细.xlsx", "PurHandCheckPlugin_2", "scm-pur-formplugin"));
            this.setColumn(excelDataEntity);
            this.setExcelHeader(excelDataEntity);
            this.setExcelBody(excelDataEntity, supplierMap, currMap);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            this.getView().showMessage(
                ResManager.loadKDString("导出失败。", "PurHandCheckPlugin_3", "scm-pur-formplugin"));
            // Only IOException is caught; the user sees a generic failure and the cause goes to
            // the log.
            log.warn(e);
        }
    }

    /**
     * 设置导出的字段
     * 
     * @param excelDataEntity
     */
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        // 获取元数据中明细分录的所有字段
        List<String> columnList = MetaDataUtil.getColumnKey("pur_handcheck", PUR_ENTRY_KEY);
        // Supplier and currency are appended after the metadata columns of the detail entry, so
        // they are always the last two columns; their values come from the summary maps, not from
        // the entry.
        columnList.add("supplier");
        columnList.add("curr");
        excelDataEntity.setColumnKeyList(columnList);
    }

    protected void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
        // Titles are built from the same key list, so the header order matches the body order.
        List<String> columnTitle = this.getColumnTitle(excelDataEntity.getColumnKeyList());
        excelDataEntity.setExcelHeader(columnTitle);
    }

    /**
     * Uses the display name of a property the data entity type can find. Otherwise it falls back
     * to fixed labels for supplier, currency and the four columns derived from material3 and
     * goods3. A key that matches none of these adds no title.
     */
    private List<String> getColumnTitle(List<String> columnList) {
        List<String> columnTitleList = new ArrayList<>();
        IDataModel model = this.getModel();
        for (String column : columnList) {
            DynamicProperty pro = (DynamicProperty)model.getDataEntityType().findProperty(column);
            if (pro != null) {
                columnTitleList.add(pro.getDisplayName().toString());
            } else if ("supplier".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("供应商", "PurHandCheckPlugin_4", "scm-pur-formplugin"));
            } else if ("curr".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("币别", "PurHandCheckPlugin_5", "scm-pur-formplugin"));
            } else if ("materialname3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("物料名称", "PurHandCheckPlugin_6", "scm-pur-formplugin"));
            } else if ("materialmodel3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("规格型号", "PurHandCheckPlugin_7", "scm-pur-formplugin"));
            } else if ("basedatapropfield3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("商品名称", "PurHandCheckPlugin_8", "scm-pur-formplugin"));
            } else if ("basedatapropfield1121".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("商品规格型号", "PurHandCheckPlugin_9", "scm-pur-formplugin"));
            }

        }
        return columnTitleList;
    }

    private void setExcelBody(ExcelDataEntity excelDataEntity, Map<String, String> supplierMap,
        Map<String, String> currMap) throws IOException {
        // Excel row 0 holds the header, so entry row i goes to sheet 0 row i + 1; three detail
        // rows become Excel rows 1 to 3.
        int rowCount = this.getModel().getEntryRowCount(PUR_ENTRY_KEY);
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < rowCount; i++) {
            List<String> rowData = this.getRowDataByIndex(columnKeyList, i, supplierMap, currMap);
            // 获得行的值 设置表体之前 先设置行
            excelDataEntity.createRow(0, i + 1);
            excelDataEntity.setRowValue(0, rowData, i + 1);
        }

    }

    /**
     * Turns one detail row into strings in column order. Supplier and currency come from the
     * group-key maps, checkstatus3 becomes the enum name, and six columns read number, name or
     * model from material3 or goods3. All other columns go through the generic conversion in the
     * default branch.
     */
    private List<String> getRowDataByIndex(List<String> columnKeyList, int i, Map<String, String> supplierMap,
        Map<String, String> currMap) {
        List<String> rowData = new ArrayList<>();
        DynamicObject dyObj = this.getModel().getEntryRowEntity(PUR_ENTRY_KEY, i);
        for (String column : columnKeyList) {
            switch (column) {
                case "supplier":
                    String supplier = supplierMap.get(dyObj.getString("groupkey3"));
                    rowData.add(supplier);
                    break;
                case "curr":
                    String curr = currMap.get(dyObj.getString("groupkey3"));
                    rowData.add(curr);
                    break;
                case "checkstatus3":
                    // fromVal is called on the NODIFFERENCE constant only to reach the lookup; it
                    // maps the stored status value to its constant, whose display name is
                    // exported.
                    String checkStatus = CheckStatusEnum.NODIFFERENCE.fromVal(dyObj.getString("checkstatus3")).getName();
                    rowData.add(checkStatus);
                    break;
                case "material3":
                    Object material = dyObj.get("material3");
                    if (null != material && material instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material).getString("number"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "materialname3":
                    Object material3 = dyObj.get("material3");
                    if (null != material3 && material3 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material3).getString("name"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "materialmodel3":
                    Object material2 = dyObj.get("material3");
                    if (null != material2 && material2 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material2).getString("modelnum"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "goods3":
                    Object goods3 = dyObj.get("goods3");
                    if (null != goods3 && goods3 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)goods3).getString("number"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "basedatapropfield3":
                    Object goods = dyObj.get("goods3");
                    if (null != goods && goods instanceof DynamicObject) {
                        rowData.add(((DynamicObject)goods).getString("name"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "basedatapropfield1121":
                    Object good = dyObj.get("goods3");
                    if (null != good && good instanceof DynamicObject) {
                        rowData.add(((DynamicObject)good).getString("model"));
                    } else {
                        rowData.add("");
                    }
                    break;
                default:
                    // Generic conversion: null gives an empty string, a DynamicObject gives its
                    // name, a zero BigDecimal gives an empty string, a Date is formatted as
                    // yyyy-MM-dd, a Boolean gives the localized yes or no, and anything else is
                    // written as is.
                    Object columnVal = dyObj.get(column);
                    Object val = "";
                    if (columnVal == null) {
                        val = "";
                    } else if (null != columnVal && columnVal instanceof DynamicObject) {
                        DynamicObject dy = (DynamicObject)columnVal;
                        IDataEntityType dataEntityType = dy.getDataEntityType();
                        // 不是基础资料
                        if (!(dataEntityType instanceof BasedataEntityType)) {
                            val = ((DynamicObject)columnVal).get("name");
                        }
                        // 基础资料
                        if (dataEntityType instanceof BasedataEntityType) {
                            BasedataEntityType dataEntityTypeBd = (BasedataEntityType)dataEntityType;
                            String nameProperty = dataEntityTypeBd.getNameProperty();
                            // 如果基础资料有名称这个属性，那么直接给这个属性赋值
                            if (StringUtils.isNotBlank(nameProperty)) {
                                val = ((DynamicObject)columnVal).getString(nameProperty);
                            }
                            // 如果基础资料没有名称属性，直接取 name 属性
                            else {
                                val = ((DynamicObject)columnVal).get("name");
                            }
                        }

                    } else if (columnVal instanceof BigDecimal) {
                        // 如果值为0，则设置为空，不然excel上数值导出为0
                        if (((BigDecimal)columnVal).compareTo(BigDecimal.ZERO) == 0) {
                            val = "";
                        } else {
                            val = columnVal;
                        }
                    } else if (columnVal instanceof Date) {
                        val = DateUtil.date2str((Date)columnVal, "yyyy-MM-dd");
                    } else if (columnVal instanceof Boolean) {
                        val = (boolean)columnVal
                            ? ResManager.loadKDString("是", "PurHandCheckPlugin_10", "scm-pur-formplugin")
                            : ResManager.loadKDString("否", "PurHandCheckPlugin_11", "scm-pur-formplugin");
                    } else {
                        val = columnVal;
                    }

                    rowData.add(String.valueOf(val));
            }

        }
        return rowData;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An empty operation key returns at once, and this method does not call super.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        switch (key) {
            case "wechat":
                // The chat is started before the operation itself runs.
                this.weChat();
                break;
            case "freeze":
                // Freeze and unfreeze are validated here and may be cancelled, so afterDoOperation
                // only writes when the check passed.
                this.checkfreeze(args, true);
                break;
            case "unfreeze":
                this.checkfreeze(args, false);
                break;
            default:
                break;
        }
    }

    /**
     * 企信
     */
    protected void weChat() {
        // Uses the supplier of the focused summary row. The helper's result map reports success as
        // the String "true" under "succed"; only then is a chat opened with the openId from
        // "data", and any other result shows the helper's message.
        IEntryOperate entryOperate = this.getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex(CHECKSUM_ENTRY_KEY);
        DynamicObject supplier = (DynamicObject)entryOperate.getEntryRowEntity(CHECKSUM_ENTRY_KEY, currentIndex)
            .get("supplier");
        Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
        if ("true".equals(resultMap.get("succed"))) {
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            yzj.setView(this.getView());
            Map<String, Object> mData = new HashMap<>();
            mData.put("openId", resultMap.get("data"));
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");
            yzj.yzjInterface("createAndChat", mData);
        } else {
            this.getView().showMessage(resultMap.get("message").toString());
        }
    }

    /**
     * 对账中心
     */
    public void openCheckCenter() {
        // Passes this page's own custom parameters on, so the check center reopens with the same
        // filters.
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formParameter.getCustomParams();
        FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("pur_checkcenter", customParams,
            new CloseCallBack(this, "comfirmaction"), ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Builds the summary data first and then fills the tip texts, which start collapsed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 生成汇总数据
        this.initData(false);
        this.initReminder();
    }

    /**
     * Fills five tip fields. License mode types 2 and 4 choose the alternative wording of item 2
     * and the alternative knowledge link; all other modes use the default texts. The tips are
     * hidden at the end and only the "show" label is visible.
     */
    private void initReminder() {
        IDataModel model = this.getModel();

        String reminder = ResManager.loadKDString("温馨提示：", "PurHandCheckPlugin_25", "scm-pur-formplugin");
        String reminder1 = ResManager.loadKDString(
            "1.对账数据来源包括：标准采购入库单、费用/服务采购验收单、产品委外采购入库单、工序委外结算单、VMI消耗产生的采购入库虚单、电商/自建商城收货单以及索赔单。", "PurHandCheckPlugin_26",
            "scm-pur-formplugin");

        String reminder2, reminder3, reminder4;
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;

        if (isxk) {
            reminder4 = ResManager.loadKDString(
                "详见社区知识：https://community-a.example/knowledge/detail?lang=zh-CN；", "PurHandCheckPlugin_38",
                "scm-pur-formplugin");

            reminder2 = ResManager.loadKDString("2.若入库单在ERP系统中已生成财务应付单，则对账中心不显示这些单据；", "PurHandCheckPlugin_40",
                "scm-pur-formplugin");
        } else {
            reminder4 = ResManager.loadKDString(
                "详见社区知识：https://community-b.example/knowledge/detail?lang=zh-CN；", "PurHandCheckPlugin_39",
                "scm-pur-formplugin");

            reminder2 = ResManager.loadKDString("2.若入库单在ERP系统中已生成应付单或红蓝单核销，则对账中心不显示这些单据；", "PurHandCheckPlugin_27",
                "scm-pur-formplugin");
        }

        reminder3 = ResManager.loadKDString("3.最终生成对账单的金额由所选对账数据进行合计。如果包含索赔单，价税合计不得小于0。", "PurHandCheckPlugin_28",
            "scm-pur-formplugin");

        model.setValue("text_tips_title", reminder);
        model.setValue("text_tips", reminder1);
        model.setValue("text_tips1", reminder2);
        model.setValue("text_tips2", reminder3);
        model.setValue("text_tips3", reminder4);
        // Hiding the texts together with the "close" label and showing the "show" label keeps
        // exactly one of the two labels visible; click swaps the same two sets.
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"text_tips", "text_tips1", "text_tips2", "text_tips3", "lbl_closereimburtips"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"lbl_showreimburtips"});
    }

    @Override
    public void click(EventObject evt) {
        // The two labels are exact opposites: show makes the four texts and the close label
        // visible, and close hides them again.
        Control control = (Control)evt.getSource();
        String clickKey = control.getKey();
        switch (clickKey) {
            case "lbl_showreimburtips":
                this.getView().setVisible(Boolean.TRUE,
                    new String[] {"text_tips", "text_tips1", "text_tips2", "text_tips3", "lbl_closereimburtips"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"lbl_showreimburtips"});
                break;
            case "lbl_closereimburtips":
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"text_tips", "text_tips1", "text_tips2", "text_tips3", "lbl_closereimburtips"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"lbl_showreimburtips"});
                break;
            default:
                break;
        }
        super.click(evt);
    }

    /**
     * 生成对账汇总数据
     *
     * @param isAutoRefresh
     */
    private void initData(Boolean isAutoRefresh) {

        // For each period from getCheckPeriod, builds the query parameters, asks a new
        // PurCheckServiceImpl for summary and detail rows, and appends them to two lists, skipping
        // periods with no summary rows. The sale detail list is passed on empty. buildCheckSumData
        // then fills the page. isAutoRefresh only controls whether an empty result shows an error.
        List<DynamicObject> sumList = new ArrayList<DynamicObject>();
        List<DynamicObject> purDetailList = new ArrayList<DynamicObject>();
        List<DynamicObject> saleDetailList = new ArrayList<DynamicObject>();

        Map<String, Map<String, Object>> periodMap = this.getCheckPeriod();

        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(2);

        String jointchanneldata = this.getJointChannelId();

        IPageCache pageCache = this.getPageCache();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 设置匹配参数
        Object showMatched = this.getView().getFormShowParameter().getCustomParams().get("showmatched");
        if (showMatched != null) {
            pageCache.put("showmatched", String.valueOf(showMatched));
        } else {
            pageCache.put("showmatched", String.valueOf(false));
        }
        // 获得扩展插件
        List<IPurHandCheckSupport> handCheckPlugin = this.getExtendPlugin();
        // 获得扩展插件字段
        Set<String> entryFields = this.getAllExtendFields(handCheckPlugin);
        // 按实体获得扩展插件字段
        Map<String, Set<String>> entryFieldsMap = this.getExtendFieldsMap(handCheckPlugin);
        Map<String, Set<String>> extendGroups = this.getExtendCheckGroupFields(handCheckPlugin);
        Set<String> removeGroups = this.removeCheckGroupFields(handCheckPlugin);
        LowTimer timer = new LowTimer();
        for (Map.Entry<String, Map<String, Object>> period : periodMap.entrySet()) {
            // The map is reused, so clearing it keeps one period's billdate and conditions out of
            // the next; the custom filter map is copied in again each time.
            params.clear();
            // 查询条件，先加上自定义查询条件
            Object filterObject = customParams.get("filtermap");
            if (filterObject instanceof Map) {
                Map<String, Map<String, Object>> checkparams = (Map<String, Map<String, Object>>)filterObject;
                params.putAll(checkparams);
            }
            // billdate is put after the custom filters, so it replaces any billdate condition they
            // held; a period such as {"<=": end, ">=": start} becomes the date range of the query.
            params.put("billdate", period.getValue());
            PurCheckServiceImpl checkService =
                new PurCheckServiceImpl(entryFields, entryFieldsMap, extendGroups, removeGroups, true);
            Map<String, Object> purMap = checkService.getData(params, customParams, jointchanneldata);
            if (CollectionUtils.isEmpty(purMap)) {
                continue;
            }
            DynamicObjectCollection purCheckSum = (DynamicObjectCollection)purMap.get("sum");
            if (null == purCheckSum || purCheckSum.size() <= 0) {
                continue;
            }
            sumList.addAll(purCheckSum);
            DynamicObjectCollection purDetail = (DynamicObjectCollection)purMap.get("detail");
            // Details are collected only for periods that produced summary rows.
            purDetailList.addAll(purDetail);
        }
        log.info("initData查询对账数据时长：" + timer.msValue());
        this.buildCheckSumData(sumList, purDetailList, saleDetailList, CHECKSUM_ENTRY_KEY, isAutoRefresh);
    }

    /**
     * 获取对接渠道
     * 
     * @return
     */
    private String getJointChannelId() {
        // A channel passed by the caller wins; otherwise the default joint channel id is used. The
        // value is always returned as a string.
        Object jointchanneldata = this.getView().getFormShowParameter().getCustomParams().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        return String.valueOf(jointchanneldata);
    }

    /**
     * 获取对账周期
     *
     * @return
     */
    private Map<String, Map<String, Object>> getCheckPeriod() {
        // Returns period ranges keyed "0", "1" and so on, each a map from operator to date. In
        // by-check-date mode it walks back one month at a time from the default cut-off date until
        // it reaches the earliest stocked-in bill. Otherwise it returns one range built from the
        // enddate and startdate parameters.
        long startTime = System.currentTimeMillis();

        // 对账截止日默认为27号
        int period = PERIOD;

        Map<String, Map<String, Object>> periodMap = new HashMap<String, Map<String, Object>>();

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object byCheckDate = params.get(BYCHECKDATE);
        // 按对账日期时根据月份区间分段查询
        if (null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {

            Date earlyDate = this.getEarlyDate();
            // The cut-off day is PERIOD (27); the range end starts at the date DateUtil derives
            // from it for the previous natural month.
            Date nowDate = DateUtil.getPreviousNatureMonthDate(period);
            // With no stocked-in bill the map stays empty, initData queries nothing and the page
            // reports that no data was found.
            if (null != earlyDate) {
                int index = 0;
                // Worked example with the end on the 27th of month M and the earliest bill on the
                // 10th of M-2: ranges are made for M, M-1 and M-2, then the end moves to the 27th
                // of M-3, which is not after the earliest date, and the loop stops with three
                // periods.
                while (nowDate.compareTo(earlyDate) > 0) {
                    Map<String, Object> datetoMap = new HashMap<String, Object>(2);
                    datetoMap.put("<=", nowDate);
                    datetoMap.put(">=", DateUtil.getDefaultPreviousMonthDate(nowDate));
                    nowDate = DateUtil.addMonth(nowDate, -1);
                    periodMap.put(String.valueOf(index), datetoMap);
                    index++;
                }
            }
        } else {
            // Both dates are parsed with the full date-time pattern; a missing one is simply left
            // out, and with neither set the single range map is empty.
            Object dateto = params.get("enddate");
            String pattern = "yyyy-MM-dd HH:mm:ss";
            Map<String, Object> datetoMap = new HashMap<String, Object>(2);
            if (null != dateto) {
                datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
            }
            Object datefrom = params.get("startdate");
            if (null != datefrom) {
                datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
            }
            periodMap.put("0", datetoMap);
        }

        long endTime = System.currentTimeMillis();

        // periodMap is a HashMap, so initData visits periods in hash order, not in index order.
        log.info("getPeriod 执行时长：" + (endTime - startTime));
        return periodMap;
    }

    /**
     * 查询最早的入库单
     *
     * @return
     */
    private Date getEarlyDate() {
        // Reads the stocked-in bills that pass the same conditions as the reconciliation query,
        // ordered by billdate, and takes the first row as the earliest date. It shows a message
        // and returns null when none match.
        String selectFields = "id,billno,billdate";
        String orderBys = "billdate";

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection("pur_instock", selectFields,
            this.buildCondition(params, "pur_instock"), orderBys, 1);
        Date earlyDate = null;
        if (null != cols && cols.size() > 0) {
            DynamicObject earlyObj = cols.get(0);
            earlyDate = (Date)earlyObj.get("billdate");
        } else {
            // 未取到入库单数据。
            this.getView().showMessage(ResManager.loadKDString("未取到入库单数据。", "PurHandCheckPlugin_12", "scm-pur-formplugin"));
        }
        return earlyDate;
    }

    /**
     * Starts from the conditions built from the custom parameters and then copies params over
     * them, so a field in params replaces the custom condition for the same field.
     */
    private Map<String, Map<String, Object>> buildCondition(Map<String, Map<String, Object>> params,
        Map<String, Object> customParams, String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>();
        // 查询条件，先加上自定义查询条件
        filterMap = this.buildCondition(customParams, entityKey);

        filterMap.putAll(params);

        return filterMap;
    }

    /**
     * 构造查询条件
     *
     * @param params
     * @param entityKey
     * @return
     */
    private Map<String, Map<String, Object>> buildCondition(Map<String, Object> params, String entityKey) {
        // Builds a map from field path to {operator: value}. Each field holds one condition, so a
        // later put for the same field replaces an earlier one: extension conditions, added last,
        // override everything before them. Settlement organization and supplier field paths are
        // set only for pur_instock and pur_saloutstock.
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>();

        // 结算组织、供应商字段标识
        String settleorgKey = null;
        String supplierKey = null;

        // 入库、退货、收货类单据
        if (entityKey.equals("pur_return") || entityKey.equals("pur_instock") || entityKey.equals("scp_instock")
            || entityKey.equals("scp_return") || entityKey.equals("pur_receipt") || entityKey.equals("scp_receipt")) {
            // 增加明细“参考发票自动核算”为否
            Map<String, Object> isCheckInvoiceMap = new HashMap<String, Object>(1);
            isCheckInvoiceMap.put("=", false);
            filterMap.put("materialentry.ischeckorinvoice", isCheckInvoiceMap);
        }
        // 过滤核销单据
        if ("pur_instock".equals(entityKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<String, Object>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put("writeoffflag", isNotWriteOffMap);
            settleorgKey = "materialentry.entrysettleorg";
            supplierKey = "materialentry.settlesup";
        } else if ("pur_saloutstock".equals(entityKey)) {
            settleorgKey = "materialentry.entrysettleorg";
            supplierKey = "supplier";
            Map<String, Object> entryCheckStatusMap = new HashMap<String, Object>(1);
            entryCheckStatusMap.put("!=", "B");
            filterMap.put("materialentry.checkstatus", entryCheckStatusMap);
        }
        // 只取已对账数量不大于0的明细
        Map<String, Object> qtyMap = new HashMap<String, Object>(1);
        qtyMap.put("<=", BigDecimal.ZERO);
        filterMap.put("materialentry.sumcheckqty", qtyMap);

        // 供应商范围
        String supplierscope = (String)params.get("supplier");
        if (null != supplierscope && !supplierscope.isEmpty()) {
            Map<String, Object> supplierMap = new HashMap<String, Object>(1);
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet()).toArray());
            filterMap.put(supplierKey, supplierMap);
        }
        // 结算组织
        String settleorgscope = (String)params.get("settleorg");

        if (null != settleorgscope && !settleorgscope.isEmpty()) {
            Map<String, Object> settleOrgScopeMap = new HashMap<String, Object>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet()).toArray());
            filterMap.put(settleorgKey, settleOrgScopeMap);
        } else {
            // 结算组织权限过滤。
            List<Long> permissionOrgs = OrgUtil.getHasSettlePermissionOrgs(entityKey);
            Map<String, Object> orgsMap = new HashMap<String, Object>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put(settleorgKey, orgsMap);
        }

        // 物料分组
        String materielGroup = (String)params.get("materialgroup");
        if (null != materielGroup && !materielGroup.isEmpty()) {
            Map<String, Object> materialMap = new HashMap<>(1);
            materialMap.put("in", MaterialUtil.getMaterialByGroup(Arrays.stream(materielGroup.split(","))
                .map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray()));
            filterMap.put("materialentry.material", materialMap);
        }

        // 库存组织
        String rcvOrgscope = (String)params.get("rcvorg");
        if (null != rcvOrgscope && !rcvOrgscope.isEmpty()) {
            Map<String, Object> rcvOrgScopeMap = new HashMap<String, Object>(1);
            rcvOrgScopeMap.put("in", Arrays.stream(rcvOrgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet()).toArray());
            filterMap.put("org", rcvOrgScopeMap);

        } else {
            // 库存组织权限过滤。
            List<Long> permissionOrgs = OrgUtil.getUserHasPermissionOrgs(entityKey);
            Map<String, Object> orgsMap = new HashMap<String, Object>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put("org", orgsMap);
        }

        // 添加对账实现的自定义过滤条件
        filterMap.putAll(getCheck(false).wrapCustomFilterMap(params, entityKey));

        // 业务类型为VMI的单据，只取VMI结算的
        Map<String, Object> vmiMap = new HashMap<String, Object>(1);

        Set<Long> biztypeSet = new HashSet<>(2);
        biztypeSet.add(InitDataConstant.BUSINESSTYPE_REVMI_ID);
        biztypeSet.add(InitDataConstant.BUSINESSTYPE_VMI_ID);

        // VMI bills are kept only when vmisettle is "1": the combined filter reads businesstype
        // not in the VMI set, or (businesstype in the set and vmisettle = "1"). It is carried as a
        // ready QFilter under the "qfilter" operator key.
        QFilter qfilter = new QFilter("businesstype", "not in", biztypeSet);
        QFilter vmisettleFilter = new QFilter("businesstype", "in", biztypeSet).and(new QFilter("vmisettle", "=", "1"));
        qfilter.or(vmisettleFilter);
        vmiMap.put("qfilter", qfilter);
        filterMap.put("vmisettle", vmiMap);

        // 单据状态
        Map<String, Object> statusMap = new HashMap<String, Object>(1);
        // Only audited bills take part in the reconciliation.
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        filterMap.put("billstatus", statusMap);

        // 添加扩展字段查询过滤的map
        List<IPurHandCheckSupport> handCheckPlugins = this.getExtendPlugin();
        if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
            handCheckPlugins.forEach(t -> {
                Map<String, Map<String, Object>> tempParams = t.getFilterMap(params, entityKey);
                if (tempParams != null && !tempParams.isEmpty()) {
                    filterMap.putAll(tempParams);
                }
            });
        }
        return filterMap;
    }

    /**
     * 构造汇总表
     *
     * @param sumList
     * @param purDetailList
     * @param entryKey
     * @param isAutoRefresh
     */
    private void buildCheckSumData(List<DynamicObject> sumList, List<DynamicObject> purDetailList,
        List<DynamicObject> saleDetailList, String entryKey, Boolean isAutoRefresh) {

        // Rebuilds the page from the query result in a fixed order: header cut-off text, summary
        // rows, cached details (matched or unmatched), difference status, virtual-bill data,
        // header totals, status colours, and finally the grid state, which selects the first
        // summary row.
        LowTimer timer = new LowTimer();
        // 构造对账截止日期
        this.buildHeadEndDate();
        IFormView view = this.getView();
        // 生成对账汇总信息
        if (sumList == null || sumList.size() == 0) {
            // 先清空数据
            this.clearData();
            view.updateView();
            if (!isAutoRefresh) {
                // 对不起，暂无相关数据。
                view.showErrorNotification(
                    ResManager.loadKDString("对不起，暂无相关数据。", "PurHandCheckPlugin_13", "scm-pur-formplugin"));
            }
            return;
        }
        // 核对最大行
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");
        if (sumList.size() > maxCheckRow) {
            this.getView()
                .showTipNotification(MessageFormat.format(
                    ResManager.loadKDString("对账汇总数据超过{0}行，请缩小过滤范围重新对账。", "PurHandCheckPlugin_30",
                        "scm-pur-formplugin"),
                    maxCheckRow));
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 清空分录数据
        model.deleteEntryData(ORG_ENTRY_KEY);
        model.deleteEntryData(entryKey);

        List<String> properties =
            DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        // Field names come from the first summary row only, and a property is written just when
        // that row has it, which assumes all summary rows share one shape.
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(sumList.get(0));

        int i = 0;
        // 设置对账汇总表
        TableValueSetter ts = new TableValueSetter();
        for (DynamicObject sumCol : sumList) {
            for (String key : properties) {
                // 只有dto中存在才进行赋值
                if (null != keyMap.get(key)) {
                    ts.set(key, sumCol.get(key), i);
                }
            }
            // 处理时间段
            Object checkPeriod = null;
            if (sumCol != null) {
                checkPeriod = sumCol.get("checkperiod");
            }
            // checkperiod holds the end before the start, split on ":": "end:start" gives dateto =
            // end and datefrom = start, while a value with no colon gives only dateto and a null
            // datefrom.
            if (null != checkPeriod) {
                Object[] checkDates = CommonUtil.str2objs(checkPeriod.toString(), ":");
                Object dateFrom = null;
                Object dateTo = null;
                if (checkDates.length > 1) {
                    dateFrom = checkDates[1];
                    dateTo = checkDates[0];
                } else {
                    dateTo = checkDates[0];
                }
                ts.set("datefrom",
                    DateUtil.string2date(null == dateFrom ? null : dateFrom.toString(), "yyyy-MM-dd"), i);
                ts.set("dateto",
                    DateUtil.string2date(null == dateTo ? null : dateTo.toString(), "yyyy-MM-dd"), i);
            }
            i++;
        }
        // The batch insert runs between beginInit and endInit, so the rows are loaded as
        // initialization instead of field-by-field edits.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
        log.info("构造汇总数据时长：" + timer.msValue());
        timer.reset();

        // 区分是否进行关联匹配对账
        boolean isMatch = this.isMatch();
        // In matching mode, relation data is read for the entry ids of all details. Otherwise
        // every cached detail gets status "1", the value isValidRow treats as no difference.
        if (isMatch) {
            // Relation data is looked up by the "entryid" value of every queried detail, before
            // any grouping.
            List<String> entryIdList = DynamicObjectUtil
                .getProVal2List(purDetailList.toArray(new DynamicObject[0]), "entryid");
            // 关联匹配对账
            DynamicObjectCollection relationDatas = CheckRelationUtil.getRelationData(entryIdList);
            log.info("构造关联匹配数据时长：" + timer.msValue());
            timer.reset();
            this.buildMatchData(purDetailList, relationDatas, PUR_ENTRY_SUFFIX);
            log.info("构造匹配数据时长1：" + timer.msValue());
            timer.reset();
        } else {
            // 不匹配对账
            this.buildUnMatchData(purDetailList, PUR_ENTRY_SUFFIX);
            log.info("构造匹配数据时长2：" + timer.msValue());
            timer.reset();
        }
        IPageCache pageCache = this.getPageCache();
        // 获取所有明细缓存
        List<Map<String, Object>> allDetails = HandCheckUtil.getAllDetailCache(pageCache);
        // 填充匹配数据
        HandCheckUtil.fillMatchData(model, allDetails, PUR_ENTRY_SUFFIX, true);
        log.info("构造匹配数据时长：" + timer.msValue());
        timer.reset();
        // 设置差异信息
        if (isMatch) {
            this.buildDiffSumData();
        } else {
            this.setUndiffStatus(pageCache, PUR_ENTRY_SUFFIX);
        }
        log.info("设置差异数据时长：" + timer.msValue());
        timer.reset();
        // 构造虚单数据
        HandCheckUtil.buildVirtualData(allDetails, "pur_instock", PUR_ENTRY_SUFFIX);
        HandCheckUtil.buildVirtualData(allDetails, "pur_return", PUR_ENTRY_SUFFIX);
        // Header totals for bills to check use the queried detail objects, not the cached maps.
        buildToCheckSumData(purDetailList);
        // 设置汇总表对账状态列字体颜色
        this.setStatusColumnFontColor(entryKey, "");
        // 清空分录状态
        this.clearStatus(CHECKSUM_ENTRY_KEY);
        this.clearStatus(PUR_ENTRY_KEY);
        log.info("buildCheckData 构造数据执行时长：" + timer.msValue());
    }

    protected void setUndiffStatus(IPageCache pageCache, String suffix) {
        // Writes the NODIFFERENCE value into checkstatus plus suffix of every map returned by
        // getAllDetailCache, so isValidRow lets all rows through in unmatched mode.
        List<Map<String, Object>> allDetails = HandCheckUtil.getAllDetailCache(pageCache);
        for (Map<String, Object> detail : allDetails) {
            detail.put("checkstatus" + suffix, CheckStatusEnum.NODIFFERENCE.getVal());
        }
    }

    /**
     * 构造匹配数据
     *
     * @param purDetailList
     * @param relationDatas
     * @param suffix
     */
    protected void buildMatchData(List<DynamicObject> purDetailList, DynamicObjectCollection relationDatas,
        String suffix) {
        // Delegates to HandCheckUtil with the group fields of the check implementation; the same
        // group fields decide the group keys that link summary rows and details.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        IPageCache pageCache = this.getPageCache();
        String[] groupKeys = this.getCheckGroups();
        HandCheckUtil.buildMatchData(model, pageCache, purDetailList, relationDatas, PUR_ENTRY_KEY, groupKeys,
            suffix);
    }

    protected void buildUnMatchData(List<DynamicObject> purDetailList, String suffix) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        IPageCache pageCache = this.getPageCache();
        String[] groupKeys = this.getCheckGroups();
        HandCheckUtil.buildUnMatchData(model, pageCache, purDetailList, PUR_ENTRY_KEY, groupKeys, suffix);
    }

    /**
     * 对账截止日期
     */
    private void buildHeadEndDate() {
        // The enddate parameter is shown as given; without it the default cut-off date is
        // formatted with date and time.
        FormShowParameter params = this.getView().getFormShowParameter();
        String endDate = params.getCustomParam("enddate");
        // 未传截止日期时取默认对账截止日
        if (null == endDate) {
            Date nowDate = DateUtil.getPreviousNatureMonthDate(PERIOD);
            endDate = DateUtil.date2str(nowDate, "yyyy-MM-dd HH:mm:ss");
        }
        this.getModel().setValue("enddatetext", MessageFormat.format(ResManager
            .loadKDString("对账截止日期：{0}", "PurHandCheckPlugin_14", "scm-pur-formplugin"), endDate));
    }

    /**
     * 构造对账单汇总信息
     *
     * @param purDetail
     */
    private void buildToCheckSumData(List<DynamicObject> purDetail) {
        // Counts distinct bill numbers and adds up taxamount over all queried details. Bill
        // numbers A, A and B with amounts 10, 20 and 5 give becheckedbill = 2 and sumamount = 35.
        // The set's capacity is size / 0.75 so it holds every detail without resizing.
        Set<String> billNoSet = new HashSet<String>((int)(purDetail.size() / 0.75));
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject detail : purDetail) {
            billNoSet.add(detail.getString("billno"));
            sumTaxAmount = sumTaxAmount.add(detail.getBigDecimal("taxamount"));
        }
        IDataModel model = this.getModel();
        // 待对账单据
        model.setValue("becheckedbill", billNoSet.size());
        // 待对账金额
        model.setValue("sumamount", sumTaxAmount);
    }

    /**
     * A cached detail counts as a difference when its checkstatus3 is present and not the
     * no-difference value. Bill numbers of those rows are counted once each and their diffamt3
     * values are added. For example, rows of bill A with differences 3 and -1 and a row of bill B
     * with 2 give exceptionbill = 2 and sumdiffamount = 4.
     */
    private void buildDiffSumData() {
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // 差异单据数
        Set<String> billNoSet = new HashSet<>();
        // 差异金额
        BigDecimal sumDiffTaxAmount = BigDecimal.ZERO;
        List<Map<String, Object>> allDetails = HandCheckUtil.getAllDetailCache(pageCache);
        for (Map<String, Object> detail : allDetails) {
            // 差异标识
            Object checkStatusObj = detail.get("checkstatus3");
            if (checkStatusObj != null
                && !CheckStatusEnum.NODIFFERENCE.getVal().equals(checkStatusObj.toString())) {
                // 单据编号
                Object billNoObj = detail.get("billno3");
                if (billNoObj != null) {
                    String billNo = (String)billNoObj;
                    billNoSet.add(billNo);
                }
                // 差异价税合计
                Object diffamt = detail.get("diffamt3");
                if (diffamt != null) {
                    BigDecimal diffamtBd = new BigDecimal(diffamt.toString());
                    sumDiffTaxAmount = sumDiffTaxAmount.add(diffamtBd);
                }
            }
        }
        // 差异单据
        model.setValue("exceptionbill", billNoSet.size());
        // 差异金额
        model.setValue("sumdiffamount", sumDiffTaxAmount);
    }

    /**
     * 构建左侧组织数据
     *
     * @param entryKey
     * @param suffix
     * @param sumKey
     */
    protected void buildLeftOrgData(String entryKey, String suffix, String sumKey) {
        // Totals taxamount plus suffix by the organization in sumKey plus suffix; entryRowClick
        // passes the detail entry with "invorg" and "3", so the left panel totals the details on
        // screen by receiving organization. Rows X 100, X 50 and Y 30 give X = 150 and Y = 30.
        // Rows without an organization are skipped, and the left rows follow the HashMap's order.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        model.deleteEntryData(ORG_ENTRY_KEY);
        DynamicObjectCollection checkSumCols = model.getEntryEntity(entryKey);
        Map<String, OrgSumInfo> orgSumMap = new HashMap<String, OrgSumInfo>();
        for (DynamicObject checkSumCol : checkSumCols) {
            DynamicObject settleOrg = checkSumCol.getDynamicObject(sumKey + suffix);
            if (null == settleOrg) {
                continue;
            }
            BigDecimal taxAmount = checkSumCol.getBigDecimal("taxamount" + suffix);
            String orgId = settleOrg.getPkValue().toString();
            OrgSumInfo sumInfo = orgSumMap.get(orgId);
            if (null == sumInfo) {
                sumInfo = new OrgSumInfo();
                sumInfo.setOrg(settleOrg);
                sumInfo.setSumTaxAmount(taxAmount);
            } else {
                sumInfo.addSumTaxAmount(taxAmount);
            }
            orgSumMap.put(orgId, sumInfo);
        }
        TableValueSetter ts = new TableValueSetter();
        int index = 0;
        for (Map.Entry<String, OrgSumInfo> data : orgSumMap.entrySet()) {
            ts.set("org", data.getValue().getOrg().getPkValue(), index);
            ts.set("orgsumamount", data.getValue().getSumTaxAmount(), index);
            index++;
        }
        model.batchCreateNewEntryRow(ORG_ENTRY_KEY, ts);
    }

    /**
     * 设置状态字段的对应字体颜色
     *
     * @param entryKey 分录实体
     * @param suffix 字段后缀
     */
    protected void setStatusColumnFontColor(String entryKey, String suffix) {
        // Status "2" is drawn red and every other value green; styles are built per row index in
        // entry order and sent to the grid in one call.
        EntryGrid grid = this.getControl(entryKey);
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        List<CellStyle> cellStyles = new ArrayList<>(col.size());
        int i = 0;
        for (DynamicObject rowEntity : col) {

            String checkStatus = rowEntity.getString("checkstatus" + suffix);
            String color = "#000000";
            if ("2".equals(checkStatus)) {
                color = "#ff0000";
            } else {
                color = "#00bf5f";
            }
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setRow(i);
            cs.setFieldKey("checkstatus" + suffix);
            cellStyles.add(cs);
            i++;
        }
        grid.setCellStyle(cellStyles);
    }

    /**
     * 生成对账单并且打开对账单界面
     */
    private void createCheckBill() {
        // Builds one pur_check bill for each selected summary row that still has selected details.
        // Each bill is built from those details only, with claim entries moved to the deduction
        // entry. The bills are checked together, the involved suppliers are locked, and the bills
        // are saved, after which the page is rebuilt and the new bills are opened.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid grid = view.getControl(CHECKSUM_ENTRY_KEY);
        // 获取用单击选中的行号
        int[] selectIndex = grid.getSelectRows();
        if (selectIndex.length == 0) {
            // 没有可以生成对账单的数据，请选择明细分录。
            view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "PurHandCheckPlugin_15",
                "scm-pur-formplugin"));
            return;
        }
        List<DynamicObject> selectRows = new ArrayList<>(selectIndex.length);
        for (int i = 0; i < selectIndex.length; i++) {
            selectRows.add(model.getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectIndex[i]));
        }
        // 生成对账单
        List<DynamicObject> checkDynamicList = new ArrayList<>(selectRows.size());
        // 待对账明细
        List<DynamicObject> purObjs = DynamicFormUtil.getSelectedData(view, model, PUR_ENTRY_KEY);
        // 自建渠道时校验所选明细行
        Map<String, Object> verifyRowMessage = new HashMap<>(1024);
        // Selected details are checked by HandCheckUtil only for channels of the "self" joint
        // type; a Boolean false under "succed" stops with the returned message.
        if (SystemJointChannelHelper.hasSpecJointType(this.getJointChannelId(), "self")) {
            verifyRowMessage.putAll(HandCheckUtil.getVerifyRowMessage(purObjs, PUR_ENTRY_SUFFIX));
        }
        Object success = verifyRowMessage.get("succed");
        if (success != null && !(Boolean)success) {
            this.getView().showMessage(verifyRowMessage.get("message").toString());
            return;
        }
        // 校验明细数据处理
        if (!isValidRow(purObjs)) {
            return;
        }
        // Details are grouped by groupkey3 so each summary row below picks exactly its own
        // selected details.
        Map<String, List<DynamicObject>> groupKey_purObjsMap =
            new HashMap<String, List<DynamicObject>>((int)(purObjs.size() / 0.75));
        for (DynamicObject col : purObjs) {
            String groupKey = col.getString("groupkey3");
            List<DynamicObject> purObjsList = groupKey_purObjsMap.get(groupKey);
            if (null == purObjsList) {
                purObjsList = new ArrayList<>();
            }
            purObjsList.add(col);
            groupKey_purObjsMap.put(groupKey, purObjsList);
        }
        // The stock-in mapping supplies a target-to-source field map for head and entries; when it
        // is empty, both builders fall back to their fixed field lists.
        PurCheckMapping findBillColMap = PurCheckMappingUtils.findBillColMap("pur_instock");
        Map<String, String> manualCheckTarColMap = findBillColMap.getManualCheckTarColMap();
        // 记录对账涉及的供应商id，解决多个用户同时操作同一数据的并发问题
        Set<String> supplieridSet = new HashSet<>();
        // 扩展插件
        List<IPurHandCheckSupport> handCheckPlugins = this.getExtendPlugin();
        // 索赔单
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // 按汇总行生成对账单
        for (DynamicObject checkSum : selectRows) {
            String checkGroupKey = checkSum.getString(GROUPKEY);
            // A summary row whose details are all unselected produces no bill.
            List<DynamicObject> selectDetailObjs = groupKey_purObjsMap.get(checkGroupKey);
            if (null == selectDetailObjs || selectDetailObjs.size() == 0) {
                continue;
            }
            DynamicObject billObj = createCheckBillHead(checkSum, manualCheckTarColMap);
            // 构造对账单分录
            this.createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, PUR_ENTRY_SUFFIX, "materialentry",
                handCheckPlugins, deductBill, manualCheckTarColMap);
            // 构造出库单分录
            this.createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, PUR_ENTRY_SUFFIX, "outentry", null,
                deductBill, manualCheckTarColMap);
            billObj.getBigDecimal("sumtaxamount");
            checkDynamicList.add(billObj);
            // The supplier id is collected for the lock taken before saving.
            if (checkSum.get("supplier") != null && checkSum.get("supplier") instanceof DynamicObject) {
                supplieridSet.add(((DynamicObject)checkSum.get("supplier")).getPkValue().toString());
            }

            // 取出索赔单分录
            DynamicObjectCollection entrys = billObj.getDynamicObjectCollection("materialentry");
            List<DynamicObject> deductEntrys = new ArrayList<>(8);
            for (DynamicObject entry : entrys) {
                String srcBillType = entry.getString("srcbilltype");
                if (deductBill.contains(srcBillType)) {
                    deductEntrys.add(entry);
                }
            }
            // 从物料分录删除索赔单
            entrys.removeIf(entry -> deductBill.contains(entry.getString("srcbilltype")));

            // 索赔单写入扣款分录
            if (!CollectionUtils.isEmpty(deductEntrys)) {
                DynamicObjectCollection deductentrys = billObj.getDynamicObjectCollection("deductentry");
                int seqIndex = 1;
                for (DynamicObject checkDeductEntry : deductEntrys) {
                    DynamicObject deductentry = ORMUtil.newDynamicObject(deductentrys.getDynamicObjectType());
                    deductentry.set("seq", seqIndex);
                    PurInvoiceDeductionUtils.setDeductInfo(deductentry, checkDeductEntry, "");
                    deductentrys.add(deductentry);
                    seqIndex++;
                }
                billObj.set("materialentry", entrys);
                billObj.set("deductentry", deductentrys);
            }
        }
        if (checkDynamicList.size() > 0) {
            // 校验含索赔单的价税合计不能小于0
            StringBuilder sb = PurCheckMappingUtils.validateDeduction(checkDynamicList, "materialentry", "");
            if (sb.length() > 0) {
                String errmsg =
                    ResManager.loadKDString("生成对账单失败，请看详情。", "PurOrderCheckPushPlugin_5", "scm-pur-formplugin");
                this.getView().showMessage(errmsg, sb.toString(), MessageTypes.Default);
                return;
            }

            // 加锁成功的供应商
            Set<String> sucessSupplieridSet = new HashSet<>();
            try {
                // 保存前对供应商加锁，防止并发生成对账单
                sucessSupplieridSet = this.lockedData(supplieridSet);
                if (sucessSupplieridSet.size() < supplieridSet.size()) {
                    view.showMessage(ResManager.loadKDString("所选择的单据有人正在生成对账单，请稍后刷新页面再重新生成。", "PurHandCheckPlugin_22",
                        "scm-pur-formplugin"));
                    return;
                }
                String checkbillstatus = PurSysParamUtils.checkbillstatus();
                StringBuilder errorMsg = new StringBuilder();
                // The bill status comes from the purchase system parameter; save returns the ids
                // that were saved and writes failures into errorMsg.
                Set<Long> successIds =
                    PurCheckMappingUtils.save("pur_check", checkDynamicList, checkbillstatus, errorMsg);
                if (errorMsg.length() > 0) {
                    this.getView()
                        .showMessage(
                            ResManager.loadKDString("生成对账单失败，请看详情。", "PurOrderCheckPushPlugin_5",
                                "scm-pur-formplugin"),
                            errorMsg.toString(), MessageTypes.Default);
                    return;
                }

                DynamicObjectCollection objs = QueryServiceHelper.query("pur_check", "id,billno",
                    new QFilter[] {new QFilter("id", "in", successIds)});
                // The page is rebuilt before the new bills open, so the reconciled rows disappear
                // at once.
                this.resetCheckData();
                if (objs == null || objs.size() < 1) {
                    return;
                }
                this.openCheckPage(objs.toArray());
            } finally {
                this.clearLockedData(sucessSupplieridSet);
            }

            return;
        }

        // 没有可以生成对账单的数据，请选择明细分录。
        view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "PurHandCheckPlugin_15",
            "scm-pur-formplugin"));
    }

    /**
     * 重新绑定对账汇总数据，绑定分组.
     *
     */
    private void resetCheckData() {
        // Remembers the group keys of the selected summary rows, rebuilds the page silently, and
        // then selects the rebuilt rows whose group keys are still present. entryRowClick is fired
        // for each one so the details reload. A group whose details were all reconciled no longer
        // exists and stays unselected.
        EntryGrid sumGrid = this.getControl(CHECKSUM_ENTRY_KEY);

        Set<String> selectedGroupKeys = new HashSet<>(1024);
        // 获取用单击选中的行号
        int[] selectRows = sumGrid.getSelectRows();
        for (int index = 0; index < selectRows.length; index++) {
            selectedGroupKeys
                .add(this.getModel().getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectRows[index]).getString(GROUPKEY));
        }
        this.initData(true);
        this.getView().updateView(CHECKSUM_ENTRY_KEY);
        sumGrid = this.getControl(CHECKSUM_ENTRY_KEY);
        DynamicObjectCollection checkSum = this.getModel().getEntryEntity(CHECKSUM_ENTRY_KEY);
        List<Integer> newSelectRows = new ArrayList<>(selectedGroupKeys.size());
        for (int indexRow = 0; indexRow < checkSum.size(); indexRow++) {
            if (selectedGroupKeys.contains(checkSum.get(indexRow).getString(GROUPKEY))) {
                newSelectRows.add(indexRow);
            }
        }
        for (int s : newSelectRows) {
            sumGrid.selectRows(s);
            sumGrid.entryRowClick(s);
        }
        this.getView().updateView(PUR_ENTRY_KEY);
    }

    /***
     * 生成对账单后供应商信息解锁
     * 
     * @param sucessSupplieridSet
     */
    private void clearLockedData(Set<String> sucessSupplieridSet) {
        // Only the flags this run set are removed, so a flag set by another user's run stays until
        // that run finishes.
        for (String supplierid : sucessSupplieridSet) {
            cache.remove(supplierid + "_scm_handcheck");
        }
    }

    /***
     * 生成对账单前供应商信息加锁
     * 
     * @param supplieridSet
     */
    protected Set<String> lockedData(Set<String> supplieridSet) {
        // 加锁成功的供应商
        Set<String> sucessSupplieridSet = new HashSet<>();
        // Each supplier is locked by id with a distributed lock, waiting up to 50000 ms. While
        // holding it, the supplier is claimed only if the app cache has no flag for it. The lock
        // is released at once; the cache flag is what blocks other runs until clearLockedData
        // removes it. Suppliers whose lock times out or whose flag is already set are left out of
        // the result.
        for (String supplierid : supplieridSet) {
            DLock lock = DLock.create(supplierid).fastMode();
            if (lock == null) {
                continue;
            }
            boolean flag = lock.tryLock(50000L);
            if (flag) {
                try {
                    String isExist = cache.get(supplierid + "_scm_handcheck", String.class);
                    if (isExist == null) {
                        sucessSupplieridSet.add(supplierid);
                        cache.put(supplierid + "_scm_handcheck", "isExist_Flag");
                    }
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }
            }
        }
        return sucessSupplieridSet;
    }

    /**
     * 校验勾选的明细数据是否可以生成对账单
     *
     * @param cols
     * @return
     */
    private boolean isValidRow(List<DynamicObject> cols) {
        // Checks the selected details in three steps, each with its own message: frozen rows stop
        // first, then rows with a difference, then rows already reconciled. A row counts as
        // reconciled when its order check entry has status "D" or its source entry already belongs
        // to a check bill. Row numbers count from 1 in the order of the selected list, not by grid
        // position.
        IFormView view = this.getView();
        int i = 0;
        // 明细选择有差异数据的行号
        List<Object> diffRows = new ArrayList<>(cols.size());
        // 订单对账明细状态为D的行号
        List<Object> haveCheck = new ArrayList<>(cols.size());
        // 采购订单明细pk
        List<String> poEntryPks = new ArrayList<>(cols.size());
        // 入库单或收货单 明细pk
        List<String> inOrRcvEntryIds = new ArrayList<>(cols.size());
        for (DynamicObject obj : cols) {
            // 采购订单明细主键
            String poentryid = obj.getString("poentryid3");
            if (!poentryid.isEmpty()) {
                poEntryPks.add(poentryid);
            }
            // 入库单/收货单明细主键
            String inOrRcvEntryId = obj.getString("entryid3");
            if (StringUtils.isNotBlank(inOrRcvEntryId) && !"0".equals(inOrRcvEntryId)) {
                inOrRcvEntryIds.add(inOrRcvEntryId);
            }
        }
        // poEntryPkOfStatus 采购订单明细PK,订单对账明细状态
        Map<String, String> poEntryPkOfStatus = new HashMap<>(poEntryPks.size());
        // Order check statuses are read in one query for all selected order entry ids; when an id
        // appears more than once, the last row read wins.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_ordercheck",
            "id,entryentity.poentryid poentryid,entryentity.status status",
            new QFilter[] {new QFilter("entryentity.poentryid", "in", poEntryPks)}, "id")) {
            dataSet.forEach(
                row -> poEntryPkOfStatus.put(row.getString("poentryid"), row.getString("status")));
        }

        // 冻结行
        List<Object> frozenRows = new ArrayList<>(cols.size());
        for (DynamicObject obj : cols) {
            String checkStatus = obj.getString("checkstatus3");
            // 采购订单明细Pk
            String poentryid = obj.getString("poentryid3");
            // 参照订单对账单明细，根据订单明细PK查询状态
            String orderCheckStatus = poEntryPkOfStatus.get(poentryid);
            // i rises before any test, so the first selected row is reported as row 1.
            i++;
            // 获取对账冻结
            Boolean checkfreeze = obj.getBoolean("checkfreeze3");
            if (checkfreeze) {
                frozenRows.add(i);
            }
            if (orderCheckStatus != null && "D".equals(orderCheckStatus)) {
                haveCheck.add(i);
            }

            // NODIFFERENCE ("1") means no difference. Any other value, including null, counts as a difference.
            if (CheckStatusEnum.NODIFFERENCE.getVal().equals(checkStatus)) {
                // 无差异
                continue;
            }
            // 有差异
            diffRows.add(i);
        }
        // Source entry ids that are blank or "0" were left out above, so they can never count as
        // already reconciled.
        Set<String> existCheckBill = PurCheckMappingUtils.getCheckedSrcEntryIds(inOrRcvEntryIds);

        StringBuilder checkMsgInfo = new StringBuilder();
        if (frozenRows.size() > 0) {
            checkMsgInfo.append(MessageFormat.format(
                ResManager.loadKDString("第{0}行：对账冻结，不能生成对账单。", "PurHandCheckPlugin_36", "scm-pur-formplugin"),
                CommonUtil.objs2str(frozenRows.toArray(new Object[0]))));
            // 右下角提示
            view.showTipNotification(checkMsgInfo.toString());
            return false;
        }
        if (diffRows.size() > 0) {
            // 行号:{0}
            checkMsgInfo.append(MessageFormat
                .format(ResManager.loadKDString("第{0}行有差异。", "PurHandCheckPlugin_16", "scm-pur-formplugin"),
                    CommonUtil.objs2str(diffRows.toArray(new Object[0]))));
            view.showMessage(
                ResManager.loadKDString("所选明细数据存在差异，无法生成对账单。", "PurHandCheckPlugin_17", "scm-pur-formplugin"),
                checkMsgInfo.toString(), MessageTypes.Default);
            return false;
        }
        if (haveCheck.isEmpty() && existCheckBill.isEmpty()) {
            return true;
        }

        // 所选明细数据已经生成对账单，无法生成对账单。
        view.showMessage(ResManager.loadKDString("所选明细数据已经生成对账单，无法生成对账单。", "PurHandCheckPlugin_18",
            "scm-pur-formplugin"), checkMsgInfo.toString(), MessageTypes.Default);
        return false;
    }

    /**
     * 打开对账单界面
     *
     * @param objs
     */
    private void openCheckPage(Object[] objs) {
        // With several bills the user sees their count and numbers and the list opens; a single
        // bill opens directly in edit mode in a new tab.
        if (objs == null) {
            return;
        }
        if (objs.length > 1) {
            String billNoStr = DynamicObjectUtil.getBillPro2Str(objs, "billno");
            this.getView()
                .showMessage(
                    MessageFormat.format(
                        ResManager.loadKDString("生成了{0}张对账单。", "PurHandCheckPlugin_19", "scm-pur-formplugin"),
                        objs.length),
                    MessageFormat.format(
                        ResManager.loadKDString("单据编号为：{0}。", "PurHandCheckPlugin_20", "scm-pur-formplugin"),
                        billNoStr),
                    MessageTypes.Default);
            ListShowParameter parameter =
                BillFormUtil.assembleShowListFormParam("pur_check", null, new CloseCallBack());
            this.getView().showForm(parameter);
        } else {
            BillShowParameter param =
                BillFormUtil.assembleShowBillFormParam("pur_check", ShowType.MainNewTabPage, OperationStatus.EDIT,
                    ((DynamicObject)objs[0]).getLong("id"), null, null);
            this.getView().showForm(param);
        }
        return;
    }

    /**
     * 生成对账单的头
     *
     * @param checkSum
     * @return
     */
    private DynamicObject createCheckBillHead(DynamicObject checkSum, Map<String, String> manualCheckTarColMap) {
        // Builds the check bill header. With a mapping, each target property on the bill is copied
        // from the mapped summary field, reduced to its primary key when it is an object, and a
        // supplier also sets bizpartner. Without a mapping, a fixed set of organizations,
        // currencies, amounts and dates is copied. Status, dates, creator and the other fixed
        // values follow in both cases.
        DynamicObject billObj = ORMUtil.newDynamicObject("pur_check");

        if (!CollectionUtils.isEmpty(manualCheckTarColMap)) {
            for (Map.Entry<String, String> entry : manualCheckTarColMap.entrySet()) {
                String key = entry.getKey();
                if (billObj.containsProperty(key)) {
                    String handcheckKey = manualCheckTarColMap.get(key);
                    if (StringUtils.isNotBlank(handcheckKey) && checkSum.containsProperty(handcheckKey)) {
                        Object dy = checkSum.get(handcheckKey);
                        if (dy instanceof DynamicObject) {
                            DynamicObject dynamicObject = ((DynamicObject)dy);
                            billObj.set(key, dynamicObject.getPkValue());
                            if ("supplier".equals(key)) {
                                // 根据供应商设置往来户
                                billObj.set("bizpartner",
                                    BizPartnerUtil.getBizPartnerBySupplier(dynamicObject.getPkValue()));
                            }
                        } else {
                            billObj.set(key, dy);
                            if ("supplier".equals(key)) {
                                // 根据供应商设置往来户
                                billObj.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(dy));
                            }
                        }
                    }

                }
            }
        } else {
            if (checkSum.get("settleorg") != null) {
                billObj.set("org", ((DynamicObject)checkSum.get("settleorg")).getPkValue());// 结算组织
            }
            if (checkSum.get("loccurr") != null) {
                billObj.set("loccurr", ((DynamicObject)checkSum.get("loccurr")).getPkValue());// 本位币
            }

            Object supplier = checkSum.get("supplier");// 供应商
            if (supplier instanceof DynamicObject) {
                Long supPk = (Long)((DynamicObject)supplier).getPkValue();
                billObj.set("supplier", supPk);
                // 根据供应商设置往来户
                billObj.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supPk));
            }
            if (checkSum.get("curr") != null) {
                billObj.set("curr", ((DynamicObject)checkSum.get("curr")).getPkValue());// 币别
            }
            billObj.set("sumtaxamount", checkSum.get("cfmamt"));// 价税合计
            billObj.set("sumamount_in", checkSum.get("taxamount"));// 入库价税合计
            billObj.set("sumamount", checkSum.get("outtaxamount"));// 出库价税合计
            billObj.set("sumdiffamt", checkSum.get("diffamt"));// 差异金额
            billObj.set("datefrom", checkSum.get("datefrom"));// 开始日期
            billObj.set("dateto", checkSum.get("dateto"));// 结束日期
        }
        // 单据日期设置为当前时间
        billObj.set("billdate", new Date());// 单据日期
        billObj.set("invtype", "1");// 发票类型
        billObj.set("invtypeid", 961639799666521088L);
        billObj.set("invdetail", "1");// 发票明细
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());// 单据状态
        billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));// 制单人
        billObj.set("createtime", new Date());// 制单日期
        billObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));// 修改人
        billObj.set("modifytime", new Date());// 修改时间
        billObj.set("origin", "2");// 单据来源 --采购对账根据入库单手工生成的对账单根据这个区分
        // The id is taken from DBServiceHelper before saving, so each bill has its primary key
        // while it is still being built.
        billObj.set("id", DBServiceHelper.genLongIds("", 1)[0]);
        // 对账来源，采购
        billObj.set("checksource", "2");
        return billObj;
    }

    /**
     * 生成对账单分录
     *
     * @param billObj
     * @param detailCol
     * @param checkGroupKey
     * @param detailSuffix
     */
    private void
        createCheckBillEntryByEntryKey(DynamicObject billObj, List<DynamicObject> detailCol, String checkGroupKey,
            String detailSuffix, String entryKey, List<IPurHandCheckSupport> handCheckPlugins, Set<String> deductBill,
            Map<String, String> manualCheckTarColMap) {
        // Adds an entry to the given collection for each detail of this group and sums the
        // amounts. Material entries use no field suffix and other entries use "1". Claim rows add
        // their amount to deductsumtaxamount, the others to inSumAmount. For example, rows of 100
        // and 50 and a claim of -20 give sumamount_in 150, deductsumtaxamount -20 and sumtaxamount
        // 130. Header totals are written only for material entries.
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
        IDataEntityProperty propSeq = entrys.getDynamicObjectType().getProperties().get("seq");
        int seqIndex = 1;
        BigDecimal outSumAmount = BigDecimal.ZERO;// 出库价税合计
        BigDecimal inSumAmount = BigDecimal.ZERO;// 入库价税合计，不含索赔单
        BigDecimal sumDiffamt = BigDecimal.ZERO;// 差异金额
        BigDecimal sumTax = BigDecimal.ZERO;// 税额

        // Starts true and turns false as soon as one detail is not manually entered; a group with
        // no details leaves it true. The out-stock call works out the same value again from the
        // same details.
        Boolean inputamountBool = true;// 手工录入金额，明细中有一个为否则为否
        BigDecimal deductsumtaxamount = BigDecimal.ZERO;// 价税合计，仅含索赔单
        Object taxtype = null;
        Long deptPk = 0L;
        Long operatorgroupPk = 0L;
        Long operatorPk = 0L;
        for (DynamicObject detail : detailCol) {
            // 只处理当前分组的明细
            String detailGroupKey = detail.get(GROUPKEY + detailSuffix).toString();
            if (!detailGroupKey.equals(checkGroupKey)) {
                continue;
            }
            String suffix;
            if ("materialentry".equals(entryKey)) {
                suffix = "";
            } else {
                suffix = "1";
            }
            DynamicObject entry = this.createPurEntryBySuffix(detail, entrys.getDynamicObjectType(), suffix,
                handCheckPlugins, billObj, manualCheckTarColMap);
            outSumAmount = outSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("outtaxamount" + suffix)));

            // 索赔单金额清零，价税合计计入索赔合计
            String srcBillType = entry.getString("srcbilltype" + suffix);
            // Claim rows in the material entry get amount and accurate check amount set to zero,
            // while their price-tax total still counts, in the claim total.
            if (deductBill.contains(srcBillType)) {
                if ("materialentry".equals(entryKey)) {
                    entry.set("amount" + suffix, BigDecimal.ZERO);// 金额
                    entry.set("actcheckamount", BigDecimal.ZERO);// 精算核准金额
                }

                deductsumtaxamount = deductsumtaxamount.add(CommonUtil.getBigDecimalPro(entry.get("intaxamount" + suffix)));
            } else {
                inSumAmount = inSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("intaxamount" + suffix)));

                // The pricing type comes from the first non-claim detail.
                if (taxtype == null) {
                    taxtype = detail.get("taxtype3");
                }
            }
            sumDiffamt = sumDiffamt.add(CommonUtil.getBigDecimalPro(entry.get("diffamt" + suffix)));
            sumTax = sumTax.add(CommonUtil.getBigDecimalPro(entry.get("tax" + suffix)));

            propSeq.setValueFast(entry, seqIndex);
            seqIndex++;
            entrys.add(entry);

            // 如果有一个不是手工录入金额
            Boolean inputamount = detail.getBoolean("inputamount3");
            if (inputamount == null || !inputamount) {
                inputamountBool = false;
            }

            // 部门
            Object dept = detail.get("dept3");
            // Department, purchasing group and buyer are overwritten by each detail that has them,
            // so the last such detail of the group sets the header values.
            if (dept instanceof DynamicObject && dept != null) {
                deptPk = (Long)((DynamicObject)dept).getPkValue();
            }

            // 采购组
            Object operatorgroup = detail.get("operatorgroup3");
            if (operatorgroup instanceof DynamicObject && operatorgroup != null) {
                operatorgroupPk = (Long)((DynamicObject)operatorgroup).getPkValue();
            }

            // 采购员
            Object operator = detail.get("operator3");
            if (operator instanceof DynamicObject && operator != null) {
                operatorPk = (Long)((DynamicObject)operator).getPkValue();
            }
        }
        billObj.set("inputamount", inputamountBool);// 手工录入金额

        // 只有物料分录才汇总
        if ("materialentry".equals(entryKey)) {
            billObj.set("dept", deptPk);// 部门
            billObj.set("operatorgroup", operatorgroupPk);// 采购组
            billObj.set("operator", operatorPk);// 采购员

            billObj.set("taxtype", taxtype);// 计税计价方式
            billObj.set("deductsumtaxamount", deductsumtaxamount);// 价税合计，仅含索赔单

            BigDecimal sumtaxamount = inSumAmount.add(deductsumtaxamount);
            billObj.set("sumtaxamount", sumtaxamount);// 价税合计，含索赔单
            billObj.set("sumamount", outSumAmount);// 出库价税合计
            billObj.set("sumamount_in", inSumAmount);// 入库价税合计，不含索赔单
            billObj.set("sumdiffamt", sumDiffamt);// 差异金额
            billObj.set("sumtax", sumTax);// 税额
        }

        billObj.set(entryKey, entrys);
    }

    private DynamicObject createPurEntryBySuffix(DynamicObject purDetail, DynamicObjectType type, String suffix,
        List<IPurHandCheckSupport> handCheckPlugin, DynamicObject headBill, Map<String, String> manualCheckTarColMap) {
        // Builds one check bill entry from a detail row. With a mapping, material entries copy
        // each mapped field, as a primary key except for entryloccurr and entryexchrate, which
        // keep the object. Otherwise a fixed field list is copied with the given suffix.
        // Quantities and amounts are then set for every entry, and material entries also get the
        // accurate check fields and the extension hooks.
        DynamicObject entry = ORMUtil.newDynamicObject(type);

        entry.set("jointdatachannelid" + suffix, this.getJointChannelId());
        String entryKey = type.getName();

        Object materialNameText = purDetail.get("materialname3");
        // When the detail has no material name text, the name of material3 is used instead.
        if (purDetail.get("material3") != null && (materialNameText == null || materialNameText.toString().isEmpty())) {
            materialNameText = ((DynamicObject)purDetail.get("material3")).getString("name");
        }
        if ("materialentry".equals(entryKey) && !CollectionUtils.isEmpty(manualCheckTarColMap)) {
            for (Map.Entry<String, String> entrykey : manualCheckTarColMap.entrySet()) {
                String key = entrykey.getKey();
                if (entry.containsProperty(key + suffix)) {
                    if ("materialnametext".equals(key)) {
                        entry.set("materialnametext" + suffix, materialNameText);
                        continue;
                    }

                    String handcheckKey = manualCheckTarColMap.get(key);
                    if (StringUtils.isNotBlank(handcheckKey) && purDetail.containsProperty(handcheckKey)) {
                        Object dy = purDetail.get(handcheckKey);
                        if (dy instanceof DynamicObject) {
                            if ("entryloccurr".equals(key) || "entryexchrate".equals(key)) {
                                entry.set(key + suffix, dy);
                            } else {
                                DynamicObject dynamicObject = ((DynamicObject)dy);
                                entry.set(key + suffix, dynamicObject.getPkValue());
                            }
                        } else {
                            entry.set(key + suffix, dy);
                        }
                    }

                }
            }

        } else {
            // 采购订单明细
            entry.set("pobillno" + suffix, purDetail.get("pobillno3"));// 采购订单号
            entry.set("inbillno" + suffix, purDetail.get("billno3"));// 入库单号
            // 后缀为空时设置入账日期、汇率、币别
            if ("".equals(suffix)) {
                entry.set("inbilldate", purDetail.get("billdate3"));// 入账日期
                entry.set("entryexchrate", purDetail.get("exchrate3")); // 入账汇率
                entry.set("entryloccurr", purDetail.get("loccurr3")); // 入账币别
            }
            if (purDetail.get("material3") != null) {
                entry.set("material" + suffix, ((DynamicObject)purDetail.get("material3")).getPkValue());// 物料
            }
            entry.set("materialnametext" + suffix, materialNameText);// 物料名称
            if (purDetail.get("linetype3") != null) {
                entry.set("linetype" + suffix, ((DynamicObject)purDetail.get("linetype3")).getPkValue());// 行类型
            }
            entry.set("materialdesc" + suffix, purDetail.get("materialdesc3"));// 物料描述
            if (purDetail.get("unit3") != null) {
                entry.set("unit" + suffix, ((DynamicObject)purDetail.get("unit3")).getPkValue());// 单位
            }
            if (purDetail.get("invorg3") != null) {
                entry.set("entryrcvorg" + suffix, ((DynamicObject)purDetail.get("invorg3")).getPkValue());// 收货组织
            }
            if (purDetail.get("entrypurorg3") != null) {
                entry.set("entrypurorg" + suffix, ((DynamicObject)purDetail.get("entrypurorg3")).getPkValue());// 采购组织
            }
            if (purDetail.get("settleorg3") != null) {
                entry.set("entrysettleorg" + suffix, ((DynamicObject)purDetail.get("settleorg3")).getPkValue());// 结算组织
            }
            if (purDetail.get("goods3") != null) {
                entry.set("goods" + suffix, ((DynamicObject)purDetail.get("goods3")).getPkValue());// 商品
            }
            if (purDetail.get("businesstype_in3") != null && "".equals(suffix)) {
                entry.set("businesstype_in" + suffix, ((DynamicObject)purDetail.get("businesstype_in3")).getPkValue());// 业务类型
            }
            entry.set("diffqty" + suffix, purDetail.get("diffqty3"));// 差异数量
            entry.set("diffamt" + suffix, purDetail.get("diffamt3"));// 差异金额
            entry.set("inqty" + suffix, purDetail.get("qty3"));// 入库数量
            entry.set("intaxamount" + suffix, purDetail.get("taxamount3"));// 入库价税合计
            entry.set("outtaxamount" + suffix, purDetail.get("outtaxamount3"));// 出库价税合计
            entry.set("outqty" + suffix, purDetail.get("outqty3"));// 出库数量
            // 超过255只取前255位
            String outbillno = (String)purDetail.get("outbillno3");
            if (null != outbillno) {
                // Out-stock bill numbers are cut to their first 255 characters; a 300-character
                // value keeps only the first 255.
                entry.set("outbillno" + suffix, outbillno.substring(0, Math.min(outbillno.length(), 255)));// 出库单号
            }
            entry.set("price" + suffix, purDetail.get("price3"));// 单价
            entry.set("taxprice" + suffix, purDetail.get("taxprice3"));// 含税单价
            entry.set("ispresent" + suffix, purDetail.get("ispresent3"));// 赠品
            entry.set("discounttype" + suffix, purDetail.get("discounttype3"));// 折扣类型
            entry.set("dctrate" + suffix, purDetail.get("dctrate3"));// 折扣率（%）
            entry.set("dctamount" + suffix, purDetail.get("dctamount3"));// 折扣金额
            entry.set("taxrate" + suffix, purDetail.get("taxrate3"));// 税率
            entry.set("taxrateid" + suffix, purDetail.get("taxrateid3"));// 税率库
            if (ApiConfigUtil.hasEASConfig() && "".equals(suffix)) {
                // EAS对接时，分录上传actbillno这个字段
                entry.set("actbillno", purDetail.get("actbillno3"));
            }

            entry.set("pobillid" + suffix, purDetail.get("pobillid3"));// 采购订单id
            entry.set("poentryid" + suffix, purDetail.get("poentryid3"));// 采购订单分录id
            String srcBillType = String.valueOf(purDetail.get("srcbilltype3"));
            entry.set("srcbilltype" + suffix, srcBillType);// 源单类型
            entry.set("srcbillid" + suffix, purDetail.get("billid3"));// 源单id
            entry.set("srcentryid" + suffix, purDetail.get("entryid3"));// 源单行id
            entry.set("note" + suffix, purDetail.get("remark3"));// 备注
        }

        BigDecimal cfmQty = CommonUtil.getBigDecimalPro(purDetail.get("cfmqty3"));// 确认数量
        BigDecimal cfmAmt = CommonUtil.getBigDecimalPro(purDetail.get("cfmamt3"));// 确认金额
        BigDecimal tax = CommonUtil.getBigDecimalPro(purDetail.get("tax3"));// 税额
        // Amount is the confirmed price-tax total minus tax: a confirmed amount of 113 with a tax
        // of 13 gives 100.
        BigDecimal amount = cfmAmt.subtract(tax);// 金额=价税合计-税额

        // 基本数量
        DynamicObject material = purDetail.getDynamicObject("material3");
        DynamicObject baseunit = null;
        if (material != null) {
            baseunit = material.getDynamicObject("baseunit");
        }
        // The base quantity converts qty3 from the detail unit to the material's base unit through
        // CommonUtil.
        BigDecimal basicQty = CommonUtil.getDesQtyConv(material, purDetail.getDynamicObject("unit3"),
            purDetail.getBigDecimal("qty3"), baseunit);
        entry.set("basicqty" + suffix, basicQty); // 基本数量
        entry.set("basicunit" + suffix, baseunit); // 基本单位

        entry.set("qty" + suffix, cfmQty); // 确认数量
        entry.set("tax" + suffix, tax); // 税额
        entry.set("amount" + suffix, amount);// 金额
        entry.set("taxamount" + suffix, cfmAmt);// 价税合计
        entry.set("entrystatus" + suffix, "A");// 分录状态

        // 只有物料分录才赋值
        if ("materialentry".equals(type.getName())) {
            // The accurate check amounts start out equal to the computed amount, total and prices,
            // so a new entry has no adjustment.
            entry.set("actcheckamount", amount);// 精算核准金额
            entry.set("actchecktaxprice", entry.get("taxprice" + suffix)); // 精算核准含税单价
            entry.set("actchecktaxamount", entry.get("taxamount" + suffix)); // 精算核准价税合计
            entry.set("actcheckprice", entry.get("price" + suffix)); // 精算核准单价
            entry.set("unmatchamt", purDetail.get("unmatchtaxamount3"));

            entry.set("unmatchqty" + suffix, purDetail.get("unmatchqty3"));
            entry.set("sourcebill" + suffix, purDetail.get("sourcebill3"));
        }

        // Local-currency prices and the extension hooks run only for entries without a suffix;
        // hooks may change both the entry and the bill header.
        if ("".equals(suffix)) {
            ExchrateUtil.setLocalPrice(entry, suffix, suffix, false);
            // 进行扩展点实现
            if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
                handCheckPlugin.forEach(handCheck -> {
                    handCheck.putCheckEntryFields(entry, purDetail);
                    handCheck.putCheckHeadFields(headBill, purDetail);
                });
            }

        }

        return entry;
    }

    private String[] getMaterialGroups() {
        return new String[] {"srcentryid"};
    }

    private String[] getCheckGroups() {
        // Group fields come from the shared check implementation, which getCheck(false) creates on
        // first use.
        return ((HandCheckImpl)getCheck(false)).getCheckGroups();
    }

    private void clearStatus(String entryKey) {
        EntryGrid grid = this.getControl(entryKey);
        grid.clearEntryState();
        // On the summary grid, the first row is selected again after the state is cleared.
        if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount(entryKey);
            if (rowCount > 0) {
                grid.selectRows(0);
            }

        }
    }

    /**
     * 清空数据
     */
    private void clearData() {
        // Clears all three entries and resets the four header totals to zero, used when the query
        // returned nothing.
        IDataModel model = getModel();
        model.deleteEntryData(ORG_ENTRY_KEY);
        model.deleteEntryData(PUR_ENTRY_KEY);
        model.deleteEntryData(CHECKSUM_ENTRY_KEY);
        model.setValue("becheckedbill", 0);
        model.setValue("sumamount", 0D);
        model.setValue("exceptionbill", 0);
        model.setValue("sumdiffamount", 0D);
    }

    private static final String IS_SELECTED = "isSelected"; // 页面缓存：左侧组织是否正在过滤明细

    private static final String PREVIOUS_SELECT = "previousSelect"; // 页面缓存：上一次选中的行

    /**
     * Created lazily by getCheck(false) and replaced by getCheck(true), which builds it with the
     * extension fields.
     */
    protected Icheck check;

    /**
     * 分录行点击事件
     * 
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A summary click reloads the details of every selected summary row, rebuilds the
        // organization totals and selects all details. An organization click filters those details
        // by receiving organization, or removes the filter when the same row is clicked again
        // while filtered.
        IPageCache pageCache = this.getPageCache();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        EntryGrid grid = (EntryGrid)evt.getSource();
        // 分录标识
        String entryKey = grid.getKey();
        // 对账汇总上选中分录，刷新明细和左侧组织信息
        if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {
            List<DynamicObject> selectedRows = this.getSelectObject(CHECKSUM_ENTRY_KEY);
            // The detail entry is cleared before the reload, so when addDetailData stops at the
            // row limit the entry stays empty.
            model.deleteEntryData(PUR_ENTRY_KEY);
            this.addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
            // 左侧组织数据
            this.buildLeftOrgData(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, "invorg");
            this.setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
        }
        // 左侧组织点击，同步右侧对账明细数据
        else if (ORG_ENTRY_KEY.equals(entryKey)) {
            // 获取左侧选择的行

            int[] selectedIndexs = grid.getEntryState().getSelectedRows();
            boolean isSelected = "true".equals(pageCache.get(IS_SELECTED));
            // Example: clicking org row 1 filters and stores 1; clicking row 1 again shows all
            // details and clears the flag; clicking row 2 instead filters by row 2. After a clear,
            // the next click on row 1 filters again because the flag is false.
            int previousSelect = pageCache.get(PREVIOUS_SELECT) == null ? -1 : Integer.parseInt(pageCache.get(PREVIOUS_SELECT));
            if (isSelected && selectedIndexs[0] == previousSelect) {
                // 再次点击同一行时取消组织过滤
                if (selectedIndexs[0] == previousSelect) {
                    // The clicked row is selected again so the grid keeps showing which
                    // organization was toggled.
                    grid.selectRows(selectedIndexs[0]);
                    List<DynamicObject> selectedRows = this.getSelectObject(CHECKSUM_ENTRY_KEY);
                    this.addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
                    this.setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
                    // 刷新界面
                    this.getView().updateView(ORG_ENTRY_KEY);
                    pageCache.put(IS_SELECTED, "false");
                } else {
                    pageCache.put(IS_SELECTED, "false");
                }
            } else {
                // 选中其他行，按组织过滤明细
                pageCache.put(IS_SELECTED, "true");
                pageCache.put(PREVIOUS_SELECT, String.valueOf(selectedIndexs[0])); // 更新上一次选中的行
                List<DynamicObject> selectedRows = this.getSelectObject(CHECKSUM_ENTRY_KEY);
                this.addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, true);
                this.setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
            }
        }
    }

    /**
     * Returns the row objects at the grid's selected indices, in the order the grid reports them.
     */
    private List<DynamicObject> getSelectObject(String entryKey) {
        EntryGrid grid = this.getControl(entryKey);
        IDataModel model = this.getModel();
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
        }
        return selectedRows;
    }

    /**
     * 关联明细查询添加明细数据
     *
     * @param model
     * @param selectedRows
     * @param entryKey
     */
    public void addDetailData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> selectedRows,
        String entryKey, String suffix, boolean isFilter) {
        // Fills the entry from the cached detail maps of the selected summary rows. Only keys that
        // are entry properties, other than id and seq, are copied, and with isFilter set only
        // details whose invorg3 equals the current left organization are kept. rowCount counts the
        // kept rows, so the row limit applies after filtering; over the limit the entry is left as
        // it was.
        int rowCount = 0;
        LowTimer timer = new LowTimer();
        List<String> propertiesentity =
            DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        Map<String, String> propertiesMap = new HashMap<String, String>();
        for (String property : propertiesentity) {
            if (!"id".equals(property) && !"seq".equals(property)) {
                propertiesMap.put(property, property);
            }
        }
        TableValueSetter vs = new TableValueSetter();
        DynamicObject currLeftData = model.getEntryCurrentRow(ORG_ENTRY_KEY);
        DynamicObject leftOrg = null;
        if (isFilter && null != currLeftData) {
            leftOrg = currLeftData.getDynamicObject("org");
        }
        List<Map<String, Object>> alldetail = new ArrayList<>(8);
        for (DynamicObject selectRow : selectedRows) {
            String groupKey = selectRow.getString(GROUPKEY);
            List<Map<String, Object>> detailCache = HandCheckUtil.getDetailCache(pageCache, groupKey);
            alldetail.addAll(detailCache);
        }

        for (Map<String, Object> detail : alldetail) {
            if (isFilter && null != leftOrg) {
                Object invOrgObj = detail.get("invorg3");
                if (!leftOrg.getPkValue().toString().equals(invOrgObj.toString())) {
                    continue;
                }
            }
            Set<Map.Entry<String, Object>> entrySet = detail.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // 3替换为当前分录标识
                String newKey = entry.getKey().replaceFirst("3", PUR_ENTRY_SUFFIX);
                if (null != propertiesMap.get(newKey)) {
                    vs.set(newKey, entry.getValue(), rowCount);
                }
            }
            rowCount++;
        }
        // 核对最大行
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");
        if (rowCount > maxCheckRow) {
            this.getView()
                .showTipNotification(MessageFormat.format(
                    ResManager.loadKDString("对账物料明细超过{0}行，请缩小过滤范围重新对账。", "PurHandCheckPlugin_29",
                        "scm-pur-formplugin"),
                    maxCheckRow));
            return;
        }
        timer.reset();
        model.deleteEntryData(entryKey);
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        timer.reset();
        // 刷新明细分录
        this.getView().updateView(entryKey);
        // Colours are reapplied after the refresh, because a rebuilt entry loses its cell styles.
        this.setStatusColumnFontColor(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
    }

    /**
     * 默认设置为全部选中
     *
     * @param entryKey
     * @param suffix
     */
    public void setSelect(String entryKey, String suffix) {
        // Selects every row of the entry, so a freshly loaded detail list is all taken into bills
        // or exports unless the user deselects rows; an empty entry selects nothing.
        LowTimer timer = new LowTimer();
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        if (null == col) {
            return;
        }
        EntryGrid grid = this.getView().getControl(entryKey);
        List<Integer> selectedList = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            selectedList.add(i);
        }
        if (selectedList.size() > 0) {
            int[] selected = CommonUtil.list2Array(selectedList);
            grid.selectRows(selected, 0);
        }
        log.info("设置选中行时间：" + timer.msValue());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes to the "recheck" confirmation opens the check center and closes this page.
        if ("recheck".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.openCheckCenter();
            this.getView().close();
        }

    }

    /**
     * With true, it rebuilds the check implementation from the extension fields and group changes
     * and keeps it. With false, it returns the kept instance and creates a plain one only when
     * none exists yet.
     */
    protected Icheck getCheck(boolean addExtendPlugin) {
        if (addExtendPlugin) {
            // 获得扩展插件
            List<IPurHandCheckSupport> handCheckPlugin = this.getExtendPlugin();
            // 获得扩展插件字段
            Set<String> entryFields = this.getAllExtendFields(handCheckPlugin);
            // 按实体获得扩展插件字段
            Map<String, Set<String>> entryFieldsMap = this.getExtendFieldsMap(handCheckPlugin);
            Map<String, Set<String>> extendGroups = this.getExtendCheckGroupFields(handCheckPlugin);
            Set<String> removeGroups = this.removeCheckGroupFields(handCheckPlugin);
            // 获取对账字段的实现类.
            check = new HandCheckImpl(entryFields, entryFieldsMap, extendGroups, removeGroups);
        } else {
            if (null == check) {
                check = new HandCheckImpl();
            }
        }

        return this.check;
    }

    /**
     * Merges each plugin's extra group fields by entity: plugins giving {pur_instock: [f1]} and
     * {pur_instock: [f2]} merge to {pur_instock: {f1, f2}}. Null or empty lists from a plugin are
     * skipped, though their entity key is still added.
     */
    protected Map<String, Set<String>> getExtendCheckGroupFields(List<IPurHandCheckSupport> handCheckPlugin) {
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        // 获取插件扩展分组字段
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                Map<String, List<String>> tempFieldsMap = p.getExtendCheckGroups();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }
                        extendFieldsMap.put(entityName, fieldsSet);
                    }

                }
            });
        }
        return extendFieldsMap;
    }

    /**
     * Collects, across all plugins, the group fields to remove, ignoring null or empty lists.
     */
    protected Set<String> removeCheckGroupFields(List<IPurHandCheckSupport> handCheckPlugin) {
        Set<String> extendFields = new HashSet<>(10);
        // 获取插件要移除的分组字段
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                List<String> tempFields = p.removeCheckGroups();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * 获得所有插件的查询字段
     * 
     * @return
     */
    protected Set<String> getAllExtendFields(List<IPurHandCheckSupport> handCheckPlugin) {
        // Unions the extra query fields of all plugins into one set, so duplicates collapse.
        Set<String> extendFields = new HashSet<>(10);
        // 获取插件扩展字段
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                List<String> tempFields = p.getExtendFields();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * 获取分录字段的map
     * 
     * @return
     */
    protected Map<String, Set<String>> getExtendFieldsMap(List<IPurHandCheckSupport> handCheckPlugin) {
        // Merges per-entity extra fields across plugins the same way as the group fields, by
        // uniting the sets for each entity name.
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        // 获取插件扩展字段
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                Map<String, List<String>> tempFieldsMap = p.getEntityExtendFieldsMap();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }
                        extendFieldsMap.put(entityName, fieldsSet);
                    }

                }
            });
        }
        return extendFieldsMap;
    }

    private List<IPurHandCheckSupport> getExtendPlugin() {
        // Builds a fresh proxy on every call, with PurHandCheckSupportImpl as the default and
        // SCM_PUR_HANDCHECK_SUPPORT as the extension point name.
        IPurHandCheckSupport defaultSupport = new PurHandCheckSupportImpl();
        PluginProxy<IPurHandCheckSupport> pluginProxy =
            PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
        return pluginProxy.getPlugins();
    }

    /**
     * 超链接点击打开对应单据或索赔明细
     *
     * @param hyperLinkEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        // The value is read from the current row of the clicked grid, without a row index. Order
        // numbers open pur_order, bill numbers open the entity named in srcbilltype3, and
        // out-stock numbers open pur_saloutstock or, when none is found, pur_salreturn. On the
        // summary grid, only deducttaxamount is handled: it shows the claim details of that row's
        // group in a modal form.
        IPageCache pageCache = this.getPageCache();
        EntryGrid grid = (EntryGrid)hyperLinkEvent.getSource();
        String property = hyperLinkEvent.getFieldName();
        Object val = grid.getModel().getValue(property);
        String gridKey = grid.getKey();
        switch (gridKey) {
            case PUR_ENTRY_KEY:
                if (val != null) {
                    if (property.startsWith("pobillno")) {
                        this.assembleBill("pur_order", val, true);
                    }
                    // 单据编号按源单类型打开源单
                    else if (property.startsWith("billno3") || property.equals("actbillno3")) {
                        String srcBillType = String.valueOf(grid.getModel().getValue("srcbilltype3"));
                        this.assembleBill(srcBillType, val, true);

                    } else if (property.startsWith("outbillno3")) {
                        // 出库单，找不到时打开销售退货单
                        boolean isFindBill = this.assembleBill("pur_saloutstock", val, false);
                        if (!isFindBill) {
                            this.assembleBill("pur_salreturn", val, true);
                        }
                    }
                }
                break;
            case CHECKSUM_ENTRY_KEY:
                if ("deducttaxamount".equals(property)) {
                    // 弹出索赔明细
                    Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
                    Map<String, Object> customParams = new HashMap<>(8);
                    // groupkey is read from the clicked summary row.
                    String groupKey = String.valueOf(grid.getModel().getValue(GROUPKEY, hyperLinkEvent.getRowIndex()));
                    List<Map<String, Object>> detailCache = HandCheckUtil.getDetailCache(pageCache, groupKey);

                    // Only cached details whose source type is a claim bill are passed on, as JSON
                    // under the pur_handcheck parameter.
                    List<Map<String, Object>> deductDetails = detailCache.stream()
                        .filter(detail -> deductBill.contains(detail.get("srcbilltype3"))).collect(Collectors.toList());
                    customParams.put("pur_handcheck", JSON.toJSONString(deductDetails));
                    this.getView()
                        .showForm(BillFormUtil.assembleShowDynamicFormParam("pur_invoice_deductdetail", customParams,
                            null, ShowType.Modal));
                }
                break;
            default:
                break;
        }

    }

    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        // Splits billNo on commas and looks the bills up by number. No match returns false, with a
        // message only if isShowMsg is set. One match opens the bill read-only in a new tab;
        // several matches open a list with the number passed as the billno parameter.
        boolean isFindBill = true;
        // 表单展示
        Map<String, Map<String, Object>> params = new HashMap<>(1);
        Map<String, Object> billNoMap = new HashMap<>(1);
        Object[] billNoObjs = null;
        if (null != billNo) {
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put("in", billNoObjs);
            params.put("billno", billNoMap);
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        if (cols == null || cols.size() == 0) {
            if (isShowMsg) {
                // 单据{0}不存在。
                this.getView().showMessage(MessageFormat.format(
                    ResManager.loadKDString("单据{0}不存在。", "PurHandCheckPlugin_21", "scm-pur-formplugin"), billNo));
            }
            isFindBill = false;
        } else {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
            BillShowParameter showParam;
            if (idList.size() == 1) {
                showParam = BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
                    idList.get(0).longValue(), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customeParam = new HashMap<>(1);
                customeParam.put("billno", billNo);
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
                this.getView().showForm(listParam);
            }
        }
        return isFindBill;
    }

    /**
     * 是否进行关联匹配对账
     */
    private boolean isMatch() {
        // Matching is the default: any unMatch parameter, even "false", turns it off.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object unMatch = params.get("unMatch");
        return null == unMatch;
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

}
