/*
 * Drives a tree list of shared process-route and raw-material records. Toolbar clicks open the
 * pur_get_blueprint form as a modal: in "get" mode it receives the current tree node, and in
 * "update" mode it receives the materiel ids and numbers of the selected rows. After the
 * authorizesupplier operation, a multi-select supplier F7 opens. Its close callback rewrites the
 * supplier entries of every selected record, filling in each supplier's business partner, its
 * first enabled admin supplier user as contact, and that user's number as phone number. Before the
 * list opens, a feature license check can cancel it.
 */
package kd.scm.pur.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.pur.common.blueprintshare.po.BluePrintMateriel;

/**
 * 工艺路线及原材料共享插件
 */
public class PurBluePrintListPlugin extends AbstractTreeListPlugin {

    /**
     * Shared logger for the errors that each handler catches and then reports to the user as a
     * tip.
     */
    private static final Log log = LogFactory.getLog(PurBluePrintListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        try {
            // itemClick only receives toolbar clicks after this plugin is registered on the
            // toolbarap control. A failure here is logged and shown instead of being thrown.
            Toolbar toolbar = this.getControl("toolbarap");
            toolbar.addItemClickListener(this);
        } catch (Exception exception) {
            log.error("registerListener：" + exception);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        try {
            String itemKey = e.getItemKey();
            // Item keys are matched without regard to case. Other toolbar items fall through with
            // no action here.
            if ("getblueprint".equalsIgnoreCase(itemKey)) {
                // 获取共享工艺路线
                this.openGetBluePrintView();

            } else if ("updateblueprint".equalsIgnoreCase(itemKey)) {
                // 更新共享工艺路线
                this.openUpdateBluePrintView();
            }
        } catch (Exception exception) {
            log.error("itemClick：" + exception);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试，错误信息：{0}。", "PurBluePrintPlugin_4", "scm-pur-formplugin"
                    , exception.getMessage()));
        }
    }

    private void openGetBluePrintView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pur_get_blueprint");
        formShowParameter.setCustomParam("getType", "get");
        // 传递分类
        TreeListModel treeModel = this.getTreeModel();
        // The current node id becomes the "group" parameter. Without a tree model, no group is
        // passed and the form opens without a category.
        if (treeModel != null) {
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            formShowParameter.setCustomParam("group", currentNodeId);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    private void openUpdateBluePrintView() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected, the method returns silently and no form opens.
        if (selectedRows.isEmpty()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pur_get_blueprint");

        formShowParameter.setCustomParam("getType", "update");
        // 传递工艺路线共享物料ID
        List<Object> ids = selectedRows
                .stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        // The materiel id and number are aliased to materielid and materielnumber. Each row is
        // turned into a BluePrintMateriel with constructor order (id, number, materiel id).
        String selectFields = "id,materiel.id materielid,materiel.number materielnumber";
        DynamicObjectCollection bluePrintShares
                = QueryServiceHelper.query("pur_blueprint_share", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        List<BluePrintMateriel> bluePrintMateriels = new ArrayList<>(8);
        for (DynamicObject bluePrintShare : bluePrintShares) {
            long id = bluePrintShare.getLong("id");
            long materielId = bluePrintShare.getLong("materielid");
            String materielNumber = bluePrintShare.getString("materielnumber");
            BluePrintMateriel bluePrintMateriel = new BluePrintMateriel(id, materielNumber, materielId);
            bluePrintMateriels.add(bluePrintMateriel);
        }
        // If the query returns no rows, the parameter is left out, but the form still opens in
        // update mode.
        if (!bluePrintMateriels.isEmpty()) {
            formShowParameter.setCustomParam("blueprintmateriel", bluePrintMateriels);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if (operateKey.equals("updateblueprint")) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                int size = selectedRows.size();
                // Selections are capped at 1000 rows. For example, 1001 selected rows show a tip
                // and cancel updateblueprint before it runs.
                if (size > 1000) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("一次最多允许执行 {0} 条数据。", "PurGetBluePrint_5", "scm-pur-formplugin", 1000));
                    args.setCancel(true);
                    return;
                }
            }
        } catch (Exception e) {
            log.error("beforeDoOperation：" + e);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The supplier picker opens after the authorizesupplier operation. Its result comes back
        // through closedCallBack.
        if ("authorizesupplier".equals(operateKey)) {
            // 显示供应商F7
            this.showF7Form();
        }
    }

    /**
     * 显示供应商F7
     */
    private void showF7Form() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_supplier");
        parameter.setFormId("bos_basedatatreelistf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Multi-select lookup mode lets several suppliers be returned at once as a
        // ListSelectedRowCollection.
        parameter.setMultiSelect(true);
        parameter.setLookUp(true);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("600px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        // This action id must match the one that closedCallBack checks, or the chosen suppliers
        // are never applied.
        parameter.setCloseCallBack(new CloseCallBack(this, "authorizesupplier"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Null return data means the picker closed without a choice, so nothing is saved.
        if ("authorizesupplier".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // 授权供应商返回
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object[] supplierIds = returnData.getPrimaryKeyValues();
            // 供应商ID与商业伙伴ID映射
            Map<Object, Long> supplierId2BizPartnerIdMap = new HashMap<>(10);
            // bizPartnerIdSet and supUserIdSet collect ids for the batched queries, so each lookup
            // costs one query instead of one per supplier.
            Set<Long> bizPartnerIdSet = new HashSet<>();
            Set<Long> supUserIdSet = new HashSet<>();
            // 供应用户ID与手机号码映射
            Map<Long, String> supUserId2PhoneNumberMap = new HashMap<>();
            //根据供应商ID批量取商业伙伴ID
            QFilter qFilter = new QFilter("id", "in", supplierIds);
            // Each chosen supplier id is mapped to its business partner id through a single query.
            DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,bizpartner", qFilter.toArray());
            for (DynamicObject supplier : suppliers) {
                Long bizPartnerId = supplier.getLong("bizpartner");
                supplierId2BizPartnerIdMap.put(supplier.get("id"), bizPartnerId);
                bizPartnerIdSet.add(bizPartnerId);
            }
            // 根据商业伙伴ID批量取供应商管理员ID
            Map<Long, List<Long>> bizPartnerId2adminSupUserIdsMap
                    = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(bizPartnerIdSet);
            // All admin user ids from every business partner are merged into one set for the
            // phone-number query that follows.
            for (Map.Entry<Long, List<Long>> entry : bizPartnerId2adminSupUserIdsMap.entrySet()) {
                List<Long> adminSupUserIds = entry.getValue();
                for (Long adminSupUserId : adminSupUserIds) {
                    supUserIdSet.add(adminSupUserId);
                }
            }
            // 根据供应用户ID批量取手机号码
            qFilter = new QFilter("id", "in", supUserIdSet);
            // The supplier user's number field is stored as its phone number, keyed by user id.
            DynamicObjectCollection supUsers = QueryServiceHelper.query("pur_supuser", "id,number", qFilter.toArray());
            for (DynamicObject supUser : supUsers) {
                supUserId2PhoneNumberMap.put(supUser.getLong("id"), supUser.getString("number"));
            }
            BillList billList = this.getControl("billlistap");
            // Target records are the rows currently selected in billlistap, read again here after
            // the picker closes.
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            qFilter = new QFilter("id", "in", primaryKeyValues);
            DynamicObject[] blueprintDyns = BusinessDataServiceHelper.load(
                    "pur_blueprint_share", "id,supplierentry.supplier,supplierentry.contact,supplierentry.phonenumber,supplierentry.bizpartner",
                    qFilter.toArray());
            for (DynamicObject blueprintDyn : blueprintDyns) {
                DynamicObjectCollection supplierentries = blueprintDyn.getDynamicObjectCollection("supplierentry");
                // Existing supplier entries are cleared and replaced. For example, picking 2
                // suppliers for 3 selected records leaves each record with exactly those 2
                // entries, in pick order.
                supplierentries.clear();
                for (Object supplierId : supplierIds) {
                    DynamicObject supplierentry = supplierentries.addNew();
                    supplierentry.set("supplier", supplierId);
                    Long bizPartnerId = supplierId2BizPartnerIdMap.get(supplierId);
                    supplierentry.set("bizpartner", bizPartnerId);
                    // Only the first admin user becomes the contact. If a business partner has no
                    // enabled admin, contact and phone number are left unset for that entry.
                    List<Long> supplierUserIds = bizPartnerId2adminSupUserIdsMap.get(bizPartnerId);
                    if (supplierUserIds != null && !supplierUserIds.isEmpty()) {
                        Long supplierUserId = supplierUserIds.get(0);
                        supplierentry.set("contact", supplierUserId);
                        supplierentry.set("phonenumber", supUserId2PhoneNumberMap.get(supplierUserId));
                    }
                }
            }
            SaveServiceHelper.save(blueprintDyns);
        }
        // The refresh runs after every close callback, whether or not anything was saved.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 检查版本号
        LicenseCheckResult checkResult =
                FeatureCheckUtil.checkFeatureByVersion(
                        "eae607fb000143ac",
                        "pur_blueprint_share",
                        RequestContext.get().getCurrUserId(),
                        "8.0"
                );
        // A null check result lets the form open. A result without a license cancels opening and
        // shows the message and form parameters that the check returned.
        if (checkResult != null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

}
