/*
 * Form plugin for a batch receiving page. It lists supplier delivery bills in a supplier tree and
 * four entry grids (head, detail, all entries, material sums), and pushes selected detail rows
 * into receiving or inbound bills. allotDynamicData loads bills through extension-point steps into
 * the head and all-entries grids. Clicking head rows copies the matching all-entries rows into the
 * detail grid and rebuilds the sums grid. Push buttons check the selection and open a
 * conversion-rule picker; its close callback calls a remote API, a scene handler or an auto-push,
 * writes the returned bill numbers back into the grids and posts rejected quantities to the
 * delivery bills. Receivable quantities live per page id in two app caches, and page-cache keys
 * carry other state between events.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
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
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.common.ReceiptUtil;
import kd.scm.pur.formplugin.batchreceive.BatchFillEntryHelper;
import kd.scm.pur.formplugin.batchreceive.DeliveryAssistantSupportDefault;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetData;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetEASTransferProperty;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetFilter;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetSelector;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetXHTransferProperty;
import kd.scm.pur.formplugin.batchreceive.PluginExtendHelper;
import kd.scm.pur.formplugin.batchreceive.PurBatchReceiveContext;
import kd.scm.pur.formplugin.batchreceive.ShelfLifeDateUtil;
import kd.scm.pur.formplugin.info.SumMaterailInfo;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.pur.bean.PurDeliveryAssistantBotpParams;
import kd.sdk.scm.pur.extpoint.IDeliveryAssistantSupport;

/**
 * Implements the tree node, hyperlink and row click listener interfaces so that registerListener
 * can register this same instance on the supplier tree and on the head and detail grids.
 */
@SdkDeprecated
public class PurBatchReceiveEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(PurBatchReceiveEditPlugin.class);
    // 主单据头实体
    private static final String HEAD_ENTRY_ENTITY = "head_entryentity";
    // 单据明细实体
    private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
    /**
     * Grid field names are a base name plus a grid suffix: "1" for the detail grid, "4" for the
     * all-entries grid and "2" for the sums grid, so "receiveqty" + "1" gives "receiveqty1".
     */
    private static final String SUFFIX__DETAIL = "1";
    // 单据所有分录实体
    private static final String ALL_ENTRY_ENTITY = "all_entryentity";
    private static final String SUFFIX_ALL = "4";
    // 单据汇总实体
    private static final String SUM_ENTRY_ENTITY = "sum_matentryentity";
    private static final String SUFFIX_SUM = "2";
    // 自定义动作
    private static final String ACTION_QUERYFILTER = "queryfilter";
    private static final String ACTION_REJECTED = "rejected";
    private static final String ACTION_BOTPLIST = "botpList";
    private static final String TO_INWARE = "toInware";
    private static final String TO_RECEIVE = "toReceive";
    /**
     * Base name of the receiving quantity field; it is always joined with one of the grid suffixes
     * before use.
     */
    private static String RECEIVEQTY = "receiveqty";
    /**
     * Page cache key handed to the context as isFirst. allotDynamicData reads it before writing
     * "1", so only the first load of a page sees null.
     */
    private static final String IS_FIRST = "isFirst";
    // 需要支持批填的字段
    private static final String[] NEED_BATCH_FILL_PRO = {"receiveqty1", "warehouse1", "location1", "lot1"};
    // 剩余可收货数量缓存
    protected IAppCache restOfReceiveQtyCache = AppCache.get("restOfReceiveQty");
    // 原始可收货数量缓存
    protected IAppCache originReceiveQtyCache = AppCache.get("originReceiveQty");

    /**
     * Format for the per-page "already loaded" flag key. %S upper-cases the page id, so page id
     * "ab12" gives "scm_pur_bacthreceive_AB12".
     */
    private static final String poped_flag = "scm_pur_bacthreceive_%S";

    /**
     * Created on the first getPluginExtendHelper call only; later calls return the same helper and
     * ignore the context they pass.
     */
    private PluginExtendHelper pluginExtendHelper = null;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The joint channel id is stored in the page cache by afterCreateNewData; when it is
        // missing the default channel id is used instead.
        String jointchanneldata = this.getView().getPageCache().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        // A channel of joint type "self" switches the page to the CQ buttons; any other channel
        // shows the non-CQ buttons and the warehouse and location columns.
        boolean isCQ = SystemJointChannelHelper.hasSpecJointType(jointchanneldata, "self");
        this.setVisible(isCQ);

    }

    /**
     * Shows one set of toolbar items and hides the other according to isCQ, so exactly one of the
     * two push paths is offered.
     */
    private void setVisible(boolean isCQ) {
        this.getView().setVisible(isCQ, new String[]{"bar_to_cq_instock", "bartocqreceipt"});
        this.getView().setVisible(!isCQ, new String[]{"baritemap1", "bar_to_inware", "location1", "warehouse1"});
        // 默认隐藏批次字段
        Boolean enablelotSysParam = ParamUtil.getBooleanParam("eae607fb000143ac", "enablelot");
        // The lot column stays hidden unless the lot system parameter is on and a CQ SCM
        // configuration exists; the parameter result is unboxed here.
        if (!enablelotSysParam || !ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lot1"});
        }
    }

    /**
     * Runs when the page data is created: records the mall-order source, resets the supplier tree
     * and loads the bills once per page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache cache = this.getPageCache();
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The flag is kept in the page cache because allotDynamicData later reads it to keep only
        // the entries ticked on the mall order.
        if ("mal_order".equals(customParams.get("sourceBill"))) {
            cache.put("sourceBill", "mal_order");
        }
        // 非树节点点击时重建树
        if (!"1".equals(cache.get("isTreeNodeClick"))) {
            // A refresh caused by a tree click keeps the tree as it is; any other refresh starts
            // again from a lone root node with id "0".
            TreeView treeView = this.getControl("treeviewap");
            TreeNode node = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin"));
            treeView.deleteAllNodes();
            treeView.addNode(node);
            treeView.focusNode(node);
        }
        // 每个页面只加载一次数据
        String cacheKey = String.format(poped_flag, getView().getPageId());
        // The computed key is cached under "cacheKey" so later events can find the same per-page
        // flag.
        cache.put("cacheKey", cacheKey);
        String poped = cache.get(cacheKey);
        // The bills are loaded only while the flag is not "1"; the flag is written after loading,
        // so later data re-creation on the same page skips the query.
        if (!"1".equals(poped)) {
            Object jointchanneldata = customParams.get("jointchanneldata");
            if (jointchanneldata == null) {
                jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
            }
            // The channel id is cached as text so afterBindData and openBotpListPage read the same
            // value; String.valueOf turns the custom parameter into its text form.
            this.getView().getPageCache().put("jointchanneldata", String.valueOf(jointchanneldata));
            allotDynamicData(false);
            this.getPageCache().put(cacheKey, "1");
        }
        // Loading fills the grids through the model, so the change flag is cleared to keep the
        // page from counting as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Lazily builds the shared PluginExtendHelper; only the context of the first call is used.
     */
    protected PluginExtendHelper getPluginExtendHelper(PurBatchReceiveContext context) {
        if (pluginExtendHelper == null) {
            pluginExtendHelper = new PluginExtendHelper(context);
        }
        return pluginExtendHelper;
    }

    /**
     * Runs before a toolbar item is processed and cancels the event when the selection cannot go
     * through the chosen action.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The rejection check may cancel the event, yet the checks below still run for the same
        // event.
        if (ACTION_REJECTED.equals(itemKey)) {
            // 不合格处理校验
            checkIsRejected(evt);
        }

        // 校验明细中各收货组织的单据状态参数是否一致
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        // All rows of the detail grid are checked here, not only the selected ones, so the whole
        // detail set must agree.
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        if (null == datas || datas.length == 0) {
            return;
        }

        // Receiving org ids are collected whether org1 holds a loaded object (its id) or a raw id
        // value; null orgs are ignored.
        Set<String> recOrgIdSet = new HashSet<String>(8);
        for (DynamicObject bill : datas) {
            Object org = bill.get("org1");
            if (org instanceof DynamicObject) {
                String orgId = ((DynamicObject) org).getString("id");
                recOrgIdSet.add(orgId);
            } else if (org != null) {
                String orgId = String.valueOf(org);
                recOrgIdSet.add(orgId);
            }
        }
        if (!recOrgIdSet.isEmpty()) {
            // Reads the receiving-bill status parameter for each org; if two orgs return different
            // values the action is cancelled, because one push must use a single target status.
            Map<String, String> billstatusMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);

            if (billstatusMap != null && !billstatusMap.isEmpty()) {
                // 若各组织的参数设置不同，则报错提示
                String firstValue = null;
                // Compares every value with the first one; for example values "A", "A", "B" stop
                // at the third and cancel.
                for (String value : billstatusMap.values()) {
                    if (firstValue == null) {
                        firstValue = value;
                    } else {
                        if (!firstValue.equals(value)) {
                            // 返回不通过
                            evt.setCancel(true);
                            this.getView()
                                    .showMessage(ResManager.loadKDString("所选数据收货方的系统参数“生成下游单单据状态”设置不同，请分开操作。", "PurBatchReceiveEditPlugin_36", "scm-pur-formplugin"));
                            return;
                        }
                    }
                }
            }
        }

        // 商品类采购与非商品类采购，不能混合生成入库
        if ("baritemap1".equals(itemKey) || "bartocqreceipt".equals(itemKey)
                || "bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey)) {
            // The three mix checks run only for the receive and inbound push buttons; each failing
            // check has already shown its message.
            if (!receiveCheckIsGoodsBizTypeOnly(itemKey, datas)) {
                evt.setCancel(true);
                return;
            }

            // 工序委外单与非工序委外单，不能混合生成收货\入库
            if (!checkIsOmBizTypeOnly(itemKey, datas)) {
                evt.setCancel(true);
                return;
            }

            // 产品委外单\工序委外单和非产品委外单\工序委外单，不能混合生成入库
            if (!checkIsCpOmBizTypeOnly(itemKey, datas)) {
                // A mix of product or process outsourcing rows with other rows blocks only the two
                // inbound buttons; receiving buttons still go ahead.
                if ("bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey)) {
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Dispatches form operations by operate key; unknown keys do nothing.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // An empty operate key ends processing before the switch.
        if (key.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        switch (key) {
            case ACTION_QUERYFILTER:
                openQueryFilterPage();
                break;
            // Opens the receiving bill list in a new main tab with an empty custom parameter map.
            case "goto_receive":
                Map<String, Object> param = new HashMap<String, Object>();
                ListShowParameter listpar = new ListShowParameter();
                listpar.setBillFormId("pur_receipt");
                listpar.setCustomParams(param);
                listpar.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(listpar);
                break;
            case "to_receive":
                // 生成收货单
                String sourceentityname = ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25", "scm-pur-formplugin");
                String targetentityName = ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26", "scm-pur-formplugin");
                doReceiveAndInware(args, "order", "receive", sourceentityname, targetentityName, ACTION_BOTPLIST);
                break;
            case "to_inware":
                // 生成入库单
                sourceentityname = ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25", "scm-pur-formplugin");
                targetentityName = ResManager.loadKDString("采购入库单", "PurBatchReceiveEditPlugin_27", "scm-pur-formplugin");
                doReceiveAndInware(args, "order", "inware", sourceentityname, targetentityName, ACTION_BOTPLIST);
                break;
            case "to_cq_receive":
                // The CQ paths pass no display names and use their own callback ids, which
                // closedCallBack routes to the scene-based push.
                doReceiveAndInware(args, "pm_purorderbill", "im_purreceivebill", null, null, "tocqreceipt");
                break;
            case "to_cq_instock":
                doReceiveAndInware(args, "pm_purorderbill", "im_purinbill", null, null, "tocqinstock");
                break;
            case "batchfillentry":
                batchFillDetailRows(args);
                break;
            case "wechat":
                weChat();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the detail rows, chooses the source and target entities for the push and opens the
     * rule picker. Each later override replaces the earlier choice: goods type, then process
     * outsourcing, then product outsourcing, then an extension plugin.
     */
    private void doReceiveAndInware(BeforeDoOperationEventArgs e, String sourceEntity, String targetEntity,
                                    String sourceentityname, String targetEntityName, String callback) {
        boolean isEntryZero = false;
        // 判断启用保质期但未填生产日期、到期日期，并提示
        if (checkMaterialEnableshelflife()) {
            e.setCancel(true);
            return;
        }
        // 校验不合格数量及不合格原因
        if (!checkPartRej()) {
            e.setCancel(true);
            return;
        }
        // 选中非零分录行
        List<DynamicObject> entryList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        // getSelectedData keeps only selected rows with a positive receiving quantity, so an empty
        // list may still mean rows were selected with zero quantity.
        isEntryZero = (entryList == null || entryList.size() <= 0);
        if (isEntryZero) {
            // 无可下推分录时只回写不合格数据
            this.writePartRejData(null, null);
            e.setCancel(true);
            return;
        }

        // Goods-type orders always push from pur_order to pur_receipt and switch the callback to
        // botpList, so the outsourcing branches below, which test the CQ callbacks, no longer
        // match.
        boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
        if (isGoodsBizTypeOrder) {
            // 商品类采购订单下推收货单
            sourceEntity = "pur_order";
            targetEntity = "pur_receipt";
            sourceentityname = ResManager.loadKDString("协同采购订单", "PurBatchReceiveEditPlugin_31", "scm-pur-formplugin");
            targetEntityName = ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26", "scm-pur-formplugin");
            callback = ACTION_BOTPLIST;
        }

        // 工序委外
        boolean isOmBizTypeOrder = checkIsPmOmBussinessType();
        // The license mode type picks between the two outsourcing routes: types 2 and 4 use the
        // sfc entities, every other type uses the pm_om entities.
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = (modeType == 2 || modeType == 4) ? true : false;
        // For example, with process outsourcing rows, mode type 1 and callback tocqinstock, the
        // push becomes pm_om_purorderbill to im_mdc_omcmplinbill.
        if (isOmBizTypeOrder && !isxk) {
            if ("tocqinstock".equals(callback)) {
                // 工序委外单下推入库
                sourceEntity = "pm_om_purorderbill";
                targetEntity = "im_mdc_omcmplinbill";
            } else if ("tocqreceipt".equals(callback)) {
                // 工序委外单下推收货
                sourceEntity = "pm_om_purorderbill";
                targetEntity = "im_purreceivebill";
            }
        }

        // With mode type 2 or 4, the same rows push from sfc_outsourcesendbill to either
        // sfc_processsettlebill or sfc_outreceive instead.
        if (isOmBizTypeOrder && isxk) {
            if ("tocqinstock".equals(callback)) {
                // 委外发料单下推工序结算单
                sourceEntity = "sfc_outsourcesendbill";
                targetEntity = "sfc_processsettlebill";
            } else if ("tocqreceipt".equals(callback)) {
                // 委外发料单下推委外收货
                sourceEntity = "sfc_outsourcesendbill";
                targetEntity = "sfc_outreceive";
            }
        }

        // 产品委外
        boolean isCpOmBizTypeOrder = checkIsCpOmBussinessType();
        // Product outsourcing changes the entities only for the inbound callback; receiving keeps
        // the earlier choice.
        if (isCpOmBizTypeOrder && "tocqinstock".equals(callback)) {
            // 产品委外单下推入库
            sourceEntity = "pm_purorderbill";
            targetEntity = "im_mdc_omcmplinbill";
        }

        // 扩展插件可覆盖源单、目标单信息
        PurDeliveryAssistantBotpParams srcTarParams = getPurDeliveryAssistantBotpParams(callback);
        // Each non-empty value from the extension replaces the current one separately; empty
        // values keep what was chosen above.
        if (srcTarParams != null) {
            if (StringUtils.isNotEmpty(srcTarParams.getSourceEntity())) {
                sourceEntity = srcTarParams.getSourceEntity();
            }
            if (StringUtils.isNotEmpty(srcTarParams.getTargetEntity())) {
                targetEntity = srcTarParams.getTargetEntity();
            }
            if (StringUtils.isNotEmpty(srcTarParams.getTargetEntityName())) {
                targetEntityName = srcTarParams.getTargetEntityName();
            }
            if (StringUtils.isNotEmpty(srcTarParams.getSourceentityname())) {
                sourceentityname = srcTarParams.getSourceentityname();
            }
        }

        // The entry list passed here is the filtered selection computed above, not a fresh read of
        // the grid.
        openBotpListPage(sourceEntity, targetEntity, sourceentityname, targetEntityName, entryList, callback);
    }

    // 获取扩展插件的下推参数
    private PurDeliveryAssistantBotpParams getPurDeliveryAssistantBotpParams(String callback) {
        // Only the first plugin returned by the proxy is asked for parameters; with no plugin, or
        // a null first plugin, the result is null and the built-in choice stands.
        IDeliveryAssistantSupport defaultSupport = new DeliveryAssistantSupportDefault();
        PluginProxy<IDeliveryAssistantSupport> pluginProxy = PluginProxy.create(defaultSupport, IDeliveryAssistantSupport.class, "SCM_PUR_BATCHSTOCK_PUSH_SUPPORT", null);
        List<IDeliveryAssistantSupport> extendPlugins = pluginProxy.getPlugins();
        if ((extendPlugins != null) && (!extendPlugins.isEmpty())) {
            // The extension receives the current positive-quantity selection and the callback id,
            // so one implementation can answer for both receiving and inbound.
            IDeliveryAssistantSupport extendPlugin = extendPlugins.get(0);     // 获取实现类
            if (extendPlugin != null) {
                // 由扩展插件组装源单、目标单参数
                return extendPlugin.assembleBotpSrcTarParams(this.getSelectedData(DETAIL_ENTRY_ENTITY), callback);
            }
        }
        return null;
    }

    //选择下推单据
    private void openBotpListPage(String sourceEntity, String targetEntity, String sourceentityname,
                                  String targetentityname, List<DynamicObject> entryList, String callback) {
        // Opens the common rule picker as a modal dialog. The chosen rule comes back in
        // closedCallBack under the given callback id, together with the source and target entities
        // passed here.
        boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("pbd_common_botp");
        formShowParameter.setCustomParam("sourceentity", sourceEntity);
        String jointchanneldata = getView().getPageCache().get("jointchanneldata");
        formShowParameter.setCustomParam("jointchanneldata", jointchanneldata);
        formShowParameter.setCustomParam("sourceentity", sourceEntity);
        formShowParameter.setCustomParam("targetentity", targetEntity);
        formShowParameter.setCustomParam("sourceentityname", sourceentityname);
        formShowParameter.setCustomParam("targetentityname", targetentityname);
        List<String> element = new ArrayList<String>();
        element.add("replenishtype");
        formShowParameter.setCustomParam("invisible", element);

        // 获取所有选择对象的ID
        Map<String, Object> billInfoMap = this.getBillIdInfo(entryList);
        // The goods flag is added to the same map that holds the selected bill ids and entry ids,
        // so the picker sees both.
        if (isGoodsBizTypeOrder) {
            // 标识商品类采购
            billInfoMap.put("isGoodsBizType", "true");
        }
        formShowParameter.setCustomParam("customParams", billInfoMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callback));
        getView().showForm(formShowParameter);
    }

    //检查是否已经拒过收
    public void checkIsRejected(BeforeItemClickEvent evt) {
        // Requires exactly one selected head row; zero or several rows cancel the rejection with a
        // message.
        IFormView view = this.getView();
        EntryGrid grid = this.getControl(HEAD_ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        //每次只能选一个
        if (selectRows.length > 1) {
            evt.setCancel(true);
            this.getView().showMessage(ResManager.loadKDString("一次只能拒收一张发货单，请重新选择。", "PurBatchReceiveEditPlugin_1", "scm-pur-formplugin"));
        } else if (selectRows.length == 1) {
            IEntryOperate entryOperate = getModel();
            // The checked row is the model's current head row, not the selected index itself; the
            // two are taken to be the same row.
            int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
            DynamicObject dyn = entryOperate.getEntryRowEntity(HEAD_ENTRY_ENTITY, currentIndex);
            boolean isreject = isRejected(dyn);
            if (!isreject) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("该发货单已收货或已入库，不允许拒收。", "PurBatchReceiveEditPlugin_2", "scm-pur-formplugin"));
            }
        } else if (selectRows.length == 0) {
            evt.setCancel(true);
            view.showMessage(ResManager.loadKDString("请选中一条数据才能下推。", "PurBatchReceiveEditPlugin_3", "scm-pur-formplugin"));
        }
    }

    //是否可拒收
    public boolean isRejected(DynamicObject dyn) {
        // Starts as rejectable and turns false at the first delivery entry that already has any
        // inbound or received quantity; an empty query result leaves it true.
        boolean isreject = true;
        // 发货单编号
        String billno = dyn.getString("billno");
        //按单据编号查询发货单
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        // Queries every entry of the delivery bill with that number, reading the summed inbound
        // and received quantities of each.
        DynamicObjectCollection deliveryEntries = QueryServiceHelper.query
                ("pur_saloutstock", "billno,materialentry.suminstockqty suminstockqty,materialentry.sumreceiptqty sumreceiptqty", new QFilter[]{billnoFilter});
        if (!CollectionUtils.isEmpty(deliveryEntries)) {
            for (DynamicObject entry : deliveryEntries) {
                // A zero compare with BigDecimal.ZERO accepts any scale, so 0.00 counts as zero.
                if (entry.getBigDecimal("suminstockqty").compareTo(BigDecimal.ZERO) == 0 && entry.getBigDecimal("sumreceiptqty").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                } else {
                    isreject = false;
                    return isreject;
                }
            }
        }
        return isreject;
    }

    /**
     * Handles toolbar clicks after the base class: refresh drops the supplier filter and reloads;
     * rejection opens the reason dialog, whose result arrives under the rejection callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "barrefresh":
                // Removing the supplier key makes the reload list bills of every supplier again.
                this.getPageCache().remove("supplier");
                allotDynamicData(false);
                break;
            case ACTION_REJECTED:
                // 采购拒收发货单
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_rejectreson", new HashMap<>(), new CloseCallBack(this, ACTION_REJECTED), ShowType.Modal));
                break;
            default:
                break;
        }
    }

    /**
     * Opens a chat with the supplier of the current head row. The helper's result must hold the
     * text "true" under "succed"; otherwise its message is shown.
     */
    protected void weChat() {
        IEntryOperate entryOperate = getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
        DynamicObject supplier = (DynamicObject) entryOperate.getEntryRowEntity(HEAD_ENTRY_ENTITY, currentIndex).get("supplier");
        Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
        // The chat open id is taken from the helper's "data" entry and passed to the context-menu
        // plugin, which is bound to this view first.
        if ("true".equals(resultMap.get("succed"))) {
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            yzj.setView(getView());
            Map<String, Object> mData = new HashMap<String, Object>();
            mData.put("openId", resultMap.get("data"));
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");
            yzj.yzjInterface("createAndChat", mData);
        } else {
            getView().showMessage(resultMap.get("message").toString());
        }
    }

    // 批量填充明细行
    private void batchFillDetailRows(BeforeDoOperationEventArgs evt) {
        // Batch filling is handed to the helper for the detail grid; beforeBatchFillEntry then
        // narrows which cells it may fill.
        BatchFillEntryHelper.batchFillRow(this.getView(), DETAIL_ENTRY_ENTITY);

    }

    /**
     * Registers listeners once per view: toolbar, tree node clicks, F7 filters for warehouse and
     * location, and row and hyperlink clicks on both grids.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel dataModel = getModel();
        IFormView formView = this.getView();
        this.addItemClickListeners("tbmain");
        TreeView treeView = this.getControl("treeviewap");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        BasedataEdit warehouse1 = this.getControl("warehouse1");
        // Limits the warehouse list to warehouses created by the row's receiving org.
        warehouse1.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                int row = beforeF7SelectEvent.getRow();
                DynamicObject rowEntity = dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
                if (null != rowEntity) {
                    // 根据收货组织过滤收货仓库
                    Object org = rowEntity.get("org1");
                    if (null != org) {
                        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // A loaded org object adds the filter; an org that is set but not a loaded
                        // object cancels the F7 with a message; a null org leaves the list
                        // unfiltered.
                        if (org instanceof DynamicObject) {
                            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", ((DynamicObject) org).getPkValue()));
                        } else {
                            beforeF7SelectEvent.setCancel(true);
                            formView.showMessage(ResManager.loadKDString("单据无收货方不能添加仓库。", "PurBatchReceiveEditPlugin_6", "scm-pur-formplugin"));
                        }
                    }
                }
            }
        });

        BasedataEdit location1 = this.getControl("location1");
        // Limits the location list to locations registered on the row's warehouse, which must be
        // chosen first.
        location1.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                int row = beforeF7SelectEvent.getRow();
                DynamicObject rowEntity = dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Object warehouse = rowEntity.get("warehouse1");
                // Without a loaded warehouse the F7 is cancelled, so location is always picked
                // after warehouse.
                if (!(warehouse instanceof DynamicObject)) {
                    beforeF7SelectEvent.setCancel(true);
                    formView.showMessage(ResManager.loadKDString("请设置仓库。", "PurBatchReceiveEditPlugin_7", "scm-pur-formplugin"));
                    return;
                }
                QFilter warehouseFilter = new QFilter("id", "=", ((DynamicObject) warehouse).getPkValue());
                // Loads the warehouse through the cache with its location entries so their ids can
                // form the list filter.
                Map<Object, DynamicObject> warehouses = BusinessDataServiceHelper.loadFromCache
                        ("bd_warehouse", "id,name,number,entryentity.id,entryentity.location", new QFilter[]{warehouseFilter});
                // 集合过滤
                Set<Long> idSet = new HashSet<Long>();
                if (!CollectionUtils.isEmpty(warehouses)) {
                    for (Map.Entry<Object, DynamicObject> warehouseEntry : warehouses.entrySet()) {
                        DynamicObject value = warehouseEntry.getValue();
                        // 分录数据
                        DynamicObjectCollection entry = value.getDynamicObjectCollection("entryentity");
                        for (int j = 0; j < entry.size(); j++) {
                            DynamicObject location = entry.get(j).getDynamicObject("location");
                            if (null != location) {
                                idSet.add(location.getLong("id"));
                            }
                        }
                    }
                }
                // The filter keeps only ids gathered from the warehouse's location entries.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
        });

        // The same plugin instance handles row clicks and hyperlinks of both grids; entryRowClick
        // and hyperLinkClick tell them apart by grid key.
        EntryGrid headGrid = this.getView().getControl(HEAD_ENTRY_ENTITY);
        headGrid.addRowClickListener(this);
        // 单据链接点击
        headGrid.addHyperClickListener(this);
        EntryGrid detailGrid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
        detailGrid.addHyperClickListener(this);
        // 明细实体每一行点击事件
        detailGrid.addRowClickListener(this);
    }

    /**
     * Handles the results of the dialogs this page opens, keyed by the callback id given when each
     * dialog was shown.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Computed once for every callback because both the botpList and tocqreceipt branches use
        // it.
        boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_QUERYFILTER:
                if (returnData == null) {
                    return;
                }
                IPageCache cache = this.getPageCache();
                // Each filter value returned by the query dialog is copied into the page cache as
                // text, nulls kept as null; allotDynamicData later passes all page cache entries
                // to the query context, which is how the filter takes effect.
                Map<String, Object> map = (returnData instanceof Map) ? (Map<String, Object>) returnData : new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    cache.put(entry.getKey(), (null == entry.getValue()) ? null : (entry.getValue().toString()));
                }
                // 查询条件过滤
                allotDynamicData(false);
                // 去掉选中供应商
                this.getPageCache().remove("supplier");
                this.getView().updateView();
                break;
            // Result of the rule picker for the API-based push: botpdata holds the chosen rule and
            // targetentity selects receive, inware or the goods-type receipt push.
            case ACTION_BOTPLIST:
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (returnData == null || CollectionUtils.isEmpty(result)) {
                    return;
                }
                Object botpDataObject = result.get("botpdata");
                Object targetEntityObject = result.get("targetentity");
                if (botpDataObject == null || targetEntityObject == null) {
                    return;
                }
                String botpData = botpDataObject.toString();
                // Plain receive and inware targets go through the remote API; pur_receipt is
                // handled only when goods-type rows are present, otherwise nothing happens.
                if ("inware".equals(targetEntityObject)) {
                    this.toInware(botpData);
                } else if ("receive".equals(targetEntityObject)) {
                    this.toRecive(botpData);
                } else if ("pur_receipt".equals(targetEntityObject) && isGoodsBizTypeOrder) {
                    this.goodsBizTypeOrderPushReceipt();
                }
                break;
            // For goods-type rows the receipt is created by auto-push; for all other rows control
            // falls through into the tocqinstock branch and uses the scene handler.
            case "tocqreceipt":
                if (isGoodsBizTypeOrder) {
                    this.goodsBizTypeOrderPushReceipt();
                    break;
                }
            // Scene-based push for both CQ callbacks: it builds the parameters for the scene
            // handler and shows the created bills on success.
            case "tocqinstock":
                result = (Map<String, Object>) returnData;
                if (returnData == null || CollectionUtils.isEmpty(result)) {
                    return;
                }
                botpDataObject = result.get("botpdata");
                Object sourceEntityObject = result.get("sourceentity");
                targetEntityObject = result.get("targetentity");
                if (botpDataObject == null || targetEntityObject == null) {
                    return;
                }
                // The app id stays null when none of the branches below matches the target entity.
                String appId = null;
                String botpdata = botpDataObject.toString();
                String sourceentity = sourceEntityObject.toString();
                String targetEntity = targetEntityObject.toString();
                PurBatchReceiveContext context = new PurBatchReceiveContext();
                // 获取转换实现类
                PluginExtendHelper.calculateScore(IBatchReceiveGetXHTransferProperty.class.getSimpleName(), context);
                Map<String, String> transferPropertyMap = context.getTransferPropertyMap();
                Map<String, String> customParam = new HashMap<>(1);
                customParam.put("keyField", "billid1");
                customParam.put("billNoField", "billno1");
                //增加转换属性
                customParam.put("transferPropertyMap", JSON.toJSONString(transferPropertyMap));
                customParam.put("sourceEntity", sourceentity);
                customParam.put("targetEntity", targetEntity);
                customParam.put("botpNumber", botpdata);
                MultiDataHandleResult executeManualSceneHandle = new MultiDataHandleResult();
                String pbdscenedefine = "";
                // 扩展插件指定的下推场景
                PurDeliveryAssistantBotpParams srcTarParams = getPurDeliveryAssistantBotpParams(closedCallBackEvent.getActionId());
                if (srcTarParams != null) {
                    appId = srcTarParams.getAppid();
                    pbdscenedefine = srcTarParams.getPbdscenedefine();
                } else if ("im_purinbill".equals(targetEntity)) {
                    appId = "pm";
                    pbdscenedefine = "manualtoinbill";
                } else if ("im_purreceivebill".equals(targetEntity)) {
                    // 采购收货单
                    appId = "pm";
                    // 识别是否是工序委外单
                    if ("pm_om_purorderbill".equals(sourceentity)) {
                        // 工序委外单下推采购收货单
                        pbdscenedefine = "manualtoreceivebypmom";
                    } else {
                        pbdscenedefine = "manualtoreceive";
                    }
                } else if ("im_mdc_omcmplinbill".equals(targetEntity)) {
                    // 委外单下推完工入库单
                    appId = "im";
                    pbdscenedefine = "manualtoinbillbyom";
                } else if ("sfc_outreceive".equals(targetEntity)) {
                    appId = "sfc";
                    pbdscenedefine = "manualtoreceivebyxkqjsfc";
                }

                // The scene handler receives the positive-quantity selection and reads each row's
                // bill id from billid1 and its channel from jointdatachannelid1.
                executeManualSceneHandle = ScMultiDataHandleServiceHelper.executeManualSceneHandle(pbdscenedefine, this.getSelectedData("detail_entryentity"),
                        "billid1", "jointdatachannelid1", customParam);
                String message = executeManualSceneHandle.getMessage();
                Map<String, Object> resultMap = null;
                boolean isSucced = executeManualSceneHandle.isSuccess();
                if (!isSucced) {
                    this.getView().showMessage(executeManualSceneHandle.getExceptionMessage());
                } else {
                    if (!StringUtils.isBlank(message)) {
                        try {
                            // A message that is not JSON is logged and leaves resultMap null,
                            // which shows the unexpected error message below.
                            resultMap = SerializationUtils.fromJsonString(message, Map.class);
                        } catch (Exception e) {
                            // message 不是 Map 格式时忽略
                            log.warn(e);
                        }
                    }
                    if (resultMap == null) {
                        // 表示数据异常，未按预期执行下推操作
                        this.getView().showMessage(ResManager.loadKDString("发生了意料之外的异常。", "PurBatchReceiveEditPlugin_40", "scm-pur-formplugin"));
                    } else {
                        Object resObj = resultMap.get("succed");
                        // Only a parsed "succed" of true opens the created bills; an explicit
                        // false shows the returned message, and a missing value shows nothing.
                        if (resObj != null && (boolean) resObj) {
                            //若下推成功,则显示下推后单据进入编辑界面
                            this.showForm(targetEntity, appId, resultMap);
                        } else if (resObj != null) {
                            this.getView().showMessage(resultMap.get("message").toString());
                        }
                    }
                }
                break;
            case ACTION_REJECTED:
                this.updateResonToPurSalout(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    // 显示场景下推的单据
    public void showForm(String targetEntity, String appId, Map<String, Object> resultMap) {
        // The created bill ids come from the scene result's "data" list.
        List<Object> pkIds = (List<Object>) resultMap.get("data");
        // For CQ receiving and inbound bills, the bill numbers of the new bills are looked up by
        // their ids and written back with any pending rejection data.
        if ("im_purreceivebill".equals(targetEntity) || "im_purinbill".equals(targetEntity)) {
            HashMap<String, String> inOrRecNoMap = queryInwareOrReciveNo("pur_saloutstock", pkIds, null, true, targetEntity);
            this.writePartRejData(inOrRecNoMap, null);
        }
        // With no ids nothing opens, yet the page is still reloaded at the end.
        if (pkIds == null || pkIds.isEmpty()) {
            // 若pkIds为空则不显示单据
        } else if (pkIds.size() == 1) {
            //若只产生了一张下推单据
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(targetEntity);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            // A single new bill opens modally in edit status so it can be checked straight away.
            billShowParameter.setPkId(pkIds.get(0));
            //设置打开窗口的状态
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setAppId(appId);
            this.getView().showForm(billShowParameter);
        } else {
            //若产生了多张下推单据
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(targetEntity);
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Several new bills open as a modal list filtered to exactly those ids.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
            listShowParameter.setAppId(appId);
            this.getView().showForm(listShowParameter);
        }
        //刷新单据
        this.allotDynamicData(false);
    }

    /**
     * Narrows batch filling to rows with both material and receiving org, and allows date and lot
     * cells only where the material enables them.
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        Map<String, String> materialEnableshelflifeMap = new HashMap(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (StringUtils.isNotEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }
        final Map<String, String> materialEnableshelflifeMapFinal = materialEnableshelflifeMap;
        // The new condition is joined with AND to the existing predicate, so it can only remove
        // rows from the fill.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            int row = rowItem.getRow();
            //获取所在行物料和收货组织
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
            DynamicObject material = entryRowEntity.getDynamicObject("material1");
            DynamicObject org = entryRowEntity.getDynamicObject("org1");
            // Rows without material or receiving org are never filled, whatever the field.
            if (material == null) {
                //物料不能为空
                return false;
            }
            if (org == null) {
                //收货组织不能为空
                return false;
            }
            // This can only be null if the cached JSON parses to null; the map is otherwise an
            // empty HashMap when nothing is cached.
            if (materialEnableshelflifeMapFinal == null) {
                return false;
            }
            /*
             * 获取物料的保质期管理
             */
            String enableshelflifemgrStr = materialEnableshelflifeMapFinal.get("enableshelflifemgr" + org.getPkValue() + material.getPkValue());
            String enablelotStr = materialEnableshelflifeMapFinal.get("enablelot" + org.getPkValue() + material.getPkValue());
            IDataEntityProperty selProp = rowItem.getSelProp();
            switch (selProp.getName()) {
                case "proddate1":
                case "duedate1":
                    /*
                     * 物料是否启用保质期管理
                     * 若物料启用了保质期管理，到期日期、生产日期则可填
                     */
                    if (StringUtils.isBlank(enableshelflifemgrStr)) {
                        return false;
                    }
                    boolean enableshelflifemgr = Boolean.parseBoolean(enableshelflifemgrStr);
                    if (!enableshelflifemgr) {
                        return false;
                    }
                    break;
                case "lot1":
                    /*
                     * 物料是否启用批号管理
                     * 若已启用批号管理，则批号字段可填
                     */
                    if (StringUtils.isBlank(enablelotStr)) {
                        return false;
                    }
                    boolean enablelot = Boolean.parseBoolean(enablelotStr);
                    if (!enablelot) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }));

    }

    // 生成入库单
    public void toInware(String botpNumber) {
        // Inbound push of the selected rows through the remote API, with pur_outstock as source
        // type and pur_instock as the target used for the bill-number write-back.
        toReciveOrInware(botpNumber, TO_INWARE, "inware", "pur_outstock", "pur_instock");
    }

    // 生成收货单
    public void toRecive(String botpNumber) {
        // Receiving push through the remote API, with pur_receipt as the target used for the
        // bill-number write-back.
        toReciveOrInware(botpNumber, TO_RECEIVE, "receive", "pur_outstock", "pur_receipt");
    }

    /**
     * The rejection dialog returns the reason; a null return, as on cancel, writes nothing.
     */
    private void updateResonToPurSalout(ClosedCallBackEvent closedCallBackEvent) {
        // 接收弹框返回值
        if (null != closedCallBackEvent.getReturnData()) {
            // 不合格原因
            String reason = String.valueOf(closedCallBackEvent.getReturnData());
            this.writePartRejData(null, reason);
        }
    }

    // 查询最新的入库或收货单
    private HashMap<String, String> queryInwareOrReciveNo(String entityNumber, List<Object> pkIds
            , Map<String, Object> retMap, boolean isCQ, String targetEntity) {
        // Builds a map from a source entry id to the number of the bill created for it; a null
        // result means there is nothing to write back.
        HashMap<String, String> billNoMap = new HashMap<String, String>();
        // 无目标单据时不回写单号
        if (StringUtils.isEmpty(targetEntity)) {
            return null;
        }
        // In CQ mode the new bills are read by id, and each entry is keyed by its source sales-out
        // entry id when present, otherwise by its main bill entry id.
        if (isCQ) {
            if (null != pkIds && pkIds.size() > 0 && StringUtils.isNotEmpty(entityNumber)) {
                QFilter qFilter = new QFilter("id", "in", pkIds);
                DynamicObjectCollection colObj = QueryServiceHelper.query
                        (targetEntity, "id,billno, billentry.mainbillentryid entryid,billentry.srcsysbillentryid saloutentryid", new QFilter[]{qFilter});
                if (null != colObj && colObj.size() != 0) {
                    for (DynamicObject obj : colObj) {
                        // These two key kinds match the two lookups in writePartRejData, which
                        // tries the delivery entry id first and then the order entry id.
                        String saloutEntryId = obj.getString("saloutentryid");
                        if (StringUtils.isNotEmpty(saloutEntryId)) {
                            billNoMap.put(saloutEntryId, obj.getString("billno"));
                            continue;
                        }
                        billNoMap.put(obj.getString("entryid"), obj.getString("billno"));
                    }
                } else {
                    return null;
                }
            }
        } else {
            // In API mode the keys come straight from the API result, which is keyed by delivery
            // entry id; only entries whose error text is empty are kept.
            if (null != retMap && retMap.size() > 0) {
                retMap.forEach((k, v) -> {
                    if (null != v) {
                        Map<String, Object> tempMap = (Map<String, Object>) v;
                        String errorMsg = String.valueOf(tempMap.get("error"));
                        if (StringUtils.isEmpty(errorMsg)) {
                            billNoMap.put(k, tempMap.get("billnumber").toString());
                        }
                    }
                });
            }
        }
        return billNoMap;
    }

    // 检查拒收数量是否填了 、拒货原因是否填了
    public boolean checkPartRej() {
        // Returns false and shows a message when every detail row has zero quantities, or when a
        // row has a positive rejected quantity without a reason; all rows are checked, not just
        // the selected ones.
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();

        if (null == datas || datas.length == 0) {
            return true;
        }
        StringBuilder sBuilder = new StringBuilder();
        // Stays true only while every row has zero in both the rejected and the receiving
        // quantity; nulls count as zero.
        boolean allEmptyFlag = true;
        for (int i = 0; i < datas.length; i++) {
            DynamicObject tempObject = datas[i];
            BigDecimal rejQty = tempObject.getBigDecimal("newrejqty1");
            BigDecimal receiveQty = tempObject.getBigDecimal("receiveqty1");
            Object reasonObj = tempObject.get("rejreason1");
            rejQty = null == rejQty ? BigDecimal.ZERO : rejQty;
            receiveQty = null == receiveQty ? BigDecimal.ZERO : receiveQty;
            // The message uses one-based row numbers, so the third row reports 3.
            if (rejQty.compareTo(BigDecimal.ZERO) > 0 && (null == reasonObj || StringUtils.isEmpty(reasonObj.toString()))) {
                sBuilder.append(MessageFormat.format(ResManager.loadKDString("请输入第{0}行不合格原因。", "PurBatchReceiveEditPlugin_9", "scm-pur-formplugin"), String.valueOf(i + 1)));
                sBuilder.append(System.lineSeparator());
            }
            // One non-zero quantity in any row is enough to count as input.
            if (rejQty.compareTo(BigDecimal.ZERO) != 0 || receiveQty.compareTo(BigDecimal.ZERO) != 0) {
                allEmptyFlag = false;
            }
        }
        //若数量都是0 ，提示错误
        if (allEmptyFlag) {
            this.getView().showMessage(ResManager.loadKDString("请输入数量信息。", "PurBatchReceiveEditPlugin_10", "scm-pur-formplugin"));
            return false;
        }
        String msg = sBuilder.toString();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showMessage(msg);
            return false;
        }
        return true;
    }

    // 不合格数量回写到发货单
    public void writePartRejData(HashMap<String, String> inOrRecBillNoMap, String wholeRejReason) {
        // Records rejected quantities of the selected detail rows on the delivery bills, with the
        // new bill number when a map is given, and then clears the rejection fields on those rows.
        IDataModel model = getModel();
        List<DynamicObject> entryCols = new ArrayList<>();
        // Only selected rows are considered, including rows with zero receiving quantity, unlike
        // getSelectedData.
        for (int row : ((EntryGrid) this.getControl(DETAIL_ENTRY_ENTITY)).getSelectRows()) entryCols.add(model.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row));
        if (null == entryCols || entryCols.isEmpty()) {
            return;
        }
        //收集需要写入部分拒收记录的数据
        HashMap<String, HashMap<String, Object>> rejDataMap = new HashMap<>();
        //采购订单分录id集合
        ArrayList<Object> poOrderIdList = new ArrayList<>();
        //发货单id集合
        ArrayList<Object> saloutIdList = new ArrayList<>();

        HashMap<String, Object> detailDataMap = null;
        // This stays true only when no bill-number map is given, that is, for rejection-only calls.
        boolean onlyRejFlag = true;
        for (int i = 0; i < entryCols.size(); i++) {
            DynamicObject obj = entryCols.get(i);
            if (null == obj) {
                continue;
            }
            if (null != inOrRecBillNoMap) {
                onlyRejFlag = false;
            }
            Object rejQty = obj.get("newrejqty1");
            Object revQtyObj = obj.get("qty1");
            String rejReason = obj.getString("rejreason1");
            // With a whole-bill reason, each row's full quantity qty1 becomes its rejected
            // quantity and the row's own reason is replaced.
            if (!StringUtils.isEmpty(wholeRejReason)) {
                rejReason = wholeRejReason;
                rejQty = revQtyObj;
            }
            if (null != rejQty) {
                BigDecimal rejQtyDecimal = new BigDecimal(rejQty.toString());
                // Only rows with a positive rejected quantity and an empty reason1 (no failure
                // text from an earlier push) are recorded.
                if (rejQtyDecimal.compareTo(BigDecimal.ZERO) > 0 && StringUtils.isEmpty(obj.getString("reason1"))) {
                    detailDataMap = new HashMap<String, Object>();
                    // 订单编号
                    String orderNoStr = obj.getString("pobillno1");
                    //明细认定为是发货单
                    saloutIdList.add(obj.getLong("billid1"));
                    // 采购订单分录ID
                    Object poEntryId = obj.getString("poentryid1");
                    // 物料
                    Object materialObj = obj.get("material1");
                    // 发货单分录ID
                    Object entryId = obj.getString("entryid1");
                    // 单位
                    Object unitObj = obj.get("unit1");
                    // 采购订单id
                    Object orderId = obj.getString("pobillid1");
                    //采购订单分录id
                    poOrderIdList.add(poEntryId);
                    //最新编号
                    String inOrRecBillNo = null;
                    //发货单表体ID
                    String saloutEntryId = null == entryId ? "" : entryId.toString();
                    //采购订单分录ID
                    String poEntryIdStr = null == poEntryId ? "" : poEntryId.toString();
                    // The new bill number is found by delivery entry id first and by order entry
                    // id second, matching the keys queryInwareOrReciveNo produces.
                    if (null != inOrRecBillNoMap && !inOrRecBillNoMap.isEmpty() && null != entryId) {
                        inOrRecBillNo = inOrRecBillNoMap.get(entryId.toString());
                        if (StringUtils.isEmpty(inOrRecBillNo)) {
                            inOrRecBillNo = inOrRecBillNoMap.get(poEntryIdStr);
                        }
                    }
                    detailDataMap.put("pobillno_rej", orderNoStr);
                    detailDataMap.put("inbillno_rej", inOrRecBillNo);
                    detailDataMap.put("materialid_rej", materialObj);
                    detailDataMap.put("rejdate_rej", TimeServiceHelper.now());
                    detailDataMap.put("rejectqty_rej", rejQtyDecimal);
                    detailDataMap.put("rejectreason_rej", rejReason);
                    detailDataMap.put("poentryid_rej", poEntryId);
                    detailDataMap.put("pobillid_rej", orderId);
                    detailDataMap.put("unitid_rej", unitObj);
                    // Records are keyed by delivery entry id, or by order entry id when that is
                    // empty; a row with neither is collected into the id lists but gets no record.
                    if (!StringUtils.isEmpty(saloutEntryId)) {
                        rejDataMap.put(saloutEntryId, detailDataMap);
                    } else {
                        if (!StringUtils.isEmpty(poEntryIdStr)) {
                            rejDataMap.put(poEntryIdStr, detailDataMap);
                        }
                    }
                    // 写入部分拒收记录后，置零
                    model.setValue("newrejqty1", BigDecimal.ZERO, model.getEntryEntity(DETAIL_ENTRY_ENTITY).indexOf(obj));
                    model.setValue("rejreason1", "", model.getEntryEntity(DETAIL_ENTRY_ENTITY).indexOf(obj));
                }
            }
        }
        // The write-back is called even when no row qualified, in which case all three collections
        // are empty.
        WriteBackUtil.partRejWriteBack(poOrderIdList, saloutIdList, rejDataMap, null, "add");
        // Only whole rejections and rejection-only calls show success and reload; push calls leave
        // the refresh to their own flow.
        if (!StringUtils.isEmpty(wholeRejReason) || onlyRejFlag) {
            this.getView().showMessage(ResManager.loadKDString("操作成功。", "PurBatchReceiveEditPlugin_11", "scm-pur-formplugin"));
            // 界面刷新数据重新赋值
            this.getPageCache().remove("supplier");
            allotDynamicData(false);
        }
    }

    /**
     * 下推生成单据
     *
     * @param botpNumber   选择转换规则界面中选择的转换规则
     * @param action       下推动作
     * @param tobilltype   发货单的下游单据类型(入库单、收货单)
     * @param billtype     源单类型
     * @param targetEntity 目标单据实体
     */
    public void toReciveOrInware(String botpNumber, String action, String
            tobilltype, String billtype, String targetEntity) {
        // The push button is disabled for the whole call and re-enabled in finally, so an
        // exception from the API or parsing cannot leave it disabled.
        setButtonEnableStatus("baritemap1", false);
        try {
            Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
            // The bill info is grouped per delivery bill by getBillInfo; an empty map means no
            // selected row had an order entry id, and nothing is sent.
            Map<String, Object> billInfoMap = this.getBillInfo(batchExtEntryPro);
            // 单据下推信息长度
            if (billInfoMap.size() > 0) {
                // With an EAS SCM configuration the split strategy is added to the same map before
                // it is sent.
                if (ApiConfigUtil.hasEASScmConfig()) {
                    // 判断是否进行拆单
                    ScmcUtil.putSplitStrategyMap(billInfoMap);
                }
                // 收货单据状态
                billInfoMap.put("billstatus1", getParamByrecOrg("recbillstatus"));
                // billstatus1 holds a map from org number to that org's status parameter;
                // billstatus holds the parameter read without orgs.
                billInfoMap.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
                // 下推规则
                billInfoMap.put("botpNumber", botpNumber);
                // 组装参数
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("tobilltype", tobilltype);
                param.put("billtype", billtype);
                param.put("data", billInfoMap);
                param.put("action", action);
                param.put("code", "200");
                // Adds the user data expected for scp_saloutstock to the request before it is
                // logged and sent.
                ApiUtil.putUserNUmberData(param, "scp_saloutstock");
                this.log.info(param.toString());
                // 调用下推接口
                String msg = null;
                // The action decides which API is called; every action other than toInware uses
                // the receiving API.
                if (TO_INWARE.equals(action)) {
                    msg = ApiUtil.purSaloutToInware(param);
                } else {
                    msg = ApiUtil.purSaloutToRec(param);
                }
                // handleResult updates both grids from the reply and throws when the reply cannot
                // be parsed, so the write-back below runs only after a parsed reply.
                Map<String, Object> map = handleResult(msg);
                // 若下推成功 回写下推生成单据编号
                HashMap<String, String> inOrRecNoMap = queryInwareOrReciveNo("pur_saloutstock", null, map, false, targetEntity);
                // Writes rejected quantities of the selected rows with the new bill numbers; a
                // null map still writes the records, without numbers.
                this.writePartRejData(inOrRecNoMap, null);
            }
        } finally {
            setButtonEnableStatus("baritemap1", true);
        }
    }

    /**
     * Enables or disables a single toolbar item by key.
     */
    private void setButtonEnableStatus(String btnKey, boolean isEnable) {
        this.getView().setEnable(isEnable, btnKey);
    }

    /**
     * 获取传单据信息
     */
    public Map<String, Object> getBillIdInfo(List<DynamicObject> entryList) {
        // Collects the order bill ids and order entry ids of the given rows as two sets, so
        // duplicates collapse; an empty list gives an empty map without either key.
        Map<String, Object> dataMap = new HashMap<String, Object>(8);
        if (entryList.size() == 0) {
            return dataMap;
        }
        Set<String> entryIdSet = new HashSet<String>();
        Set<String> billIdSet = new HashSet<String>();
        // String.valueOf turns a null id into the text "null", so the empty-string check below
        // only drops empty ids.
        for (DynamicObject entry : entryList) {
            String srcEntryId = String.valueOf(entry.get("poentryid1"));
            // 若srcEntryId为空则不是收货行
            if (StringUtils.isNotEmpty(srcEntryId)) {
                entryIdSet.add(srcEntryId);
                String billId = String.valueOf(entry.get("pobillid1"));
                billIdSet.add(billId);
            }
        }
        dataMap.put("billId", billIdSet);
        dataMap.put("entryId", entryIdSet);
        return dataMap;
    }

    /**
     * 根据所有分录获取传单据信息
     */
    public Map<String, Object> getBillIdInfo() {
        // Uses the filtered selection of the detail grid, so this also shows the no-selection
        // message when nothing is selected.
        List<DynamicObject> entryList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        return getBillIdInfo(entryList);
    }

    // 是否全部行未选
    @Deprecated
    public boolean isAllEntryIsZero() {
        // True when no selected row has a positive receiving quantity.
        List<DynamicObject> entryList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        return entryList == null || entryList.size() <= 0;
    }

    // 按收货组织编码获取系统参数
    public Map getParamByrecOrg(String billtype) {
        // Maps each selected head row's org number to that org's parameter value. For example org
        // number "A01" with id "100" and parameter map {"100": "B"} gives {"A01": "B"}.
        EntryGrid grid = this.getControl(HEAD_ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        Set<String> recOrgIdSet = new HashSet<>(1024);
        Map<String, String> orgNumberMap = new HashMap<String, String>(1024);
        DynamicObject orgDyn = null;
        IDataModel model = this.getModel();
        DynamicObjectCollection headCols = model.getEntryEntity(HEAD_ENTRY_ENTITY);
        DynamicObject dyn = null;
        // Every selected head row must have a loaded org, because its id and number are read
        // directly.
        for (int index : selectRows) {
            dyn = headCols.get(index);
            orgDyn = dyn.getDynamicObject("org");
            recOrgIdSet.add(orgDyn.getString("id"));
            orgNumberMap.put(orgDyn.getString("number"), orgDyn.getString("id"));
        }
        Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", billtype, recOrgIdSet);
        // Replacing values of existing keys while iterating is allowed because the map's structure
        // does not change.
        for (Map.Entry<String, String> entry : orgNumberMap.entrySet()) {
            orgNumberMap.put(entry.getKey(), paramMap.get(entry.getValue()));
        }
        return orgNumberMap;
    }

    /**
     * 获取传单据信息
     */
    public Map<String, Object> getBillInfo(Map<String, String> batchExtEntryPro) {
        // Builds one request map per selected row that has an order entry id, keyed by delivery
        // entry id, and returns them grouped per delivery bill.
        List<DynamicObject> entryList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        Map<String, Object> dataMap = new HashMap<String, Object>(8);
        for (DynamicObject entry : entryList) {
            Map<String, Object> detailMap = new HashMap<String, Object>();
            Object srcEntryId = entry.get("poentryid1");
            // 若srcEntryId为空则不是收货行
            if (srcEntryId != null && !srcEntryId.toString().trim().isEmpty()) {
                // The EAS transfer-property extension point is run again for each row; the
                // resulting map links detail fields, read with suffix "1", to request property
                // names.
                PurBatchReceiveContext context = new PurBatchReceiveContext();
                // 获取转换实现类
                PluginExtendHelper.calculateScore(IBatchReceiveGetEASTransferProperty.class.getSimpleName(), context);
                Map<String, String> transferPropertyMap = context.getTransferPropertyMap();
                // Null values become empty text, loaded basedata becomes its number and other
                // values pass through unchanged.
                for (Map.Entry<String, String> row : transferPropertyMap.entrySet()) {
                    Object val = entry.get(row.getKey() + SUFFIX__DETAIL);
                    String property = row.getValue();
                    if (null == val) {
                        detailMap.put(property, "");
                    } else if (val instanceof DynamicObject) {
                        Object number = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
                        detailMap.put(property, number);
                    } else {
                        detailMap.put(property, val);
                    }
                }
                // qty carries the receiving quantity the user entered, not the delivered quantity.
                BigDecimal receiveQty = CommonUtil.getBigDecimalPro(entry.get(RECEIVEQTY + SUFFIX__DETAIL));
                String entryIdStr = entry.getString("entryid1");
                String billIdStr = entry.getString("billid1");
                String billNoStr = entry.getString("billno1");
                Date proddate = entry.getDate("proddate1");
                Date duedate = entry.getDate("duedate1");
                String lot1 = entry.getString("lot1");
                String suplot1 = entry.getString("suplot1");
                detailMap.put("entryId", srcEntryId);
                detailMap.put("billid", entry.get("pobillid1"));
                detailMap.put("qty", receiveQty);
                detailMap.put("srcEntryId", entryIdStr);
                detailMap.put("srcBillId", billIdStr);
                detailMap.put("srcBillNo", billNoStr);
                // Dates are sent twice: as yyyy-MM-dd text under proddate and duedate, and as the
                // raw Date under mfg and exp; missing dates become empty text.
                detailMap.put("proddate", proddate == null ? "" : DateUtil.date2str(proddate, "yyyy-MM-dd"));
                detailMap.put("mfg", proddate == null ? "" : proddate);
                detailMap.put("duedate", duedate == null ? "" : DateUtil.date2str(duedate, "yyyy-MM-dd"));
                detailMap.put("exp", duedate == null ? "" : duedate);
                detailMap.put("lot", lot1);
                detailMap.put("suplot", suplot1);
                // Under an EAS configuration the list of extension field names is attached to
                // every row.
                if (ApiConfigUtil.hasEASScmConfig()) {
                    detailMap.put("extFieldSet", batchExtEntryPro.values());
                }
                // 组装其他扩展字段信息
                Map<String, String> assembleExtStockData = PurBatchStockHelper.assembleExtStockData(entry, batchExtEntryPro);
                // 添加到提交入库的数据中
                detailMap.putAll(assembleExtStockData);
                // Under an XK configuration the note and the extension fields are also sent as
                // flattened "key:value;" strings for the entry (EOtherFields) and the head
                // (HOtherFields).
                if (ApiConfigUtil.hasXKScmConfig()) {
                    detailMap.put("note", entry.getString("note1"));
                    if (!CollectionUtils.isEmpty(assembleExtStockData)) {
                        String assembleExtDataString = assembleExtDataString(assembleExtStockData);
                        detailMap.put("EOtherFields", assembleExtDataString);
                    }
                    // 采购收货单表头的扩展属性
                    Map<String, String> batchExtHeadPro = PurBatchStockHelper.assembleBatchExtHeadPro();
                    Map<String, String> assembleExtHeadStockData = PurBatchStockHelper.assembleExtStockData(entry, batchExtHeadPro);
                    if (!CollectionUtils.isEmpty(assembleExtHeadStockData)) {
                        String assembleExtDataString = assembleExtDataString(assembleExtHeadStockData);
                        detailMap.put("HOtherFields", assembleExtDataString);
                    }
                }
                dataMap.put(entryIdStr, detailMap);
            }
        }
        return groupDataBySrcBillId(dataMap);
    }

    /**
     * Flattens a map into key:value pairs each ending in ";", in the map's iteration order; for
     * example {a=1, b=2} can give "a:1;b:2;".
     */
    private String assembleExtDataString(Map<String, String> billMap) {
        StringBuilder extDataString = new StringBuilder();
        for (Map.Entry<String, String> entry : billMap.entrySet()) {
            extDataString.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return extDataString.toString();
    }

    /**
     * Same as getBillInfo(Map) with the entry extension properties assembled here.
     */
    @Deprecated
    public Map<String, Object> getBillInfo() {
        // 单据信息Map
        Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
        return getBillInfo(batchExtEntryPro);
    }

    // 根据发货单id对数据分组
    public Map<String, Object> groupDataBySrcBillId(Map<String, Object> dataMap) {
        // Groups request rows into lists. Without an XK configuration the key is the delivery bill
        // id; with XK, rows are also split so that no list holds two rows of the same order entry.
        Map<String, Object> groupedData = new HashMap<>();
        // 同一组内不重复出现相同的订单分录
        if (ApiConfigUtil.hasXKScmConfig() && !dataMap.isEmpty()) {
            Collection<Object> values = dataMap.values();
            List<Object> valueList = new ArrayList<>(values);
            int num = 0;
            // Each round places rows into groups keyed by delivery bill id plus the round number
            // and returns the rows it had to defer; looping stops when a round defers nothing.
            while (!valueList.isEmpty()) {
                num++;
                valueList = setGroupedData(valueList, groupedData, num);
            }
        } else {
            // 按源单分组
            dataMap.forEach((key, val) -> {
                // For example two rows of delivery bill 100 end up together in one list under key
                // "100".
                Map<String, Object> data = (Map<String, Object>) val;
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });
        }
        return groupedData;
    }

    /**
     * Places each row into the list for its delivery bill id plus round number, and returns the
     * rows whose order entry id is already in that list.
     */
    private List<Object> setGroupedData(List<Object> values, Map<String, Object> groupedData, int num) {
        List<Object> unDoData = new ArrayList<>();
        for (Object o : values) {
            Map<String, Object> data = (Map<String, Object>) o;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            String entryId = String.valueOf(data.get("entryId"));
            // For example, in round 1, rows of bill "100" with entry ids 7, 8 and 7 put 7 and 8
            // under "1001" and defer the second 7, which lands under "1002" in round 2.
            srcBillId = srcBillId + num;
            List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
            if (list == null) {
                list = new ArrayList<>();
                list.add(data);
                groupedData.put(srcBillId, list);
            } else {
                // Compares entry ids as text, since each stored id was read with String.valueOf.
                boolean present = list.stream().filter(l -> l.get("entryId").equals(entryId)).findAny().isPresent();
                if (present) {
                    unDoData.add(data);
                } else {
                    list.add(data);
                    groupedData.put(srcBillId, list);
                }
            }
        }
        return unDoData;
    }

    // 获取收货数量大于0的可用分录
    public List<DynamicObject> getSelectedData(String entryKey) {
        // Returns the selected rows of the given grid whose receiving quantity is positive, after
        // ReceiptUtil.getAvailableData has filtered them further.
        IFormView view = this.getView();
        EntryGrid grid = this.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        List<DynamicObject> selectDynaObj = new ArrayList<DynamicObject>();
        // With no selection the user is told to select a row and an empty list comes back, so each
        // caller may show this message too.
        if (selectRows == null || selectRows.length == 0) {
            view.showMessage(ResManager.loadKDString("请选中一条数据才能下推。", "PurBatchReceiveEditPlugin_3", "scm-pur-formplugin"));
            return selectDynaObj;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryCols = model.getEntryEntity(entryKey);
        for (int row : selectRows) {
            DynamicObject entry = entryCols.get(row);
            BigDecimal qty = entry.getBigDecimal(RECEIVEQTY + SUFFIX__DETAIL);    // 收货数量
            // The rows returned are the selected detail rows with a positive receiving quantity,
            // filtered further by ReceiptUtil.getAvailableData.
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                selectDynaObj.add(entry);

            }
        }
        // The receiving quantity is always read with the detail suffix, whichever grid key is
        // passed in.
        return ReceiptUtil.getAvailableData(selectDynaObj, SUFFIX__DETAIL);
    }

    // 解析下推接口返回数据
    public Map<String, Object> handleResult(String msg) {
        // Parses the API reply into a map keyed by delivery entry id and applies it to the grids;
        // a null reply returns null and changes nothing.
        if (msg == null) {
            return null;
        }
        try {
            Map<String, Object> map = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
            log.info("解析成功");
            // The detail grid is processed before the all-entries grid because the detail pass
            // lowers the cached remaining quantities that the all-entries pass then copies.
            dealDataByMsg(map, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
            log.info("详情解析成功");
            dealDataByMsg(map, ALL_ENTRY_ENTITY, SUFFIX_ALL);
            log.info("所有解析成功");
            return map;
        } catch (Exception e) {
            log.error(e);
            // Any parse or update failure is logged and rethrown as a business exception that
            // quotes the raw reply.
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("返回数据{0}{1}。", "PurBatchReceiveEditPlugin_13", "scm-pur-formplugin"), "==>", msg));
        }
    }

    // 按返回结果更新分录数据
    private void dealDataByMsg(Map<String, Object> map, String entryKey, String index) {
        // For each grid row whose entry id appears in the reply, it writes the target bill number,
        // type, status and failure reason, and after a success reduces the cached quantities.
        IDataModel model = getModel();
        DynamicObjectCollection cols = model.getEntryEntity(entryKey);
        StringBuilder msgSB = new StringBuilder();
        BigDecimal receiveQty = BigDecimal.ZERO; // 收货数量/入库数量
        BigDecimal restOfReceiveQty = BigDecimal.ZERO;
        BigDecimal rejQty = BigDecimal.ZERO;
        String srcEntryIdStr = null;
        // Both cache maps are read per page id and written back at the end, even if they were
        // missing and are still null.
        Map<String, BigDecimal> restOfQtyMap = (Map<String, BigDecimal>) restOfReceiveQtyCache.get(getView().getPageId(), Map.class);
        Map<String, BigDecimal> originReceiveQtyMap = (Map<String, BigDecimal>) originReceiveQtyCache.get(getView().getPageId(), Map.class);
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            Long srcEntryId = col.getLong("entryid" + index);
            srcEntryIdStr = String.valueOf(srcEntryId);
            String errorMsg = null;
            Object billNumber = null;
            // Rows are matched on their entry id field with the grid suffix, which
            // bindDetailEntityData filled for this purpose.
            Object mapObj = map.get(srcEntryIdStr);
            if (mapObj != null) {
                Map<String, Object> msgMap = (Map<String, Object>) mapObj;
                errorMsg = String.valueOf(msgMap.get("error"));
                // The bill number is written only when the reply's error text is empty.
                if (errorMsg.isEmpty() || errorMsg.length() == 0) {
                    billNumber = msgMap.get("billnumber");
                    model.setValue("tobillno" + index, billNumber, i);
                }
                // 目标单据类型
                if ("toReceive".equals(msgMap.get("billtype"))) {
                    // 收货单
                    model.setValue("tobilltype" + index, ResManager.loadKDString("收货单", "PurBatchReceiveEditPlugin_14", "scm-pur-formplugin"), i);
                } else if (TO_INWARE.equals(msgMap.get("billtype"))) {
                    // 采购入库
                    model.setValue("tobilltype" + index, ResManager.loadKDString("入库单", "PurBatchReceiveEditPlugin_15", "scm-pur-formplugin"), i);
                }
                // 生成下游单据状态
                Object billstatus = msgMap.get("billstatus");
                if (billstatus != null && !billstatus.toString().isEmpty()) {
                    model.setValue("tobillstatus" + index, msgMap.get("billstatus"), i);
                }
                // Each distinct error text is added to the summary once, prefixed by the bill
                // number when one exists and is not already in the summary.
                if (!(errorMsg == null || errorMsg.length() == 0)) {
                    // 若error不为空,即生成失败,原因
                    model.setValue("reason" + index, errorMsg, i);
                    if (msgSB.toString().contains(errorMsg)) {
                        // 该错误已提示过
                    } else {
                        if (!(billNumber == null || msgSB.toString().contains(billNumber.toString()))) {
                            msgSB.append(billNumber);
                        }
                        msgSB.append(errorMsg).append(";\n");
                    }
                } else {
                    // 若error为空，即生成成功,原因为空
                    model.setValue("reason" + index, null, i);
                    receiveQty = col.getBigDecimal(RECEIVEQTY + index);
                    if (SUFFIX__DETAIL.equals(index)) {
                        rejQty = col.getBigDecimal("newrejqty1");
                    }
                    // Remaining quantity after success: for example 10 remaining, 4 received and 1
                    // rejected leaves 5, which also becomes the row's new receiving quantity.
                    if (null != restOfQtyMap) {

                        restOfReceiveQty = restOfQtyMap.get(srcEntryIdStr);
                        // Only the detail pass subtracts; the all-entries pass just copies the
                        // already reduced value into its row.
                        if (restOfReceiveQty != null && !SUFFIX_ALL.equals(index)) {
                            restOfQtyMap.put(srcEntryIdStr, restOfReceiveQty.subtract(receiveQty).subtract(rejQty));
                        }
                        if (restOfReceiveQty != null) {
                            model.setValue(RECEIVEQTY + index, restOfQtyMap.get(srcEntryIdStr), i);
                        }
                        // The original receivable quantity of the detail row drops by the same
                        // amounts, so the upper bound checked in propertyChanged stays current.
                        if (SUFFIX__DETAIL.equals(index) && (null != originReceiveQtyMap && null != originReceiveQtyMap.get(srcEntryIdStr))) {
                            BigDecimal subtract = originReceiveQtyMap.get(srcEntryIdStr).subtract(receiveQty).subtract(rejQty);
                            originReceiveQtyMap.put(srcEntryIdStr, subtract);
                        }

                    }
                }
            }

        }
        // Saved back even without changes, because the same map objects were updated in place
        // above.
        originReceiveQtyCache.put(getView().getPageId(), originReceiveQtyMap);
        restOfReceiveQtyCache.put(getView().getPageId(), restOfQtyMap);

        // Only the detail pass shows a success or failure summary, so the user sees one message
        // per push.
        if (SUFFIX_ALL.equals(index)) {
            // 若是所有单据实体则不展示提示
            return;
        }
        IFormView view = getView();
        if (msgSB.length() == 0) {
            view.showSuccessNotification(ResManager.loadKDString("生成成功。", "PurBatchReceiveEditPlugin_16", "scm-pur-formplugin"));

        } else {
            view.showMessage(ResManager.loadKDString("生成单据失败。", "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin"), msgSB.toString(), MessageTypes.Default);
        }
    }

    /**
     * Reloads all grids and, unless a tree click caused the reload, the supplier tree. The
     * extension steps run in order: selector, filter, then data query.
     */
    private void allotDynamicData(Boolean isGoodsOrderPush) {
        this.log.info("###batchReceive 开始查询数据");
        IFormView view = getView();
        PurBatchReceiveContext context = new PurBatchReceiveContext();
        // 获取下推插件
        getPluginExtendHelper(context);
        // 填充必须参数
        context.setCacheParams(this.getView().getPageCache().getAll());
        // 是否首次加载
        context.setIsFirst(getPageCache().get(IS_FIRST));
        // 自定义过滤
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The customfilter custom parameter of the form is handed to the filter step together with
        // the whole page cache, which holds the query dialog values and the selected supplier.
        context.setCustomfilter(customParams.get("customfilter"));
        // 填充参数至封装类
        context.setEnttityKey(this.assembleShowEntryKey());
        // 防止重复初始化
        getPageCache().put(IS_FIRST, "1");
        // 查询主单据头实体
        PluginExtendHelper.calculateScore(IBatchReceiveGetSelector.class.getSimpleName(), context);
        // 查询过滤参数
        PluginExtendHelper.calculateScore(IBatchReceiveGetFilter.class.getSimpleName(), context);
        // 查询收货数据
        PluginExtendHelper.calculateScore(IBatchReceiveGetData.class.getSimpleName(), context);
        // 获取查询的单据集合
        DynamicObject[] dynamicObjects = context.getDynamicObjects();
        // 扩展过滤
        dynamicObjects = doOtherFilter(dynamicObjects);
        //若是从电商采购订单跳转来的页面 则需要根据收货明细勾选的来过滤
        String sourceBill = getPageCache().get("sourceBill");
        // For a page opened from a mall order, only the entries whose order entry ids were passed
        // in are kept.
        if ("mal_order".equals(sourceBill)) {
            List<String> purOrderEntryId = (List<String>) customParams.get("purOrderEntryIds");
            dynamicObjects = doFromMalOrderJumpFilter(dynamicObjects, purOrderEntryId);
        }
        this.log.info("###batchReceive 查询数据结束");
        // With no data every grid is cleared and the tree shows only its root; the no-data tip is
        // suppressed after a goods-type push.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // 清除之前的数据并刷新
            this.clearData();
            bindTreeData(null);
            view.updateView();
            // isGoodsOrderPush is a Boolean and is unboxed here.
            if (!isGoodsOrderPush) {
                // 商品类采购的全推，不需要展示此提示
                view.showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。", "PurBatchReceiveEditPlugin_18", "scm-pur-formplugin"));
            }
            return;
        }

        // 清除之前的数据
        this.clearData();
        // 显示树结构层次
        if (!"1".equals(getPageCache().get("isTreeNodeClick"))) {
            // A tree-click reload keeps the current tree so the clicked node stays in place.
            this.bindTreeData(dynamicObjects);
        }
        this.log.info("###开始构造数据!");
        // 填充数据到分录
        this.bindEntityData(dynamicObjects, HEAD_ENTRY_ENTITY, "");
        EntryGrid headEntry = this.getControl(HEAD_ENTRY_ENTITY);
        // Clears the head grid's row state after refilling it, so no earlier selection remains.
        headEntry.clearEntryState();
        this.getModel().setDataChanged(false);
    }

    // 组装查询参数
    @Deprecated
    public Map<String, Map<String, Object>> assembleQueryFilterMap() {
        // Kept for callers; it returns an empty map.
        Map<String, Map<String, Object>> queryFilterMap = new HashMap<String, Map<String, Object>>();
        return queryFilterMap;
    }

    // 组装所查询实体的KEY
    protected String assembleShowEntryKey() {
        // 获得初始化参数
        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // The ENTRY_KEY custom parameter can choose the entity to list; without it pur_saloutstock
        // is used.
        if (showParameterMap != null) {
            String keyStr = (String) showParameterMap.get("ENTRY_KEY");
            return keyStr != null ? keyStr : "pur_saloutstock";
        }
        return "pur_saloutstock";
    }

    // 根据实体-组装查询字段
    @Deprecated
    public String assembleSelectFilds(String entityKey) {
        // Builds a select field list only for pur_saloutstock, covering the head fields and the
        // materialentry entry fields; any other entity gets an empty string.
        String selectFields = "";
        if (entityKey.equals("pur_saloutstock")) {
            selectFields = DynamicObjectUtil.getSelectfields(entityKey, false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, entityKey, "materialentry", false);
        }
        return selectFields;
    }

    // 可重载此方法做额外过滤
    public DynamicObject[] doOtherFilter(DynamicObject[] dynamicObjects) {
        // Extension hook that sees the loaded bills before mall-order filtering; the default
        // returns them unchanged.
        return dynamicObjects;
    }

    // 清除之前的数据
    private void clearData() {
        // Empties all four grids so a reload never mixes old and new rows.
        IDataModel model = this.getModel();
        model.deleteEntryData(HEAD_ENTRY_ENTITY);
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        model.deleteEntryData(SUM_ENTRY_ENTITY);
        model.deleteEntryData(ALL_ENTRY_ENTITY);
    }

    // 用数据填充分录
    public void bindEntityData(DynamicObject[] dynamicObjects, String entryEntityKey, String index) {
        // Fills the head grid with one row per distinct bill id, then rebuilds the all-entries
        // grid from the same bills; null or empty input changes nothing.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryEntityKey).getDynamicObjectType());
            int rowCount = 0;
            TableValueSetter vs = new TableValueSetter();
            // 防止重复分录
            Set<Object> idSet = new HashSet<Object>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Bills repeat when the query returns one record per entry, so only the first
                // record of each id makes a row.
                if (!idSet.contains(dynamicObject.get("id"))) {
                    idSet.add(dynamicObject.get("id"));
                } else {
                    continue;
                }
                Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
                for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                    // A value is copied only when the grid has a field named key + suffix; the
                    // bill's own id goes into billid instead of the row id.
                    if (propertiesentity.contains(entry.getKey() + index) && !"id".equals(entry.getKey())) {
                        vs.set(entry.getKey() + index, entry.getValue(), rowCount);
                    } else if (propertiesentity.contains(entry.getKey() + index) && "id".equals(entry.getKey())) {
                        vs.set("billid" + index, entry.getValue(), rowCount);
                    }
                }
                rowCount++;
            }
            this.log.info("###开始构造数据开始耗时-----");
            // 用数据填充分录
            model.beginInit();
            // Rows are created between beginInit and endInit so the bulk fill runs in the model's
            // init state.
            model.batchCreateNewEntryRow(entryEntityKey, vs);
            model.endInit();
            // 明细实体单据所有数据
            bindDetailEntityData(dynamicObjects, ALL_ENTRY_ENTITY, SUFFIX_ALL);
            // Only the head grid is refreshed here, after the all-entries grid has been filled.
            this.getView().updateView(entryEntityKey);
            this.log.info("###开始构造数据结束耗时-----");
        }
    }

    // 用数据填充明细实体
    protected void bindDetailEntityData(DynamicObject[] dynamicObj, String entryEntityKey, String index) {
        // Fills the all-entries grid with one row per delivery entry that still has receivable
        // quantity and is not closed, and caches the remaining quantity of every entry per page
        // id.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryEntityKey).getDynamicObjectType());
        // 单据分录数据
        this.log.info("###获取可收货数量开始耗时-----");
        // Asks the helper for the still receivable quantity of each delivery entry, keyed by entry
        // id.
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurBatchStockHelper.assembleSalOutStcokData(dynamicObj);
        this.log.info("###获取可收货数量结束耗时-----" + JSONObject.toJSONString(orderAvailableDataMap));
        // The helper is called before this emptiness check, so it also receives null or empty
        // input.
        if (dynamicObj == null || dynamicObj.length <= 0) {
            return;
        }
        int rowCount = 0;
        // 防止重复分录行
        Set<Object> entryIdSet = new HashSet<Object>();
        TableValueSetter vs = new TableValueSetter();
        Map<String, BigDecimal> restOfQtyMap = new HashMap<String, BigDecimal>();

        for (DynamicObject bill : dynamicObj) {
            DynamicObjectCollection entryDynamicObjects = DynamicObjectUtil.getEntryEntityData(bill);
            // 主单据实体
            Map<String, Object> billObjectMap = DynamicObjectUtil.object2MapByQuery(bill);
            for (DynamicObject entry : entryDynamicObjects) {
                // 防止重复分录行
                if (entryIdSet.contains(entry.getPkValue())) {
                    continue;
                } else {
                    entryIdSet.add(entry.getPkValue());
                }
                Long entryId = entry.getLong("id");
                // 订单可收货数量
                Map<String, BigDecimal> orderAvailableData = orderAvailableDataMap.get(entryId);
                BigDecimal availableSalQty = BigDecimal.ZERO;
                if (orderAvailableData != null) {
                    availableSalQty = orderAvailableData.get("qty");
                }
                // Remaining quantity is the helper's quantity minus the entry's total rejected
                // quantity; for example 8 minus 3 gives 5 and the row is kept, while 3 minus 3
                // gives 0 and it is not.
                BigDecimal totalRejQty = CommonUtil.getBigDecimalPro(entry.get("rejectqty"));
                availableSalQty = availableSalQty.subtract(totalRejQty);
                // Every entry's remaining quantity is cached, including entries not shown because
                // their remaining quantity is zero or negative.
                restOfQtyMap.put(String.valueOf(entry.getPkValue()), availableSalQty);
                // Closed entries are skipped even when they still have receivable quantity.
                if (availableSalQty.compareTo(BigDecimal.ZERO) > 0
                        && !entry.getString("entrystatus").equals(BillEntryStatusEnum.CLOSED.getVal())) {
                    for (String prop : propertiesentity) {
                        // 过滤分录ID和行号
                        if (!"id".equals(prop) && !"seq".equals(prop)) {
                            // The grid suffix is stripped from the property to find the source
                            // field; for example "material4" reads "material".
                            String key = prop.replace(index, "");
                            // 特殊处理批次
                            if ("lot4".equals(prop)) {
                                // lot4 reads the entry's lot1 field instead of a plain lot field.
                                key = prop.replace(index, SUFFIX__DETAIL);
                            }
                            if (entry.containsProperty(key)) {
                                vs.set(prop, entry.get(key), rowCount);
                            }
                            // A head value with the same name is set after the entry value, so the
                            // head value wins when both exist.
                            Object billvalue = billObjectMap.get(key);
                            if (billvalue != null) {
                                vs.set(prop, billvalue, rowCount);
                            }
                        }
                    }
                    // 填充不同的值
                    vs.set("entryid" + index, entry.getPkValue(), rowCount); // 用于匹配下推返回结果（handleResult）
                    // The receiving quantity starts at the remaining quantity, so a row proposes
                    // to receive everything still open.
                    vs.set(RECEIVEQTY + index, availableSalQty, rowCount);
                    vs.set("rejqty" + index, totalRejQty, rowCount);
                    vs.set("billno" + index, bill.get("billno"), rowCount);
                    vs.set("billid" + index, bill.getPkValue(), rowCount);
                    rowCount++;
                }
            }
        }
        // Replaces the page's whole remaining-quantity map, so values from an earlier load are
        // dropped.
        restOfReceiveQtyCache.put(this.getView().getPageId(), restOfQtyMap);
        this.log.info("###batchReceive 构造分录数据开始");
        // 用数据填充分录
        model.beginInit();
        model.batchCreateNewEntryRow(entryEntityKey, vs);
        model.endInit();
        this.log.info("###batchReceive 构造分录数据结束");

    }

    // 树形结构层次
    public void bindTreeData(DynamicObject[] dynamicObjects) {
        // Rebuilds the tree with a root node "0" and one child per distinct supplier of the loaded
        // bills, labelled with the supplier name.
        TreeView treeView = this.getControl("treeviewap");
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin"));
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        Set<String> nodeIdSet = new HashSet<String>();
        for (DynamicObject obj : dynamicObjects) {

            DynamicObject supplier = obj.getDynamicObject("supplier");
            if (null != supplier) {
                String supplierPk = String.valueOf(supplier.getPkValue());
                // Suppliers are deduplicated by primary key as text, so each appears once however
                // many bills it has.
                if (nodeIdSet.contains(supplierPk)) {
                    continue;
                }
                nodeIdSet.add(supplierPk);
                // The node id is the supplier primary key; treeNodeClick stores it in the page
                // cache as the supplier filter.
                TreeNode node = new TreeNode("0", supplierPk, supplier.getString("name"));
                treeNodes.add(node);
            }

        }
        treeView.addNodes(treeNodes);
        // The root is expanded so all supplier nodes are visible at once.
        treeView.expand("0");
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    // 点击单据链接
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        // Opens the bill behind a clicked bill number: head billno and detail billno1 open
        // delivery bills, detail pobillno1 opens the purchase order.
        EntryGrid grid = (EntryGrid) hyperLinkEvent.getSource();
        String gridKey = grid.getKey();
        Object val = null;
        String entityKey = null;
        //点击单据号所在的列
        String property = hyperLinkEvent.getFieldName();
        if (gridKey.equals("head_entryentity")) {
            // The value is read by field name alone, so it comes from the grid's current row.
            val = grid.getModel().getValue(property);
            if ("billno".equals(property)) {
                entityKey = "pur_saloutstock";
            }
            // Other columns leave entityKey null and showBillForm does nothing.
            showBillForm(val, entityKey);
        } else if (gridKey.equals(DETAIL_ENTRY_ENTITY)) {
            val = grid.getModel().getValue(property);
            if ("billno1".equals(property)) {
                entityKey = "pur_saloutstock";
            } else if ("pobillno1".equals(property)) {
                entityKey = "pur_order";
            }
            showBillForm(val, entityKey);
        }
    }

    public void showBillForm(Object val, String entityKey) {
        // Finds the bill by number and opens it read-only in a new main tab.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("billno", val);
        // The lookup is by bill number only, and the primary key is cast to Long.
        DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
        //打开单据查看界面
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) dynaObject.getPkValue(), new HashMap<String, Object>(), null));
    }

    // 树形菜单点击
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A supplier node sets the supplier filter and marks the reload as tree driven; the root
        // node "0" clears the filter.
        Object nodeId = evt.getNodeId();
        // The flag makes allotDynamicData keep the tree; it is set back to "0" after the reload
        // and refocus.
        if (!nodeId.equals("0")) {
            getPageCache().put("isTreeNodeClick", "1");
            getPageCache().put("supplier", nodeId.toString());
        } else {
            getPageCache().remove("supplier");
        }
        // The reload reads the supplier filter through the page cache copied into the query
        // context.
        this.allotDynamicData(false);
        TreeView treeView = this.getControl("treeviewap");
        TreeNode node = new TreeNode("0", evt.getNodeId().toString(), "");
        treeView.focusNode(node);
        // 重置树节点点击标识
        getPageCache().put("isTreeNodeClick", "0");
        this.getView().updateView();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A click on the head grid rebuilds the detail grid from all selected head rows, then the
        // material sums; clicks on the detail grid change nothing here.
        EntryGrid grid = (EntryGrid) evt.getSource();
        IDataModel model = grid.getModel();
        String entryKey = grid.getKey();
        if (HEAD_ENTRY_ENTITY.equals(entryKey)) {
            // All selected rows are used, so several delivery bills can be received together.
            int[] selectedIndexs = grid.getEntryState().getSelectedRows();
            List<DynamicObject> selectedRows = new ArrayList<DynamicObject>(selectedIndexs.length);
            DynamicObjectCollection col = model.getEntryEntity(entryKey);
            for (int i = 0; i < selectedIndexs.length; i++) {
                selectedRows.add(col.get(selectedIndexs[i]));
            }
            // The detail grid is cleared first because addDetailData only appends rows.
            model.deleteEntryData("detail_entryentity");
            addDetailData(selectedRows, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
            // 基于物料汇总
            sumMaterialQty(SUM_ENTRY_ENTITY, SUFFIX_SUM);
            model.setDataChanged(false);
        }
    }

    // 从所有分录中找到选中单据的明细数据
    public void addDetailData(List<DynamicObject> selectedRows, String entryKey, String index) {
        // Copies, for each selected head row, every all-entries row with the same bill id into the
        // detail grid, and caches each entry's receiving quantity as its original upper bound.
        getModel().beginInit();
        int rowCount = 0;
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 所有单据数据
        DynamicObjectCollection allEntryEntityCol = model.getEntryEntity(ALL_ENTRY_ENTITY);
        Map<String, BigDecimal> originReceiveQtyMap = new HashMap<String, BigDecimal>();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        TableValueSetter vs = new TableValueSetter();
        Map<String, String> materialEnableshelflifeMap = new HashMap(8);
        for (DynamicObject selectRow : selectedRows) {
            String billId = selectRow.get("billid").toString();
            // Scans the whole all-entries grid once per selected bill, so the detail rows follow
            // selection order and then all-entries order.
            for (DynamicObject row : allEntryEntityCol) {
                String currBillId = row.get("billid4").toString();
                String entryId = row.get("entryid4").toString();
                // Bill ids are compared as text.
                if (billId.equals(currBillId)) {
                    Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(row);
                    BigDecimal receiveQty = BigDecimal.ZERO;
                    for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Field names switch suffix by replacing every "4" with "1"; for example
                        // "receiveqty4" becomes "receiveqty1".
                        String newKey = key.replaceAll(SUFFIX_ALL, SUFFIX__DETAIL);
                        // The copied receiving quantity is remembered as the row's original
                        // receivable quantity.
                        if ("receiveqty1".equals(newKey)) {
                            receiveQty = receiveQty.add(new BigDecimal(value.toString()));
                        }
                        if (propertiesentity.contains(newKey) && !"id".equals(newKey) && !"seq".equals(newKey)) {
                            vs.set(newKey, value, rowCount);
                        }
                        // An empty material name text is replaced with the material's name from
                        // basedata.
                        if ("materialnametext1".equals(newKey)) {
                            if (value == null || value.equals("")) {
                                vs.set(newKey, row.getString("material4.name"), rowCount);
                            }
                        }
                    }
                    // Collects the shelf-life and lot flags of each org and material pair, used
                    // later by batch fill, row enabling and the push check.
                    setMaterialEnableshelflifeMap(row.getString("org4.id"), row.getString("material4.id"), materialEnableshelflifeMap);
                    // 原始可收货数量
                    originReceiveQtyMap.put(entryId, receiveQty);
                    rowCount++;
                }
            }
        }
        // The flags are written to the page cache only when at least one was collected.
        if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
            getPageCache().put("materialEnableshelflifeMap", JSON.toJSONString(materialEnableshelflifeMap));
        }
        originReceiveQtyCache.put(getView().getPageId(), originReceiveQtyMap);
        model.batchCreateNewEntryRow(entryKey, vs);
        // 刷新单据
        this.getView().updateView(entryKey);
        // Row enabling and default selection run after the grid refresh, while the model is still
        // in its init state.
        setRowEnable();
        setSelect(entryKey, index, "");
        getModel().endInit();
    }

    /**
     * Reads the material's inventory info for one org and stores its shelf-life and lot flags as
     * "true" or "false" text in the given map.
     */
    private void setMaterialEnableshelflifeMap(String orgid, String materialid, Map<String, String> materialEnableshelflifeMap) {
        if (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(materialid)
                || getPageCache().get("enableshelflifemgr" + orgid + materialid) != null) {
            return;
        }
        Set<Long> materialSet = new HashSet<>(1);
        materialSet.add(Long.parseLong(materialid));
        // Ids are parsed with Long.parseLong, so they must be numeric text.
        Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet,
                Long.parseLong(orgid), "materialid,id,enablelot,enableshelflifemgr");
        boolean enableshelflifemgr = false;
        boolean enablelot = false;
        if (materialMap.get(Long.parseLong(materialid)) != null) {
            DynamicObject materialInvInfo = materialMap.get(Long.parseLong(materialid));
            enableshelflifemgr = materialInvInfo.getBoolean("enableshelflifemgr");
            enablelot = materialInvInfo.getBoolean("enablelot");
        }
        // A material without inventory info for the org gets both flags stored as "false".
        materialEnableshelflifeMap.put("enableshelflifemgr" + orgid + materialid, String.valueOf(enableshelflifemgr));
        materialEnableshelflifeMap.put("enablelot" + orgid + materialid, String.valueOf(enablelot));
    }

    // 默认选中数据
    public void setSelect(String entryKey, String index, String key) {
        // Selects the rows whose billid + suffix equals key; an empty key selects every row.
        IDataModel model = getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        EntryGrid grid = this.getView().getControl(entryKey);
        List<Integer> selectedList = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            String rowKey = col.get(i).get("billid" + index).toString();
            // Each row's bill id is read with toString, so every row must have one.
            if (key.equals(rowKey)) {
                selectedList.add(i);
            } else if (key.isEmpty()) {
                selectedList.add(i);
            }
        }
        if (selectedList.size() > 0) {
            int[] selected = CommonUtil.list2Array(selectedList);
            grid.selectRows(selected, 1);
        }
    }

    // 物料数量汇总
    public void sumMaterialQty(String entryKey, String index) {
        // Rebuilds the sums grid from the current detail rows, adding quantity and receiving
        // quantity per material and unit.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 先删除所有数据
        model.deleteEntryData(entryKey);
        DynamicObjectCollection detailEntryEntityCol = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
        // 缓存汇总数据
        Map<String, SumMaterailInfo> sumMaterialMap = new HashMap<String, SumMaterailInfo>();
        // The sums are rebuilt from every detail row, not only the selected ones.
        for (DynamicObject col : detailEntryEntityCol) {
            // 物料ID
            long materialId = DynamicObjectUtil.getDynamicObjectPk(col, "material1");
            // 单位ID
            long unitId = DynamicObjectUtil.getDynamicObjectPk(col, "unit1");
            // materialId + unitId作为key
            String key = String.valueOf(materialId) + "_" + unitId;
            // 数量
            BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty1"));
            // 收货数量
            BigDecimal receiveQty = CommonUtil.getBigDecimalPro(col.get("receiveqty1"));
            // 名称
            String materialnametext = col.getString("materialnametext1");
            // Rows are totalled per material id and unit id joined as text by "_". For example,
            // material 12 with unit 3 gives key "12_3".
            SumMaterailInfo sumMaterial = sumMaterialMap.get(key);
            if (sumMaterial == null) {
                sumMaterial = new SumMaterailInfo();
                sumMaterial.setKey(key).setMaterialId(materialId).setUnitId(unitId).setMaterialnametext(materialnametext);
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
                sumMaterialMap.put(key, sumMaterial);
            } else {
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
            }
        }
        // 填充数据到表格中
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        for (Map.Entry<String, SumMaterailInfo> entry : sumMaterialMap.entrySet()) {
            vs.set("groupkey" + index, entry.getValue().getKey(), rowCount);
            vs.set("material" + index, entry.getValue().getMaterialId(), rowCount);
            vs.set("unit" + index, entry.getValue().getUnitId(), rowCount);
            vs.set("qty" + index, entry.getValue().getQty(), rowCount);
            vs.set(RECEIVEQTY + index, entry.getValue().getReceiveQty(), rowCount);
            vs.set("materialnametext" + index, entry.getValue().getMaterialnametext(), rowCount);
            rowCount++;
        }
        // groupkey2 keeps the material_unit key so propertyChanged can find the matching sum row.
        model.batchCreateNewEntryRow(entryKey, vs);
    }

    // 打开过滤条件页面
    public void openQueryFilterPage() {
        // The query dialog returns its values under the queryfilter callback id, which
        // closedCallBack copies into the page cache.
        getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_sendquery", new HashMap<String, Object>(), new CloseCallBack(this, ACTION_QUERYFILTER), ShowType.Modal));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps detail quantities in range, updates the material sums, clears location after a
        // warehouse change and revalidates shelf-life dates.
        String property = e.getProperty().getName();
        IDataModel model = getModel();
        // The original receivable quantities come from addDetailData, keyed by delivery entry id.
        Map<String, BigDecimal> originReceiveQtyMap = (Map<String, BigDecimal>) originReceiveQtyCache.get(getView().getPageId(), Map.class);
        // 处理收货数量
        if ("receiveqty1".equals(property)) {
            ChangeData[] changedData = e.getChangeSet();
            DynamicObjectCollection sumCols = model.getEntryEntity(SUM_ENTRY_ENTITY);
            for (ChangeData data : changedData) {
                boolean isOverMaxRece = false;
                boolean isOverMaxReceAndRej = false;
                DynamicObject dynamicObj = data.getDataEntity();
                BigDecimal oldVal = CommonUtil.getBigDecimalPro(data.getOldValue());
                BigDecimal newVal = CommonUtil.getBigDecimalPro(data.getNewValue());
                int rowIndex = data.getRowIndex();
                String entryid1 = dynamicObj.getString("entryid1");
                // Without a cached bound for the row no limit is applied and the sums grid is left
                // unchanged.
                BigDecimal receiveQty = originReceiveQtyMap != null ? originReceiveQtyMap.get(entryid1) : null;
                BigDecimal rejQtyBigDecimal = dynamicObj.getBigDecimal("newrejqty1");
                if (receiveQty != null) {
                    // Receiving more than the bound resets it to the bound; otherwise, receiving
                    // plus rejected above the bound clears the rejected quantity. For example
                    // bound 10, rejected 3, new 8 gives 11 and rejected becomes 0.
                    if (newVal.compareTo(receiveQty) > 0) {
                        getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行：收货数量不允许大于发货数量。", "PurBatchReceiveEditPlugin_19", "scm-pur-formplugin"), String.valueOf(rowIndex + 1)));
                        isOverMaxRece = true;
                    } else if (null != receiveQty && null != rejQtyBigDecimal && rejQtyBigDecimal.add(newVal).compareTo(receiveQty) > 0) {
                        getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行：“收货数量”+“不合格数量”≤“发货数量”。", "PurBatchReceiveEditPlugin_20", "scm-pur-formplugin"), String.valueOf(rowIndex + 1)));
                        isOverMaxReceAndRej = true;
                    }
                    // The sum row is found with the same material_unit key that sumMaterialQty
                    // builds.
                    long materialId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "material1");
                    long unitId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "unit1");
                    String groupKey = String.valueOf(materialId) + "_" + unitId;
                    for (int i = 0; i < sumCols.size(); i++) {
                        String sumGroupKey = sumCols.get(i).getString("groupkey2");
                        if (groupKey.equals(sumGroupKey)) {
                            BigDecimal sumReceiveQty = CommonUtil.getBigDecimalPro(sumCols.get(i).get(RECEIVEQTY + SUFFIX_SUM));
                            // The sum changes by the difference; for example sum 10 and a row
                            // changing from 3 to 5 gives 12.
                            model.setValue(RECEIVEQTY + SUFFIX_SUM, sumReceiveQty.add(newVal.subtract(oldVal)), i);
                        }
                    }
                }
                // Resets are applied after the sum update, each through the model.
                if (isOverMaxRece)
                    getModel().setValue("receiveqty1", receiveQty, rowIndex);
                if (isOverMaxReceAndRej)
                    getModel().setValue("newrejqty1", BigDecimal.ZERO, rowIndex);

            }
        }
        // 处理不合格数量
        if ("newrejqty1".equals(property)) {
            ChangeData[] changedData = e.getChangeSet();
            for (ChangeData data : changedData) {
                DynamicObject dynamicObj = data.getDataEntity();
                int rowIndex = data.getRowIndex();
                String entryid1 = dynamicObj.getString("entryid1");
                // A rejected quantity that pushes receiving plus rejected above the bound is set
                // back to zero.
                BigDecimal receiveQty = originReceiveQtyMap != null ? originReceiveQtyMap.get(entryid1) : null;
                BigDecimal rejQtyBigDecimal = dynamicObj.getBigDecimal("newrejqty1");
                BigDecimal recQty = dynamicObj.getBigDecimal("receiveqty1");
                if (receiveQty != null) {
                    // The receiving quantity is not checked for null here.
                    if (null != receiveQty && null != rejQtyBigDecimal && rejQtyBigDecimal.add(recQty).compareTo(receiveQty) > 0) {
                        getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行：“收货数量”+“不合格数量”≤“发货数量”。", "PurBatchReceiveEditPlugin_20", "scm-pur-formplugin"), String.valueOf(rowIndex + 1)));
                        getModel().setValue("newrejqty1", BigDecimal.ZERO, rowIndex);
                    }
                }
            }
        }
        // 仓库变更时清空仓位
        if ("warehouse1".equals(property)) {
            // The location list is filtered by warehouse, so a warehouse change clears the
            // location of every changed row.
            for (ChangeData data : e.getChangeSet()) {
                // 清空仓位
                model.setValue("location1", null, data.getRowIndex());
            }
        }

        // 生产日期、到期日期
        if ("proddate1".equals(property) || "duedate1".equals(property)) {
            ChangeData[] changedData = e.getChangeSet();
            for (ChangeData changeData : changedData) {
                // 单据所在行数
                int rowIndex = changeData.getRowIndex();
                //单据信息
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, rowIndex);
                // The row's org and material are passed to the shelf-life helper to derive the
                // other date.
                DynamicObject org = entryRowEntity.getDynamicObject("org1");
                Object newValue = changeData.getNewValue();
                Object oldValue = changeData.getOldValue();
                DynamicObject material = entryRowEntity.getDynamicObject("material1");
                if ("proddate1".equals(property)) {
                    // Changing the production date lets the helper recompute the due date; a
                    // returned message means the date was refused, so it is shown and the
                    // production date is cleared.
                    String msg = ShelfLifeDateUtil.changeProduceDate(this.getModel(), (Date) oldValue, (Date) newValue, material, org, rowIndex, SUFFIX__DETAIL);
                    this.getView().updateView("duedate1", rowIndex);
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showErrorNotification(msg);
                        // Clearing the field triggers another property change for the same row.
                        this.getModel().setValue("proddate1", null, rowIndex);
                    }
                } else if ("duedate1".equals(property)) {
                    // 到期日期
                    Date producedate = entryRowEntity.getDate("proddate1");
                    // Changing the due date works the same way, using the row's current production
                    // date.
                    String msg = ShelfLifeDateUtil.changeExpiryDate(this.getModel(), (Date) oldValue, (Date) newValue, producedate, material, org, rowIndex, SUFFIX__DETAIL);
                    this.getView().updateView("proddate1", rowIndex);
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showErrorNotification(msg);
                        this.getModel().setValue("duedate1", null, rowIndex);
                    }
                }
            }
        }
        // Programmatic changes above would mark the page as modified, so the flag is cleared after
        // every property change.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The two app caches are shared across pages and keyed by page id, so the entries of this
        // page are removed when it closes.
        restOfReceiveQtyCache.remove(getView().getPageId());
        originReceiveQtyCache.remove(getView().getPageId());
    }

    // 检查要生成单据的物料是否设置了保质期再生成单据
    private boolean checkMaterialEnableshelflife() {
        // Returns true when a row has problems, which makes the caller cancel the push. Each row
        // of the detail grid with shelf life enabled must have both dates, and the production date
        // must not fall after the due date.
        DynamicObjectCollection col = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
        StringBuilder msg = new StringBuilder();
        boolean enableshelflife = false;
        int rowIndex = 1;
        Map<String, String> materialEnableshelflifeMap = new HashMap(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (!StringUtils.isEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }
        for (DynamicObject row : col) {
            boolean enableshelflifemgr = false;
            boolean enablelot = false;
            if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
                enableshelflifemgr = Boolean.parseBoolean(materialEnableshelflifeMap.get("enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
                enablelot = Boolean.parseBoolean(materialEnableshelflifeMap.get("enablelot" + row.getString("org1.id") + row.getString("material1.id")));
            }
            Date proddate = row.getDate("proddate1");
            Date duedate = row.getDate("duedate1");
            // Missing flags parse as false, so rows without cached flags pass this check.
            if (enableshelflifemgr && (proddate == null || duedate == null)) {
                msg.append(MessageFormat.format(ResManager.loadKDString("第{0}行：物料已开启保质期管理，生产日期和到期日期不允许为空，请输入。", "PurBatchReceiveEditPlugin_21", "scm-pur-formplugin"), String.valueOf(rowIndex)));
                msg.append(System.lineSeparator());
                enableshelflife = true;
            }
            // Rows are numbered from 1 in the messages.
            if (enableshelflifemgr && proddate != null && duedate != null) {
                if (proddate.after(duedate)){
                    msg.append(MessageFormat.format(ResManager.loadKDString("第{0}行：物料已开启保质期管理，生产日期不能大于到期日期，请输入。", "PurBatchReceiveEditPlugin_37", "scm-pur-formplugin"), String.valueOf(rowIndex)));
                    msg.append(System.lineSeparator());
                    enableshelflife = true;
                }
            }
            rowIndex += 1;
        }
        String message = ResManager.loadKDString("生成单据失败。", "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin");
        if (enableshelflife) {
            this.getView().showMessage(message, msg.toString(), MessageTypes.Default);
        }
        // All messages are collected first and shown together under one failure title.
        return enableshelflife;
    }

    // 设置生产日期、到期日期是否可编辑，根据物料主数据启用保质期控制
    private void setRowEnable() {
        // Enables the date cells only for rows whose material uses shelf-life control, and the lot
        // cell only for rows using lot control, based on the cached flags.
        DynamicObjectCollection col = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
        IFormView view = getView();
        int rowIndex = 0;
        Map<String, String> materialEnableshelflifeMap = new HashMap(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (StringUtils.isNotEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }
        for (DynamicObject row : col) {
            boolean enableshelflifemgr = false;
            boolean enablelot = false;
            if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
                enableshelflifemgr = Boolean.parseBoolean(materialEnableshelflifeMap.get("enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
                enablelot = Boolean.parseBoolean(materialEnableshelflifeMap.get("enablelot" + row.getString("org1.id") + row.getString("material1.id")));
            }
            // Row index and grid order match because the loop walks the detail entries in order.
            view.setEnable(enableshelflifemgr, rowIndex, "proddate1");
            view.setEnable(enableshelflifemgr, rowIndex, "duedate1");
            view.setEnable(enablelot, rowIndex, "lot1");
            rowIndex++;
        }
    }

    /**
     * Kept for callers: asks the API for conversion rules of the selected order entries and
     * returns the raw reply, or empty text when nothing is selected.
     */
    @Deprecated
    public String getBotpRule(String targetBillType) {
        // 单据信息Map
        Map<String, Object> billInfoMap = this.getBillIdInfo();
        // 单据下推信息长度
        String rules = "";
        if (billInfoMap.size() > 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            billInfoMap.put("targetBillType", targetBillType);
            billInfoMap.put("srctype", "order");
            param.put("data", billInfoMap);
            param.put("code", "200");
            rules = ApiUtil.botpQuery(param);
            if (StringUtils.isNotEmpty(rules)) {
            }
        }
        return rules;
    }

    // 单据下推规则列表界面
    @Deprecated
    public void openBotpListPage(List<Object> ruleList, String toBillType) {
        // Kept for callers: shows a rule list dialog; a single rule carrying an error text is
        // reported instead of shown.
        IFormView view = this.getView();
        // The error check applies only to a one-element list; longer lists open the dialog
        // directly.
        if (ruleList.size() == 1) {
            Map<String, Object> ruleMap = (Map<String, Object>) ruleList.get(0);
            Object error = ruleMap.get("error");
            if (null != error && error.toString().trim().length() > 0) {
                view.showMessage(MessageFormat.format(ResManager.loadKDString("未找到转换规则，原因：{0}。", "PurBatchReceiveEditPlugin_12", "scm-pur-formplugin"), error));
                return;
            }
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal));
    }

    // 商品类采购与非商品类采购，不能混合生成入库
    private boolean receiveCheckIsGoodsBizTypeOnly(String itemKey, DynamicObject[] datas) {
        // Goods-type rows may not be sent to an inbound button at all, and may not be mixed with
        // other rows for any push button.
        boolean hasGoodsType = false;
        boolean hasMaterialType = false;
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1"); // 业务类型
            if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
                hasGoodsType = true;
                // The inbound check fires at the first goods-type row.
                if ("bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey)) {
                    this.getView().showMessage(ResManager.loadKDString("选中的行包含商品类采购，不支持生成入库单。", "PurBatchReceiveEditPlugin_30", "scm-pur-formplugin"));
                    return false;
                }
            } else {
                hasMaterialType = true;
            }
            // The mix check fires as soon as both kinds have been seen.
            if (hasGoodsType && hasMaterialType) {
                this.getView().showMessage(ResManager.loadKDString("选中的记录中存在商品类采购，请重新选择。", "PurBatchReceiveEditPlugin_29", "scm-pur-formplugin"));
                return false;
            }
        }
        return true;
    }

    // 工序委外单与非工序委外单，不能混合生成收货/入库
    private boolean checkIsOmBizTypeOnly(String itemKey, DynamicObject[] datas) {
        // Process outsourcing rows and other rows cannot be pushed together; itemKey is not used.
        List<DynamicObject> omDynamicObjects = new ArrayList<DynamicObject>(8);
        List<DynamicObject> notOmDynamicObjects = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            // 业务类型
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) {
                omDynamicObjects.add(data);
            } else {
                notOmDynamicObjects.add(data);
            }
        }
        // A mixed set shows a message and returns false; an empty set returns true.
        if (!omDynamicObjects.isEmpty() && !notOmDynamicObjects.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("“工序委外订单”和其他订单不能同时生成入库，请重新选择。", "PurBatchReceiveEditPlugin_39", "scm-pur-formplugin"));
            return false;
        }
        return true;
    }

    // 产品委外单\工序委外单和非产品委外单\工序委外单，不能混合生成入库
    private boolean checkIsCpOmBizTypeOnly(String itemKey, DynamicObject[] datas) {
        // Product or process outsourcing rows and other rows cannot be pushed together; the caller
        // applies this only to inbound buttons.
        List<DynamicObject> omDynamicObjects = new ArrayList<DynamicObject>(8);
        List<DynamicObject> notOmDynamicObjects = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                omDynamicObjects.add(data);
            } else {
                notOmDynamicObjects.add(data);
            }
        }
        if (!omDynamicObjects.isEmpty() && !notOmDynamicObjects.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("“产品委外订单／工序委外订单”和其他订单不能同时生成入库，请重新选择。", "PurBatchReceiveEditPlugin_41", "scm-pur-formplugin"));
            return false;
        }
        return true;
    }

    // 明细中是否存在产品委外业务类型的行
    private boolean checkIsCpOmBussinessType() {
        // True as soon as any detail row, selected or not, has a product outsourcing business
        // type.
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    // 明细中是否存在工序委外业务类型的行
    private boolean checkIsPmOmBussinessType() {
        // True as soon as any detail row has a process outsourcing business type.
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any detail row has a goods business type; used to steer the push to
     * pur_order and pur_receipt.
     */
    private boolean checkIsGoodsBizTypeOrder() {
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes goods-type rows straight into receipts, shows the numbers of the bills created and
     * reloads the page.
     */
    private void goodsBizTypeOrderPushReceipt() {
        List<DynamicObject> dataList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        Map<String, Object> resData = handleGoodsBizTypeOrderData(dataList);
        StringBuilder sb = (StringBuilder) resData.get("resMessage");
        // A null message means the push produced nothing; the failure tip has already been shown.
        if (sb == null) return;
        this.getView().showMessage(ResManager.loadKDString("生成收货单成功。", "PurBatchReceiveEditPlugin_33", "scm-pur-formplugin"), sb.toString(), MessageTypes.Default);
        // 界面刷新数据重新赋值
        this.getPageCache().remove("supplier");
        // Passing true suppresses the no-data tip, since the push may have received every
        // remaining row.
        allotDynamicData(true);
    }

    private Map<String, Object> handleGoodsBizTypeOrderData(List<DynamicObject> dataList) {
        // Groups the rows by order entry id, passes their delivery data as custom parameters,
        // auto-pushes and audits the receipts, and returns the new bill numbers in resMessage with
        // succed true.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", false);
        // 组装扩展字段的解析规则信息
        Map<String, String> autoExtEntryPro = PurSalOutStockHelper.assembleAutoExtEntryPro();
        LinkedHashMap<String, List<Map<String, String>>> poentryId2SalOutInfoMaps = new LinkedHashMap<>(16);
        List<String> entryIds = new ArrayList<>(dataList.size());
        for (DynamicObject row : dataList) {
            // Rows with zero or negative receiving quantity are skipped.
            if (row.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            String poEntryId = row.getString("poentryid1");
            entryIds.add(poEntryId);
            // Several delivery rows for one order entry are kept in one list; the LinkedHashMap
            // keeps first-seen order.
            List<Map<String, String>> salOutInfoMaps = poentryId2SalOutInfoMaps.get(poEntryId);
            // 组装采购订单分录关联的发货单信息
            Map<String, String> cosmicParam = assembleCosmicParam(poEntryId, row, autoExtEntryPro);
            if (salOutInfoMaps == null) {
                salOutInfoMaps = new ArrayList<>();
                salOutInfoMaps.add(cosmicParam);
                poentryId2SalOutInfoMaps.put(poEntryId, salOutInfoMaps);
            } else {
                salOutInfoMaps.add(cosmicParam);
            }
        }
        String selectFields = "id, materialentry.id";

        // 设置自定义参数，便于下推及写入操作获取
        Map<String, String> customParams = new HashMap<String, String>(16);
        // The two flags tell the push and save steps that this is an automatic goods receipt and
        // that every row is split.
        customParams.put("isAutoReceiveForGoodsPurchasing", "true");
        // 设置自动生成下游单据拆单规则为行全部拆分
        customParams.put("splitstrategy", "splitrow");
        // Each order entry id becomes a custom parameter holding its delivery rows as a JSON list.
        for (Map.Entry<String, List<Map<String, String>>> entry : poentryId2SalOutInfoMaps.entrySet()) {
            customParams.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        // The entry id list can contain an order entry id more than once when several delivery
        // rows share it.
        List<DynamicObject> targetData = MalOrderUtil.doAutoPushAndAudit("pur_order"
                , "pur_receipt", "materialentry", new ArrayList<String>(entryIds), selectFields, true, customParams);
        // An empty result stops here with succed false and no resMessage. The caller then shows
        // no success message.
        if (targetData == null || targetData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("采购收货单下推失败。", "PurBatchReceiveEditPlugin_38", "scm-pur-formplugin"));
            // 界面刷新数据重新赋值
            this.getPageCache().remove("supplier");
            return returnMap;
        }
        Set<Long> purReceiptIds = new HashSet<>();
        for (DynamicObject dynamicObject : targetData) {
            // Bills with id 0 are left out of the lookup.
            if (dynamicObject.getLong("id") != 0) {
                purReceiptIds.add(dynamicObject.getLong("id"));
            }
        }
        DynamicObjectCollection purReceiptDynColl = QueryServiceHelper.query("pur_receipt"
                , "id,billno,materialentry.poentryid poentryid", new QFilter[]{new QFilter("id", "in", purReceiptIds)});
        // resMessage is never set before this point, so a new builder is always created.
        StringBuilder sb = returnMap.get("resMessage") == null ? new StringBuilder() : (StringBuilder) returnMap.get("resMessage");
        Set<String> billNoSet = new HashSet<>();
        for (DynamicObject dynamicObject : purReceiptDynColl) {
            // Each receipt number is listed once, even though the query returns one record per
            // entry.
            if (!billNoSet.contains(dynamicObject.getString("billno"))) {
                sb.append(String.format(ResManager.loadKDString("采购收货单：%s\n", "PurBatchReceiveEditPlugin_32", "scm-pur-formplugin"), dynamicObject.getString("billno")));
                billNoSet.add(dynamicObject.getString("billno"));
            }
        }
        returnMap.put("succed", true);
        returnMap.put("resMessage", sb);
        return returnMap;
    }

    private Map<String, String> assembleCosmicParam(String poEntryId, DynamicObject row, Map<String, String> autoExtEntryPro) {
        // Builds the delivery data for one row, with every key ending in "_" plus the order entry
        // id; for example entry 55 and quantity 3.50 give "qty_55" = "3.50".
        Map<String, String> salOutInfoMap = new LinkedHashMap<String, String>(50);
        String entryId = row.getString("entryid1");
        BigDecimal qty = row.getBigDecimal("receiveqty1");
        String billNo = row.getString("billno1");
        String billId = row.getString("billid1");
        // toPlainString keeps the quantity out of exponent notation, and the same value is sent as
        // both qty and basicqty.
        salOutInfoMap.put("qty_" + poEntryId, qty.toPlainString());
        salOutInfoMap.put("basicqty_" + poEntryId, qty.toPlainString());
        salOutInfoMap.put("saloutNo_" + poEntryId, billNo);
        salOutInfoMap.put("saloutId_" + poEntryId, billId);
        salOutInfoMap.put("saloutEntryId_" + poEntryId, entryId);

        // Dates are sent as "yyyy-MM-dd HH:mm:ss" text; a new formatter is made per call.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String suplot = row.getString("suplot1");
        Date proddate = row.getDate("proddate1");
        Date duedate = row.getDate("duedate1");
        String lot = row.getString("lot1");
        // Lot, supplier lot and dates are added only when present, so missing values leave their
        // keys out.
        if (lot != null) {
            salOutInfoMap.put("lot_" + poEntryId, lot);
        }
        if (suplot != null) {
            salOutInfoMap.put("suplot_" + poEntryId, suplot);
        }
        if (proddate != null) {
            salOutInfoMap.put("proddate_" + poEntryId, sf.format(proddate));
        }
        if (duedate != null) {
            salOutInfoMap.put("duedate_" + poEntryId, sf.format(duedate));
        }
        // Extension fields from the transfer helper get the same order entry suffix.
        Map<String, String> autoExtStockBill = assembleAutoExtStockBill(row, autoExtEntryPro);
        if (!autoExtStockBill.isEmpty()) {
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }
        }
        return salOutInfoMap;
    }

    private Map<String, String> assembleAutoExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
        // Copies the transfer helper's field values for the row into an ordered map.
        Map<String, String> extStockData = new LinkedHashMap<String, String>(16);
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
        return extStockData;
    }

    private DynamicObject[] doFromMalOrderJumpFilter(DynamicObject[] dynamicObjects, List<String> purOrderEntryIds) {
        // Removes from the loaded bills every entry whose order entry id is not in the given list,
        // and drops bills left with no entries; for example a bill with entries for orders 1, 2
        // and 3 and the list ["2"] keeps only entry 2.
        List<DynamicObject> newDynList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
            Iterator<DynamicObject> iterator = entryCol.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                String poEntryId = entry.getString("poentryid");
                // Entries are removed through the iterator, changing the loaded objects
                // themselves.
                if (!purOrderEntryIds.contains(poEntryId)) {
                    iterator.remove();
                }
            }
            // A bill with no remaining entries is not returned.
            if (!entryCol.isEmpty()) {
                newDynList.add(dynamicObject);
            }
        }
        return newDynList.toArray(new DynamicObject[0]);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }
}
