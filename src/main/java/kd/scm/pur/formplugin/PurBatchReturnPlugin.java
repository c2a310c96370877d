/*
 * Runs a batch return form built from a supplier tree, a header grid with one row per audited
 * in-stock or receipt bill, a hidden grid holding every line of those bills, a detail grid of the
 * lines being returned and a per-material sum grid. On first open it loads at once when a custom
 * filter or a "mall" after-sales request is passed; otherwise it opens a modal query page, whose
 * returned values go into the page cache that allotDynamicData reads to query and fill the grids.
 * Clicking header rows copies their lines into the detail grid and sums them. The return button
 * fetches conversion rules into a shared buffer in beforeItemClick, and itemClick opens a rule
 * list. That list's callback sends the lines with a positive return quantity, negated, to an API
 * and writes the results back onto the rows.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.formplugin.info.SumMaterailInfo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @description : 批量下推单据插件
 **/
public class PurBatchReturnPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener, RowClickEventListener {

    private Log log = LogFactory.getLog(this.getClass().getName());
    protected static final String RECEIVEQTY = "receiveqty";//下单页面收货数量
    protected static final String OPENSOURCE = "opensource";//打开列表的来源

    protected static final String ACTION_BOTPLIST = "botpList";//自动下推选择规则后回调页面
    /**
     * Format for the page-cache key that marks the first load as done. %S inserts the page id
     * upper-cased, so each page has its own key.
     */
    protected static String poped_flag = "scm_pur_bacthreturn_%S";//pageId标识
    protected static final String SOURCE_ENTITY_KEY = "source";//源单选择页面
    protected static final String ACTION_QUERYFILTER = "queryfilter";//关闭查询页面后回调标识

    /**
     * Instance buffer that carries the rule JSON from beforeItemClick to itemClick for the same
     * button press. Whatever was written last is what itemClick parses.
     */
    protected final StringBuilder botpRule = new StringBuilder();// 下推规则
    protected static final String TO_INWARE = "toInware";//下推入库单
    protected static final String TO_RECEIVE = "toReceive";//下推收货单

    /**
     * The grids share field names that differ only by suffix: the header grid has none, the detail
     * grid "1", the sum grid "2" and the all-lines grid "4". For example, the return quantity is
     * receiveqty1 in detail rows and receiveqty2 in sum rows.
     */
    protected static final String HEAD_ENTRY_ENTITY = "head_entryentity";;
    protected static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
    protected static final String SUFFIX_DETAIL = "1";
    protected static final char SUFFIX_DETAIL_CHAR = '1';
    protected static final String SUFFIX_SUM = "2";
    protected static final String SUFFIX_ALL = "4";
    protected static final char SUFFIX_ALL_CHAR = '4';
    protected static final String ALL_ENTRY_ENTITY = "all_entryentity";
    protected static final String SUM_ENTRY_ENTITY = "sum_matentryentity";

    /**
     * Joins material and unit ids into sum-grid group keys. It is also split on when a mall
     * order-entry id is turned into a sequence value.
     */
    public static final String PARTITION = "_";
    /**
     * Values stored under SOURCE_ENTITY_KEY in the page cache. assembleSourceEntityKey maps
     * INSTOCK to pur_instock and RECEIPT to pur_receipt.
     */
    public static final String INSTOCK = "1";
    public static final String RECEIPT = "2";

    //下推辅助api需要字段
    private static final String[] VALID_PRO = {"warehouse", "location", "lot", "project", "trace", "unit", "basicUnit", "note"};

    /**
     * Header and detail grids get both row-click and hyperlink listeners. entryRowClick acts only
     * on the header grid, so detail row clicks change nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        EntryGrid headGrid = this.getView().getControl(HEAD_ENTRY_ENTITY);
        headGrid.addRowClickListener(this);
        headGrid.addHyperClickListener(this);
        EntryGrid detailGrid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
        detailGrid.addHyperClickListener(this);
        detailGrid.addRowClickListener(this);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * The toolbar item baritemap1, which starts the return push, is shown only when
     * ApiConfigUtil.hasEASConfig() returns true.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, "baritemap1");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baritemap1");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache cache = getPageCache();
        super.afterCreateNewData(e);
        // The tree is reset to a single root node unless a tree-node reload has set
        // isTreeNodeClick to "1". That keeps the supplier nodes while one supplier is being
        // filtered.
        if (!"1".equals(cache.get("isTreeNodeClick"))) {
            TreeView treeView = this.getControl("treeviewap");
            TreeNode node = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReturnPlugin_0", "scm-pur-formplugin", new Object[0]));
            treeView.deleteAllNodes();
            treeView.addNode(node);
            treeView.focusNode(node);
        }
        // The per-page flag makes the branch below run once per page. Any later call with the flag
        // already "1" skips straight past it and loads nothing itself.
        String cacheKey = String.format(poped_flag, getView().getPageId());
        String poped = cache.get(cacheKey);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (!"1".equals(poped)) {
            getPageCache().put(cacheKey, "1");
            //表明是体系内单据的下推
            if (customParams.containsKey("customfilter")) {
                allotDynamicData();
            }
            //第三方跳转下推
            else {
                FormShowParameter showParameter = getView().getFormShowParameter();
                String source = (String) showParameter.getCustomParam("source");
                // The mall path locks the detail grid and hides the query button, so the lines
                // come only from the after-sales request.
                if (null != source && source.equals("mall")) {
                    //商城售后申请单-打开后不允许修改单据体
                    getPageCache().put("fromsource", "mall");
                    this.getView().setEnable(Boolean.FALSE, "detail_entryentity");
                    this.getView().setVisible(Boolean.FALSE, "baritemap");
                    // billid must be a numeric string. A missing or non-numeric value makes
                    // Long.valueOf throw before anything loads.
                    Long returnreqId = Long.valueOf((String) showParameter.getCustomParam("billid"));
                    QFilter idfilter = new QFilter("id", "=", returnreqId);
                    String selectProperties = "id,entryentity.pobillno,materialentry.qty,entryentity.poentryid,entryentity.pobillid";
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                            "mal_returnreq",
                            selectProperties,
                            new QFilter[]{idfilter});
                    if (obj == null) {
                        //不符合查询条件的
                        openQueryFilterPage(new HashMap<>());
                    } else {
                        // Only the first request line is used. Its order number goes into the
                        // cache as "pobillno", which assembleQueryFilter turns into a match filter
                        // on materialentry.pobillno.
                        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
                        if (entries.size() > 0) {
                            String pobillno = entries.get(0).getString("pobillno");
                            cache.put("pobillno", pobillno);
                            // The order status is looked up by the first request line's pobillid.
                            // It decides whether in-stock bills or receipts are queried.
                            DynamicObject purOrderDyn = QueryServiceHelper.queryOne(
                                    "pur_order",
                                    "id,logstatus",
                                    new QFilter[]{
                                            new QFilter("materialentry.pobillid", "=",entries.get(0).getString("pobillid"))});
                            String logStatus = purOrderDyn == null ? null : purOrderDyn.getString("logstatus");
                            // If the linked purchase order is fully or partly in stock, returns
                            // are made against in-stock bills ("1"). Otherwise, also when no
                            // order is found, they are made against receipts ("2").
                            if (LogisticsStatusEnum.ALLINSTOCK.getVal().equals(logStatus) || LogisticsStatusEnum.PARTINSTOCK.getVal().equals(logStatus)) {
                                cache.put(SOURCE_ENTITY_KEY, INSTOCK);
                            } else {
                                cache.put(SOURCE_ENTITY_KEY, RECEIPT);
                            }
                            allotDynamicData();
                        } else {
                            //不符合查询条件的
                            openQueryFilterPage(new HashMap<>());
                        }
                    }
                }
                //普通情况
                else {
                    openQueryFilterPage(new HashMap<>());
                }

            }
        }
    }

    /**
     * Opens pur_returnquery modally with the given map. closedCallBack handles its return under
     * ACTION_QUERYFILTER, copying the values into the cache and reloading.
     */
    public void openQueryFilterPage(HashMap map) {
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(
                "pur_returnquery", map, new CloseCallBack(this, ACTION_QUERYFILTER), ShowType.Modal));
    }

    /**
     * Opens the list of existing returns, pur_receipt_return when the cached source is RECEIPT and
     * pur_return otherwise. opensource tags the call as coming from this form.
     */
    public void openReturnListPage() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(OPENSOURCE, "batchReturn");
        String entityKey = "pur_return";
        if (RECEIPT.equals(getPageCache().get(SOURCE_ENTITY_KEY))) {
            entityKey = "pur_receipt_return";
        }
        this.getView().showForm(BillFormUtil.assembleShowListFormParam(entityKey, paramMap, null));
    }

    /**
     * Reloads every grid from the cache filters. It clears the grids, queries the source entity
     * with aliased fields ordered by bill number descending then line sequence, and fills the
     * tree, the header grid and the all-lines grid. The detail and sum grids stay empty until a
     * header row is clicked.
     */
    public void allotDynamicData() {
        clearData();
        String entityKey = assembleSourceEntityKey();
        IFormView view = this.getView();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                entityKey,
                assembleSelectFilds(entityKey),
                assembleQueryFilter(),
                "billno desc,materialentry.seq"
        );

        // With no result the grids are cleared again, the tree is reduced to its root and a tip is
        // shown. The model is not recreated on this path.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            clearData();
            bindTreeData(null);
            view.updateView();
            view.showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。", "PurBatchReturnPlugin_1", "scm-pur-formplugin", new Object[0]));
            return;
        }
        // createNewData runs between beginInit and endInit, so the fresh data is built in init
        // mode before rows are added.
        getModel().beginInit();
        getModel().createNewData();
        getModel().endInit();
        //供应商树
        if (!"1".equals(getPageCache().get("isTreeNodeClick"))) {
            bindTreeData(dynamicObjects);
        }
        //单据头
        bindEntityData(dynamicObjects, HEAD_ENTRY_ENTITY, "");
        //全部分录数据
        bindAllEntityData(dynamicObjects, "all_entryentity", SUFFIX_ALL);
        // Header rows were just replaced, so the grid's entry state, including the selected rows
        // entryRowClick reads, is cleared to match them.
        EntryGrid headEntry = this.getControl(HEAD_ENTRY_ENTITY);
        headEntry.clearEntryState();
    }

    /**
     * Each queried line becomes one row. DynamicFormUtil.batchBindData maps it against the grid's
     * property names with the given suffix, "4" for the all-lines grid.
     */
    public void bindAllEntityData(DynamicObjectCollection dynamicObjects, String entryentity, String suffix) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryentity).getDynamicObjectType());
        model.batchCreateNewEntryRow(entryentity, DynamicFormUtil.batchBindData(dynamicObjects, propertiesentity, suffix));
    }

    /**
     * 数据绑定，将合并后剩余的数据按照Bill id顺序注入 分录
     *
     * @param dynamicObjects 源单据集合
     * @param entryentity    分录标识
     * @param suffix        分录后缀
     */
    public void bindEntityData(DynamicObjectCollection dynamicObjects, String entryentity, String suffix) {
        // Builds one row per distinct billid, taking values from that bill's first line in query
        // order. For example, lines from bills A, A and B give two rows, with A's values from its
        // first line. A field is copied only when its alias plus the suffix is a property of the
        // grid, and the billid branch writes the same name the first branch would.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryentity).getDynamicObjectType());
        int rowCount = 0;
        Set<Object> idSet = new HashSet<>();
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (idSet.contains(dynamicObject.get("billid"))) {
                continue;
            }
            Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                if (propertiesentity.contains(entry.getKey() + suffix) && !"billid".equals(entry.getKey())) {
                    vs.set(entry.getKey() + suffix, entry.getValue(), rowCount);
                } else if (propertiesentity.contains(entry.getKey() + suffix) && "billid".equals(entry.getKey())) {
                    vs.set("billid" + suffix, entry.getValue(), rowCount);
                }
            }
            rowCount++;
            idSet.add(dynamicObject.get("billid"));
        }
        model.batchCreateNewEntryRow(entryentity, vs);
    }


    /**
     * 数据绑定，将源单据数据批量注入分录
     *
     * @param dynamicObjects 源单据集合
     * @param entryentity    分录标识
     * @param suffix        分录后缀
     */
    protected void bindDetailEntityData(DynamicObjectCollection dynamicObjects, String entryentity, String suffix) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryentity).getDynamicObjectType());
        model.batchCreateNewEntryRow(entryentity, DynamicFormUtil.batchBindData(dynamicObjects, propertiesentity, suffix));
    }

    /**
     * 数据绑定
     * @param dynamicObjects 全部分录中选中单据的行
     * @param entryentity    分录标识
     * @param suffix         分录后缀
     */
    protected void bindDetailEntityData(List<DynamicObject> dynamicObjects, String entryentity, String suffix) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryentity).getDynamicObjectType());
        DataEntityPropertyCollection properties = dynamicObjects.get(0).getDynamicObjectType().getProperties();
        TableValueSetter vs = new TableValueSetter();
        int rowIndex = 0;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // "fromsource" is set to "mall" only on the mall path of afterCreateNewData and removed
        // when the query button is used.
        String source=getPageCache().get("fromsource");

        //商城售后申请单：退货数量取自申请单分录
        HashMap<String,String> returnQtyMap = null;
        if (null != source && source.equals("mall")) {
            returnQtyMap = malReturnQtyByOrderEntry(showParameter);
            log.info("@@退货助手-售后申请单分录returnQtyMap："+returnQtyMap);
        }

        for (final DynamicObject bill : dynamicObjects) {
            //商城售后申请单：只绑定申请单关联的订单分录
            if (null != source && source.equals("mall")) {
                String key = bill.getString("poentryid4");
                if(StringUtils.isEmpty(key)){
                    continue;
                }
                //退货数量取自售后申请单
                String qty = null;
                if(returnQtyMap!=null){
                    qty=returnQtyMap.get(key);
                }
                if(qty==null){
                    qty="0";
                }
                for (IDataEntityProperty property : properties) {
                    // Names are lower-cased and every '4' becomes '1', turning an all-grid field
                    // such as "billid4" into the detail field "billid1". Only names that then
                    // exist in the detail grid are written.
                    String proName = property.getName().toLowerCase().replace('4', '1');
                    Object value = property.getValue(bill);
                    if ("receiveqty1".equals(proName)) {
                        vs.set("receiveqty1",qty , rowIndex);
                        // seq is set to the text before the first "_" in the order-entry id, e.g.
                        // "123_45" gives "123". An id without "_" is used whole, and the source
                        // line's own seq is not copied in this mode.
                        vs.set("seq",key.split(PARTITION)[0] , rowIndex);
                    } else if (!proName.equals("seq") && propertiesEntity.contains(proName)) {
                        vs.set(proName, value, rowIndex);
                    }
                }
            } else {
                for (IDataEntityProperty property : properties) {
                    String proName = property.getName().toLowerCase().replace('4', '1');
                    Object value = property.getValue(bill);
                    if (propertiesEntity.contains(proName)) {
                        vs.set(proName, value, rowIndex);
                    }
                }
            }
            rowIndex++;
        }
        model.batchCreateNewEntryRow(entryentity, vs);
        this.getView().updateView(entryentity);
    }

    /**
     * 查询售后申请单分录所有数量
     * @param showParameter 页面参数，含售后申请单id
     * @return 订单分录id与退货数量的映射
     */
    private HashMap<String, String> malReturnQtyByOrderEntry(FormShowParameter showParameter) {
        // Reads every line of the request ordered by line sequence. When two lines share a
        // poentryid, the later one overwrites the earlier quantity.
        HashMap<String, String> map = new HashMap<>();
        Long returnreqId = Long.valueOf((String) showParameter.getCustomParam("billid"));
        QFilter idfilter = new QFilter("id", "=", returnreqId);
        String selectProperties = "id,entryentity.material.id,entryentity.pobillno,entryentity.qty,entryentity.poentryid,entryentity.pobillid,entryentity.seq";
        DynamicObjectCollection returnReqOrderEntries = QueryServiceHelper.query(
                "mal_returnreq",
                selectProperties,
                new QFilter[]{idfilter},
                "entryentity.seq"
        );
        for (DynamicObject entry : returnReqOrderEntries) {
            map.put(entry.getString("entryentity.poentryid"), entry.getString("entryentity.qty"));
        }
        return map;
    }

    /**
     * 树数据绑定
     *
     * @param dynamicObjects 源单据集合
     */
    public void bindTreeData(DynamicObjectCollection dynamicObjects) {
        // Builds a root with id "0" and one child per distinct supplier id, in first-seen order of
        // the query rows and labelled with suppliername. A null or empty collection leaves only
        // the root.
        TreeView treeView = this.getControl("treeviewap");
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReturnPlugin_0", "scm-pur-formplugin", new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<TreeNode> treeNodes = new ArrayList<>();
            Set<String> nodeIdSet = new HashSet<>();
            for (final DynamicObject obj : dynamicObjects) {
                String supplierPk = obj.getString("supplier");
                if (nodeIdSet.contains(supplierPk)) {
                    continue;
                }
                nodeIdSet.add(supplierPk);
                // Child ids are supplier ids, which treeNodeClick stores in the cache as the
                // supplier filter. The root id "0" means no supplier filter.
                TreeNode node = new TreeNode("0", supplierPk, obj.getString("suppliername"));
                treeNodes.add(node);
            }
            treeView.addNodes(treeNodes);
            treeView.expand("0");
        }
    }

    /**
     * 将明细分录数据按照物料汇总
     * @param sumEntryEntity 汇总分录
     * @param suffixSum      汇总分录分录后缀
     */
    public void sumMaterialQty(final String sumEntryEntity, final String suffixSum) {
        // Rebuilds the sum grid from the detail grid. Rows are grouped by material and unit, and
        // each group's qty1 and receiveqty1 go to addQty and addReceiveQty on its SumMaterailInfo.
        // One sum row is written per group, in HashMap iteration order rather than detail-row
        // order.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(sumEntryEntity);
        DynamicObjectCollection detailEntryEntityCol = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
        Map<String, SumMaterailInfo> sumMaterialMap = new HashMap<>();
        for (final DynamicObject col : detailEntryEntityCol) {
            long materialId = DynamicObjectUtil.getDynamicObjectPk(col, "material1");
            long unitId = DynamicObjectUtil.getDynamicObjectPk(col, "unit1");
            // The group key is the material id and the unit id as decimal text joined by "_", e.g.
            // material 101 and unit 7 give "101_7".
            String key = String.valueOf(materialId) + PARTITION + String.valueOf(unitId);
            BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty1"));
            BigDecimal receiveQty = CommonUtil.getBigDecimalPro(col.get(RECEIVEQTY + SUFFIX_DETAIL));
            SumMaterailInfo sumMaterial = sumMaterialMap.get(key);
            // The first row of a group creates and registers its holder, and later rows with the
            // same key reuse it.
            if (sumMaterial == null) {
                sumMaterial = new SumMaterailInfo();
                sumMaterial.setKey(key).setMaterialId(materialId).setUnitId(unitId);
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
                sumMaterialMap.put(key, sumMaterial);
            } else {
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
            }
        }
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        for (Map.Entry<String, SumMaterailInfo> entry : sumMaterialMap.entrySet()) {
            vs.set("groupkey" + suffixSum, entry.getValue().getKey(), rowCount);
            vs.set("material" + suffixSum, entry.getValue().getMaterialId(), rowCount);
            vs.set("unit" + suffixSum, entry.getValue().getUnitId(), rowCount);
            vs.set("qty" + suffixSum, entry.getValue().getQty(), rowCount);
            vs.set(RECEIVEQTY + suffixSum, entry.getValue().getReceiveQty(), rowCount);
            rowCount++;
        }
        model.batchCreateNewEntryRow(sumEntryEntity, vs);
    }

    public QFilter[] assembleQueryFilter() {
        // Every query is limited to audited bills. Each cache value below adds a condition only
        // when it is present. Supplier, rcvorg and material must be numeric strings or
        // Long.valueOf throws.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        String entityKey = assembleSourceEntityKey();
        String supplier = getPageCache().get("supplier");
        if (null != supplier && !supplier.isEmpty()) {
            qFilter.and(new QFilter("supplier", "=", Long.valueOf(supplier)));
        }
        String billDate = getPageCache().get("billdate");
        if (null != billDate && !billDate.isEmpty()) {
            // billdate is the upper bound and billdatefrom the lower bound. Either may be given
            // alone.
            qFilter.and(new QFilter("billdate", "<=", DateUtil.string2date(billDate, null)));
        }

        String billDateFrom = getPageCache().get("billdatefrom");

        if (null != billDateFrom && !billDateFrom.isEmpty()) {
            qFilter.and(new QFilter("billdate", ">=", DateUtil.string2date(billDateFrom, null)));
        }
        String rcvOrg = getPageCache().get("rcvorg");
        if (null != rcvOrg && !rcvOrg.trim().isEmpty()) {
            qFilter.and(new QFilter("org", "=", Long.valueOf(rcvOrg)));
        }
        String material = getPageCache().get("material");
        if (null != material && !material.isEmpty()) {
            qFilter.and(new QFilter("materialentry.material", "=", Long.valueOf(material)));
        }
        String pobillno = getPageCache().get("pobillno");
        if (null != pobillno && !pobillno.trim().isEmpty()) {
            qFilter.and(new QFilter("materialentry.pobillno", "match", pobillno));
        }
        // 收货单退货时，排除已退货的收货单
        if ("pur_receipt".equals(entityKey)) {
            qFilter.and(new QFilter("isreturn", "!=", "1"));
        }
        // 最终组成一个权限组织范围
        List<Long> orglist = OrgUtil.getAllInvViewPermissionOrgs(entityKey);
        qFilter.and("org", "in", orglist);
        return new QFilter[]{qFilter};
    }


    public String assembleSelectFilds(String entityKey) {
        // The aliases give query columns the base names the grids use with their suffixes, such as
        // billid, supplier and entryid. The receipt list has no location field, and any key other
        // than the two shown selects "*", which assembleSourceEntityKey never produces.
        String selectFields = "*";
        switch (entityKey) {
            case "pur_instock":
                selectFields = "id billid,billno,billdate,org.id org,purorg.id purorg,supplier.id supplier,supplier.name suppliername,"
                        + "supplier.number suppliernumber,materialentry.id entryid,materialentry.material.id material,"
                        + "materialentry.materialdesc materialdesc,materialentry.qty qty,materialentry.unit.id unit,"
                        + "materialentry.basicunit.id basicunit,materialentry.basicqty,materialentry.warehouse warehouse,"
                        + "materialentry.location location,"
                        + "materialentry.pobillno pobillno,materialentry.pobillid pobillid,"
                        + "materialentry.poentryid poentryid,materialentry.srcbillid srcbillid,materialentry.srcentryid srcentryid";
                break;
            case "pur_receipt":
                selectFields = "id billid,billno,billdate,org.id org,purorg.id purorg,supplier.id supplier,supplier.name suppliername,"
                        + "supplier.number suppliernumber,materialentry.id entryid,materialentry.material.id material,"
                        + "materialentry.materialdesc materialdesc,materialentry.qty qty,materialentry.unit.id unit,"
                        + "materialentry.basicunit.id basicunit,materialentry.basicqty,materialentry.warehouse warehouse,"
                        + "materialentry.pobillno pobillno,materialentry.pobillid pobillid,"
                        + "materialentry.poentryid poentryid,materialentry.srcbillid srcbillid,materialentry.srcentryid srcentryid";
                break;
        }
        return selectFields;
    }

    protected String assembleSourceEntityKey() {
        // A missing or unknown cached source falls back to pur_instock, the same default used in
        // hyperLinkClick.
        String source = getPageCache().get(SOURCE_ENTITY_KEY);
        StringBuilder stringBuilder = new StringBuilder();
        if (null == source) {
            stringBuilder.append("pur_instock");
        } else {
            switch (source) {
                case INSTOCK:
                    stringBuilder.append("pur_instock");
                    break;
                case RECEIPT:
                    stringBuilder.append("pur_receipt");
                    break;
                default:
                    stringBuilder.append("pur_instock");
                    break;
            }
        }
        return stringBuilder.toString();
    }

    public List<DynamicObject> getSelectedData(final String entryKey) {
        // "Selected" here means a row whose return quantity receiveqty1 is above zero, not the
        // grid's row selection.
        List<DynamicObject> selectDynaObj = new ArrayList<>();
        IDataModel model = getModel();
        DynamicObjectCollection entryCols = model.getEntryEntity(entryKey);
        entryCols.forEach(entry -> {
            final BigDecimal qty = entry.getBigDecimal(RECEIVEQTY + SUFFIX_DETAIL);
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                selectDynaObj.add(entry);
            }
        });
        return selectDynaObj;
    }

    /**
     * 查询可用的下推规则
     *
     * @param targetBillType 目标单据类型
     * @return 规则查询结果
     */
    public String getBotpRule(String targetBillType) {
        // Returns "" when no row has a positive return quantity, and beforeItemClick reports that
        // as no rules. The same type string is sent both as srctype and as targetBillType.
        Map<String, Object> billInfoMap = getBillIdInfo();
        String rules = "";
        if (billInfoMap.size() > 0) {
            Map<String, Object> param = new HashMap<>();
            billInfoMap.put("srctype", targetBillType);
            billInfoMap.put("targetBillType", targetBillType);
            param.put("data", billInfoMap);
            param.put("code", "200");
            rules = ApiUtil.botpQuery(param);
        }
        return rules;
    }

    public Map<String, Object> getBillIdInfo() {
        // Gathers the distinct source entry ids from srcentryid1 and source bill ids from
        // srcbillid1 of the rows to return. Both are passed as strings in sets under "billId" and
        // "entryId".
        List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);
        Map<String, Object> dataMap = new HashMap<>(8);
        if (entryList.size() == 0) {
            return dataMap;
        }
        Set<String> entryIdSet = new HashSet<>();
        Set<String> billIdSet = new HashSet<>();
        for (DynamicObject entry : entryList) {
            String srcEntryId = String.valueOf(entry.get("srcentryid1"));
            if (StringUtils.isNotEmpty(srcEntryId)) {
                entryIdSet.add(srcEntryId);
                String billId = String.valueOf(entry.get("srcbillid1"));
                billIdSet.add(billId);
            }
        }
        dataMap.put("billId", billIdSet);
        dataMap.put("entryId", entryIdSet);
        return dataMap;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // In the header grid only billno opens a bill, the current source bill. In the detail grid
        // billno1 opens the source bill and pobillno1 opens pur_order. Any other field leaves
        // entityKey null, and showBillForm then does nothing.
        EntryGrid grid = (EntryGrid) hyperLinkClickEvent.getSource();
        String gridKey = grid.getKey();
        Object val = null;
        String entityKey = null;
        String property = hyperLinkClickEvent.getFieldName();
        String source = getPageCache().get(SOURCE_ENTITY_KEY);
        // Here only source "2" opens pur_receipt. Any other value, null included, opens
        // pur_instock, the same default as assembleSourceEntityKey.
        String entity = RECEIPT.equals(source) ? "pur_receipt" : "pur_instock";
        if (HEAD_ENTRY_ENTITY.equals(gridKey)) {
            val = grid.getModel().getValue(property);
            if ("billno".equals(property)) {
                entityKey = entity;
            }
            showBillForm(val, entityKey);
        } else if (DETAIL_ENTRY_ENTITY.equals(gridKey)) {
            val = grid.getModel().getValue(property);
            if ("billno1".equals(property)) {
                entityKey = entity;
            } else if ("pobillno1".equals(property)) {
                entityKey = "pur_order";
            }
            showBillForm(val, entityKey);
        }
    }

    public void showBillForm(final Object val, final String entityKey) {
        // Nothing opens without both a value and an entity key. Otherwise the bill is found by its
        // number and shown read-only in a new main tab.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("billno", val);
        DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
        this.getView().showForm(
                BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) dynaObject.getPkValue(), new HashMap<>(), null)
        );
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baritemap1":
                // 校验是否为商城售后申请单
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String source = (String) showParameter.getCustomParam("source");
                // A linked after-sales request already marked finished, which
                // writeBackMalReturnReq does after a fully successful push, blocks any further
                // push from this form.
                if ("mall".equals(source)) {
                    Long returnreqId = Long.valueOf((String) showParameter.getCustomParam("billid"));
                    QFilter idfilter = new QFilter("id", "=", returnreqId);
                    String selectProperties = "cfmstatus,billno";
                    DynamicObject malReturnReqDyn = QueryServiceHelper.queryOne(
                            "mal_returnreq",
                            selectProperties,
                            new QFilter[]{idfilter});
                    if (malReturnReqDyn != null && ReturnStatusEnum.FINISH.getVal().equals(malReturnReqDyn.getString("cfmstatus"))) {
                        this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("关联的售后申请单{0}{1}。", "PurBatchReturnPlugin_11", "scm-pur-formplugin", new Object[0]),
                                malReturnReqDyn.getString("billno"),
                                ResManager.loadKDString("确认状态为已完成，不允许下推。", "PurBatchReturnPlugin_12", "scm-pur-formplugin", new Object[0])));
                        evt.setCancel(true);
                        return;
                    }
                }


                EntryGrid grid = this.getView().getControl(HEAD_ENTRY_ENTITY);
                int[] selectRows = grid.getSelectRows();
                // Each failed check cancels the click and ends it with its own message.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请选中一条数据才能执行下推退货。", "PurBatchReturnPlugin_2", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                IDataModel model = getModel();
                // zeroFlag stays true only if no detail row has a return quantity above zero, so
                // an empty detail grid also cancels the click.
                boolean zeroFlag = true;
                DynamicObjectCollection entryCols = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
                for (final DynamicObject check : entryCols) {
                    if (BigDecimal.ZERO.compareTo(check.getBigDecimal(RECEIVEQTY + SUFFIX_DETAIL)) < 0) {
                        zeroFlag = false;
                    }
                }
                if (zeroFlag) {
                    this.getView().showMessage(ResManager.loadKDString("检测发现选择的行未填写退货数量，无需生成退货单。", "PurBatchReturnPlugin_3", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                // The buffer belongs to this plugin instance. It is cleared here and refilled, and
                // itemClick reads whatever was last written.
                botpRule.setLength(0);
                String billType = assembleSourceEntityKey();
                // In-stock sources ask for rules targeting "inware". Any other source asks for
                // "receive", matching the branch itemClick takes later.
                if ("pur_instock".equals(billType)) {
                    botpRule.append(getBotpRule("inware"));
                } else {
                    botpRule.append(getBotpRule("receive"));
                }
                String receiveRules = botpRule.toString();
                // The click is not cancelled on this path. itemClick still runs, parses the same
                // buffer and stops on its own when no rules can be read.
                if (StringUtils.isEmpty(receiveRules) || "[]".equals(receiveRules)) {
                    this.getView().showMessage(ResManager.loadKDString("没有查询到可用的转换规则。", "PurBatchReturnPlugin_4", "scm-pur-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        List<Object> list;
        switch (itemKey) {
            // Reopening the query page re-enables the detail grid and drops the mall marker, so
            // later loads and pushes follow the normal path and skip the request write-back.
            case "baritemap":
                openQueryFilterPage(new HashMap<>());
                this.getView().setEnable(Boolean.TRUE, "detail_entryentity");
                getPageCache().remove("fromsource");
                break;
            case "baritemap1":
                try {
                    String receiveRules = botpRule.toString();
                    // The Jackson result is discarded. The call only makes text that is not a JSON
                    // list, such as an empty buffer, throw into the catch and show the no-rules
                    // message.
                    JacksonJsonUtil.fromJson(receiveRules, List.class);
                    list = JSONArray.fromObject(receiveRules);
                } catch (Exception e) {
                    this.getView().showMessage(ResManager.loadKDString("没有查询到可用的转换规则。", "PurBatchReturnPlugin_4", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                if (list == null || list.size() <= 0) {
                    return;
                }
                // Only the first element's "error" field is checked. A non-empty value there means
                // the rule query failed, and no list is opened.
                Object errorMsg = ((JSONObject) list.get(0)).get("error");
                if (errorMsg == null || StringUtils.isEmpty(String.valueOf(errorMsg))) {
                    String billTypeSource = assembleSourceEntityKey();
                    if ("pur_instock".equals(billTypeSource)) {
                        openBotpListPage(list, "inware");
                    } else {
                        openBotpListPage(list, "receive");
                    }
                } else {
                    this.getView().showMessage(ResManager.loadKDString("没有查询到可用的转换规则。", "PurBatchReturnPlugin_4", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                break;

            case "baritemap2":
                openReturnListPage();
                break;

            default:
                break;
        }
    }

    protected void openBotpListPage(List<Object> ruleList, String toBillType) {
        // The rule list page receives the rules and the target type, and closedCallBack reads
        // "rule" and "tobilltype" from its return under ACTION_BOTPLIST.
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // isTreeNodeClick must be "1" before allotDynamicData runs, so the reload keeps the tree,
        // and it is set back to "0" afterwards. Clicking the root does not set it, so the tree is
        // rebuilt from the unfiltered result.
        Object nodeId = evt.getNodeId();
        if (!nodeId.equals("0")) {
            getPageCache().put("isTreeNodeClick", "1");
            getPageCache().put("supplier", nodeId.toString());
        } else {
            getPageCache().remove("supplier");
        }
        allotDynamicData();
        TreeView treeView = this.getControl("treeviewap");
        // The node is refocused by id after the reload. The new TreeNode object only carries that
        // id, with parent "0".
        treeView.focusNode(new TreeNode("0", evt.getNodeId().toString(), ""));
        getPageCache().put("isTreeNodeClick", "0");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        final IDataModel model = grid.getModel();
        String entryKey = grid.getKey();
        final int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        switch (entryKey) {
            case HEAD_ENTRY_ENTITY:
                // The detail grid is emptied on every header click. The detail and sum grids are
                // rebuilt only when at least one row is selected, so a click that clears the
                // selection leaves the previous sum rows in place.
                model.deleteEntryData(DETAIL_ENTRY_ENTITY);
                if (selectedIndexs.length > 0) {
                    List<String> selectedBillIds = new ArrayList<>(selectedIndexs.length);
                    DynamicObjectCollection col = model.getEntryEntity(entryKey);
                    for (int i = 0; i < selectedIndexs.length; i++) {
                        selectedBillIds.add(col.get(selectedIndexs[i]).getString("billid"));
                    }
                    DynamicObjectCollection allEntitys = this.getModel().getEntryEntity("all_entryentity");
                    // Detail rows are taken from the hidden all-lines grid by matching billid4
                    // against the selected header rows' billid values, with no new query.
                    bindDetailEntityData(allEntitys.stream()
                            .filter(node -> selectedBillIds.contains(node.get("billid4")))
                            .collect(Collectors.toList()), DETAIL_ENTRY_ENTITY, SUFFIX_DETAIL);
                    sumMaterialQty(SUM_ENTRY_ENTITY, SUFFIX_SUM);
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is checked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case RECEIVEQTY + SUFFIX_DETAIL:
                BigDecimal qty1 = (BigDecimal) this.getModel().getValue("qty1", rowIndex);
                // A return quantity above the row's qty1 is reset to 0, e.g. qty1 10 accepts 10
                // but turns 12 into 0. The reset fires this event again with 0, which passes the
                // check.
                if (qty1.compareTo((BigDecimal) newValue) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("退货数量必须小于或等于收货/入库数量。", "PurBatchReturnPlugin_5", "scm-pur-formplugin", new Object[0]));
                    this.getModel().setValue(name, 0, rowIndex);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ACTION_QUERYFILTER:
                // A null return, such as a closed query page, leaves the cache and the grids
                // unchanged.
                if (returnData == null) {
                    return;
                }
                IPageCache cache = getPageCache();
                // Each returned value is stored in the cache as text, which assembleQueryFilter
                // reads back. A return that is not a Map still triggers a reload with the cache as
                // it was.
                Map<String, Object> map = (returnData instanceof Map) ? (Map<String, Object>) returnData : new HashMap<>();
                for (final Map.Entry<String, Object> entry : map.entrySet()) {
                    cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
                allotDynamicData();
                // The supplier filter is dropped right after the load, so a supplier chosen on the
                // query page narrows only this load. Later loads depend on tree clicks.
                getPageCache().remove("supplier");
                break;
            case ACTION_BOTPLIST:
                if (returnData != null) {
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    Object ruleNumber = result.get("rule");
                    // Without a chosen rule nothing is pushed. The type returned by the list picks
                    // the push, and any other type is ignored.
                    if (ruleNumber == null) {
                        return;
                    }
                    Object toBillType = result.get("tobilltype");
                    if ("inware".equals(toBillType)) {
                        toInware(String.valueOf(ruleNumber));
                    } else if ("receive".equals(toBillType)) {
                        toRecive(String.valueOf(ruleNumber));
                    }
                }
                break;
        }
    }

    public void toInware(String botpNumber) {
        // Does nothing when no row has both a positive return quantity and a source entry id.
        // Otherwise the grouped lines go to the in-stock push API together with the rule number,
        // and the reply is applied to the grids.
        Map<String, Object> billInfoMap = getBillInfo();
        if (billInfoMap.size() > 0) {
            billInfoMap.put("botpNumber", botpNumber);
            billInfoMap.put("source", "batchReturn");
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "inware");
            param.put("billtype", "pur_outstock");
            param.put("data", billInfoMap);
            param.put("action", "toInware");
            param.put("code", "200");
            String msg = ApiUtil.purSaloutToInware(param);
            handleResult(msg);
        }
    }

    public void toRecive(String botpNumber) {
        // Same as toInware, but the lines are tagged for the receipt push and sent to
        // ApiUtil.purSaloutToRec.
        Map<String, Object> billInfoMap = getBillInfo();
        if (billInfoMap.size() > 0) {
            billInfoMap.put("botpNumber", botpNumber);
            billInfoMap.put("source", "batchReturn");
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "receive");
            param.put("billtype", "pur_outstock");
            param.put("data", billInfoMap);
            param.put("action", "toReceive");
            param.put("code", "200");
            String msg = ApiUtil.purSaloutToRec(param);
            handleResult(msg);
        }
    }

    public void handleResult(String msg) {
        // A null reply changes nothing. The reply is read as a map from line entry id to result,
        // applied first to the detail grid and then to the all-lines grid.
        if (msg == null) {
            return;
        }
        try {
            Map<String, Object> map = JacksonJsonUtil.fromJson(msg, Map.class);
            dealDataByMsg(map, DETAIL_ENTRY_ENTITY, SUFFIX_DETAIL);
            dealDataByMsg(map, ALL_ENTRY_ENTITY, SUFFIX_ALL);

            //有售后申请单关联,并且是最后一笔生单成功后，更改售后申请单
            String source = getPageCache().get("fromsource");
            if (null != source && source.equals("mall")) {
                writeBackMalReturnReq(map, DETAIL_ENTRY_ENTITY, SUFFIX_DETAIL);
            }

        } catch (Exception e) {
            // Any failure, including one from the write-back save, is rethrown as a business
            // exception that carries the raw reply text.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("返回数据{0}{1}。", "PurBatchReturnPlugin_6", "scm-pur-formplugin", new Object[0]), "==>", msg));
        }

    }

    private void writeBackMalReturnReq(Map<String, Object> map, String entryKey, String index) {
        // Error texts are collected once each, as dealDataByMsg does. A row with no entry in the
        // reply counts as having no error.
        IDataModel model = getModel();
        DynamicObjectCollection cols = model.getEntryEntity(entryKey);
        StringBuilder msgSB = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            Long srcEntryId = col.getLong("entryid" + index);
            String srcEntryIdStr = String.valueOf(srcEntryId);
            String errorMsg = null;
            Map<String, Object> msgMap = (Map<String, Object>) map.get(srcEntryIdStr);
            if (msgMap != null && msgMap.get("error") != null) {
                errorMsg = String.valueOf(msgMap.get("error"));
            }
            if (errorMsg == null || errorMsg.length() == 0) {

            } else {
                if (!msgSB.toString().contains(errorMsg)) {
                    msgSB.append(errorMsg).append(";\n");
                }
            }
        }
        // Only when no detail row reported an error is the request loaded by its billid, marked
        // finished and saved. After that, beforeItemClick blocks further pushes for it.
        if (msgSB.length() == 0) {
            String mallReturnReqId = (String) this.getView().getFormShowParameter().getCustomParam("billid");
            DynamicObject malReturnReqDyn = BusinessDataServiceHelper.loadSingle(
                    mallReturnReqId,
                    "mal_returnreq");
            if (null != malReturnReqDyn) {
                malReturnReqDyn.set("cfmstatus", ReturnStatusEnum.FINISH.getVal());
                SaveServiceHelper.save(new DynamicObject[]{malReturnReqDyn});
            }
        }
    }

    public void dealDataByMsg(Map<String, Object> map, String entryKey, String index) {
        // Looks up each row's result by the text of its entryid column with the given suffix. It
        // writes the target bill number, type label, status and reason, and a row with no result
        // has only its reason cleared.
        IDataModel model = getModel();
        DynamicObjectCollection cols = model.getEntryEntity(entryKey);
        StringBuilder msgSB = new StringBuilder();
        String srcEntryIdStr = null;
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            Long srcEntryId = col.getLong("entryid" + index);
            srcEntryIdStr = String.valueOf(srcEntryId);
            String errorMsg = null;
            Object billNumber = null;
            Map<String, Object> msgMap = (Map<String, Object>) map.get(srcEntryIdStr);
            if (msgMap != null) {
                errorMsg = msgMap.get("error") == null ? null : String.valueOf(msgMap.get("error"));
                billNumber = msgMap.get("billnumber");
                model.setValue("tobillno" + index, billNumber, i);
                if (TO_RECEIVE.equals(msgMap.get("billtype"))) {
                    model.setValue("tobilltype" + index, ResManager.loadKDString("收货单", "PurBatchReturnPlugin_7", "scm-pur-formplugin", new Object[0]), i);
                } else if (TO_INWARE.equals(msgMap.get("billtype"))) {
                    model.setValue("tobilltype" + index, ResManager.loadKDString("入库单", "PurBatchReturnPlugin_8", "scm-pur-formplugin", new Object[0]), i);
                }
                model.setValue("tobillstatus" + index, msgMap.get("billstatus"), i);
            }
            if (errorMsg == null || errorMsg.length() == 0) {
                model.setValue("reason" + index, null, i);
            } else {
                model.setValue("reason" + index, errorMsg, i);
                // Each distinct error is appended once, prefixed by its bill number the first time
                // that number appears. For example, two rows failing with "E" for bill "B1" add
                // "B1E;\n" once.
                if (!msgSB.toString().contains(errorMsg)) {
                    if (billNumber != null && !msgSB.toString().contains(billNumber.toString())) {
                        msgSB.append(billNumber);
                    }
                    msgSB.append(errorMsg).append(";\n");
                }
            }
        }
        // The all-lines pass only updates rows, so the user sees a single success or failure
        // message, the one from the detail pass.
        if (SUFFIX_ALL.equals(index)) {
            return;
        }
        IFormView view = this.getView();
        if (msgSB.length() == 0) {
            view.showSuccessNotification(ResManager.loadKDString("生成成功。", "PurBatchReturnPlugin_9", "scm-pur-formplugin", new Object[0]));
        } else {
            view.showMessage(ResManager.loadKDString("生成单据失败。", "PurBatchReturnPlugin_10", "scm-pur-formplugin", new Object[0]), msgSB.toString(), MessageTypes.Default);
        }
    }

    public Map<String, Object> getBillInfo() {
        // Only rows with a return quantity above zero and a non-blank srcentryid1 are sent. Each
        // goes into the map under its entryid1, so rows sharing that id overwrite one another.
        List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);
        Map<String, Object> dataMap = new HashMap<>(8);
        for (final DynamicObject entry : entryList) {
            Map<String, Object> detailMap = new HashMap<>();
            Object srcEntryId = entry.get("srcentryid1");
            if (srcEntryId == null || srcEntryId.toString().trim().isEmpty()) {
                continue;
            }
            // Each field is read lower-cased with the detail suffix. A missing value is sent as "",
            // and a base-data object is sent as its number.
            for (String property : VALID_PRO) {
                Object val = entry.get(property.toLowerCase() + SUFFIX_DETAIL);
                if (null == val) {
                    detailMap.put(property, "");
                } else if (val instanceof DynamicObject) {
                    Object number = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
                    detailMap.put(property, number);
                } else {
                    detailMap.put(property, val);
                }
            }
            BigDecimal receiveQty = CommonUtil.getBigDecimalPro(entry.get(RECEIVEQTY + SUFFIX_DETAIL));
            final String entryIdStr = entry.getString("entryid1");
            final String billIdStr = entry.getString("billid1");
            // "entryId" and "billid" name the upstream line and bill. "srcEntryId" and "srcBillId"
            // name this in-stock or receipt line and bill.
            detailMap.put("entryId", srcEntryId);
            detailMap.put("billid", entry.get("srcbillid1"));
            // The return quantity is sent negated, e.g. a return of 3 goes out as -3.
            detailMap.put("qty", receiveQty.multiply(new BigDecimal("-1")));
            detailMap.put("srcEntryId", entryIdStr);
            detailMap.put("srcBillId", billIdStr);
            dataMap.put(entryIdStr, detailMap);
            // These parses send nothing. They throw NumberFormatException when entryid1 or billid1
            // is not numeric, which stops the push before any request.
            Long.valueOf(entryIdStr);
            Long.valueOf(billIdStr);
        }
        return groupDataBySrcBillId(dataMap);
    }

    public Map<String, Object> groupDataBySrcBillId(Map<String, Object> dataMap) {
        Map<String, Object> groupedData = new HashMap<>();
        dataMap.forEach((key, val) -> {
            Map<String, Object> data = (Map<String, Object>) val;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(data);
            groupedData.put(srcBillId, list);
        });
        return groupedData;
    }

    private void clearData() {
        // Empties all four grids so that a reload starts from no rows. allotDynamicData depends on
        // this, since it only adds rows and never replaces them.
        IDataModel model = this.getModel();
        model.deleteEntryData(SUM_ENTRY_ENTITY);
        model.deleteEntryData(ALL_ENTRY_ENTITY);
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        model.deleteEntryData(HEAD_ENTRY_ENTITY);
    }
}
