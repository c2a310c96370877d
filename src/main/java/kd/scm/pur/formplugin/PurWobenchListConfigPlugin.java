/*
 * Configures a workbench list: the header picks a workbench form, and each entry row stands for
 * one of its tab pages, with a target bill, a filter and two sub-entries of list fields and
 * operations. The selectable tab pages, fields and operations are loaded once and kept as JSON in
 * the page cache. Tab pages are cached under one key. Fields and operations are cached under keys
 * built from the sub-entry key, the type and the entry row index. Clicking a tab, field or
 * operation cell opens a selection form built from that cache. The close callback looks the chosen
 * key up in the same cache and writes it to the row, so the cache must be filled by afterBindData
 * or propertyChanged before any click.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pur.formplugin.util.PurShowSelectFieldFormUtils;

public class PurWobenchListConfigPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(PurWobenchListConfigPlugin.class);
    /**
     * 页面缓存键格式
     */
    private static final String PUR_WOBENCH_LIST_CONFIG = "pur_wobench_list_config_%S_%S";
    /**
     * These entity keys serve three purposes: model keys, close-callback action ids routed in
     * closedCallBack, and prefixes of page cache keys.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELDSUBENTRYENTITY = "subentryentity";
    private static final String OPSUBENTRYENTITY = "opsubentryentity";

    /**
     * Serves as both the filter text edit's field key and the close-callback action id of the
     * condition page.
     */
    private static final String FILTERSTR = "billfilter";
    @Override
    public void registerListener(EventObject e) {
        // The filter text edit gets a button click listener, and the three picker cells get click
        // listeners, so beforeClick receives their clicks.
        super.registerListener(e);
        TextEdit filterEdit= this.getView().getControl(FILTERSTR);
        filterEdit.addButtonClickListener(this);
        addClickListeners("tab","targetobjcol","optargetobjcol");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The page cache key includes the page id, so cached properties must be rebuilt here from
        // the bound data before any picker click can use them.
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 工作台单据
        DynamicObject wobenchbill = dataEntity.getDynamicObject("wobenchbill");
        if(wobenchbill != null){
            String wobenchKey = wobenchbill.getString("number");
            // 设置工作台单据的页签缓存
            setWobenchbillTabCache(wobenchKey);
        }
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        // 初始化字段属性缓存,初始化操作缓存
        for (DynamicObject entryentity : entryentitys) {
            // seq is 1-based while the cache keys use 0-based row indexes, as
            // getEntryCurrentRowIndex returns; seq 3 gives row 2 and keys such as
            // subentryentityfield2.
            int rowIndex = entryentity.getInt("seq")-1;
            // 获取发票交易单据的单据对象
            DynamicObject targetbill = entryentity.getDynamicObject("targetbill");
            // Rows without a target bill get no cache entry, so their field and operation pickers
            // later show an empty list.
            if(targetbill == null){
                continue;
            }
            // 获取采购发票交易单据的number
            String targetbillKey = targetbill.getString("number");
            // 设置采购发票交易单据的字段缓存
            setTargetbillFieldCache(targetbillKey, FIELDSUBENTRYENTITY,"field",rowIndex);
            // 设置采购发票交易单据的操作缓存
            setTargetbillOpCache(targetbillKey, OPSUBENTRYENTITY,"op",rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Emptying a picker cell also empties its companion number field on the same row, so the
        // two stay paired.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ChangeData[] changeSets = e.getChangeSet();
        DynamicObject dataEntity = model.getDataEntity(true);
        switch (key) {
            // 页签
            case "tab":
                for (ChangeData changeSet : changeSets) {
                    int rowIndex = changeSet.getRowIndex();
                    Object newValue = changeSet.getNewValue();
                    if(newValue == null){
                        getModel().setValue("tabno",null,rowIndex);
                    }
                }
                break;
            // 单据字段
            case "targetobjcol":
                for (ChangeData changeSet : changeSets) {
                    int rowIndex = changeSet.getRowIndex();
                    Object newValue = changeSet.getNewValue();
                    if(newValue == null){
                        getModel().setValue("targetobjcolno",null,rowIndex);
                    }
                }
                break;
            // 操作
            case "optargetobjcol":
                for (ChangeData changeSet : changeSets) {
                    int rowIndex = changeSet.getRowIndex();
                    Object newValue = changeSet.getNewValue();
                    if(newValue == null){
                        getModel().setValue("optargetobjcolno",null,rowIndex);
                    }
                }
                break;
            // 工作台单据
            case "wobenchbill":
                // Removing the workbench form deletes every entry row, because the tab rows belong
                // to that form.
                DynamicObject wobenchbill = dataEntity.getDynamicObject("wobenchbill");
                if(wobenchbill == null){
                    model.deleteEntryData(ENTRYENTITY);
                    break;
                }
                // The tab cache must be rebuilt first, because initEntityProp reads it to replace
                // all entry rows with one row per tab page of the chosen form.
                String wobenchKey = wobenchbill.getString("number");
                // 设置工作台单据的页签缓存
                setWobenchbillTabCache(wobenchKey);
                // 初始化页签分录
                initEntityProp(view,model);
                break;
            // 单据
            case "targetbill":
                for (ChangeData changeSet : changeSets) {
                    int rowIndex = changeSet.getRowIndex();
                    // The change row index points into the entry, so the sub-entries read here
                    // belong to the row whose target bill changed.
                    DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRYENTITY, rowIndex);
                    DynamicObjectCollection subentryentitys = entryRowEntity.getDynamicObjectCollection(FIELDSUBENTRYENTITY);
                    DynamicObjectCollection opsubentryentitys = entryRowEntity.getDynamicObjectCollection(OPSUBENTRYENTITY);
                    Object targetbillObj = changeSet.getNewValue();
                    // 删除事件
                    if(targetbillObj == null){
                        // A removed target bill clears both sub-entries and the row's filter text
                        // and filter JSON. The return then leaves propertyChanged at once.
                        subentryentitys.clear();
                        opsubentryentitys.clear();
                        getModel().setValue(FILTERSTR,null,rowIndex);
                        getModel().setValue("billfilterjson_tag",null,rowIndex);
                        getView().updateView(FIELDSUBENTRYENTITY);
                        getView().updateView(OPSUBENTRYENTITY);
                        return;
                    }
                    // The caches for this row are written before initSubEntryEntityProp runs,
                    // since it reads from them to rebuild the field and operation rows.
                    DynamicObject targetbill = (DynamicObject)targetbillObj;
                    // 获取采购发票交易单据的number
                    String targetbillKey = targetbill.getString("number");
                    // 设置采购发票交易单据的字段缓存
                    setTargetbillFieldCache(targetbillKey, FIELDSUBENTRYENTITY,"field",rowIndex);
                    // 设置采购发票交易单据的操作缓存
                    setTargetbillOpCache(targetbillKey, OPSUBENTRYENTITY,"op",rowIndex);
                    // 初始化字段属性
                    initSubEntryEntityProp(subentryentitys,FIELDSUBENTRYENTITY,"field",rowIndex);
                    // 初始化操作字段属性
                    initSubEntryEntityProp(opsubentryentitys,OPSUBENTRYENTITY,"op",rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only text edits are handled, routed by field key to the filter page or to one of the
        // three pickers.
        if (evt.getSource() instanceof TextEdit) {
            String fieldKey = (((TextEdit) evt.getSource()).getFieldKey());
            switch (fieldKey) {
                // 过滤条件
                case FILTERSTR:
                    // The filter applies to the current entry row, so the condition tree is built
                    // from that row's target bill entity type.
                    int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                    DynamicObject targetbill = this.getModel().getEntryRowEntity("entryentity",index).getDynamicObject("targetbill");
                    if(targetbill!=null){
                        String number = targetbill.getString("number");
                        String entityTypeId = FormMetadataCache.getFormConfig(number).getEntityTypeId();
                        String conditionJson = (String)this.getModel().getValue("billfilterjson_tag");
                        CloseCallBack callback = new CloseCallBack(this, fieldKey);
                        // The field key becomes the callback action id, so closedCallBack passes
                        // the result to receiveCondition. "false" is passed as the onlyheadfield
                        // parameter.
                        showConditionPage(this.getView(), entityTypeId, conditionJson, "false",callback);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("请先输入“单据标识”。", "PurWobenchListConfigPlugin_0", "scm-pur-formplugin", new Object[0]));
                    }
                    break;
                    // 单据字段
                case "targetobjcol":
                    // The sub-entry key passed here becomes the callback action id, and with
                    // "field" it selects the cache for the current entry row.
                    clickTargetBillCol(fieldKey,FIELDSUBENTRYENTITY,"field");
                    break;
                // 单据操作
                case "optargetobjcol":
                    clickTargetBillCol(fieldKey,OPSUBENTRYENTITY,"op");
                    break;
                // 页签
                case "tab":
                    clickWobenchbillCol(fieldKey,ENTRYENTITY);
                    break;
                default:
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only for operations that returned a successful result; a null result is treated
        // like a failure.
        if (null == afterDoOperationEventArgs.getOperationResult()
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "toconfig":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("pur_invoice_cfg");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The configuration list opens as a new main tab through the parent view.
                // sendFormAction then sends the parent's pending actions with this view's
                // response.
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(listShowParameter);
                this.getView().sendFormAction(parentView);
                break;
            default:
                break;
        }
    }

    /**
     * 设置单据的操作缓存
     * @param targetbillKey
     * @param entryEntity 分录
     * @param type field字段 op操作
     * @param rowIndex 索引
     */
    private void setTargetbillOpCache(String targetbillKey, String entryEntity,String type,int rowIndex){
        // Key example: opsubentryentity, op and row 1 give opsubentryentityop1.
        // clickTargetBillCol, initSubEntryEntityProp and setTargetObjCol must build the same text
        // to find this list.
        List<PurCheckMappingFieldProp> fieldProps = PurInvoiceCfgUtils.getListOpProps(targetbillKey);
        String cacheKey = String.format(PUR_WOBENCH_LIST_CONFIG, entryEntity+type+rowIndex, this.getView().getPageId());
        this.getPageCache().remove(cacheKey);
        this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
    }
    /**
     * 设置单据的字段缓存
     * @param targetbillKey
     * @param entryEntity 分录
     * @param type field字段 op操作
     * @param rowIndex 索引 分录的多行索引而不是全部索引
     */
    private void setTargetbillFieldCache(String targetbillKey, String entryEntity,String type,int rowIndex) {
        // Same key scheme as the operation cache, but with type "field" and the target bill's list
        // field properties.
        List<PurCheckMappingFieldProp> fieldProps = PurInvoiceCfgUtils.getListFieldProps(targetbillKey);

        String cacheKey = String.format(PUR_WOBENCH_LIST_CONFIG, entryEntity+type+rowIndex, this.getView().getPageId());
        this.getPageCache().remove(cacheKey);
        this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
    }

    /**
     * 点击单据字段
     * @param fieldKey
     */
    private void clickTargetBillCol(String fieldKey, String entryEntity,String type) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The cache key uses the current entry row, but the row written on return is the current
        // sub-entry row, sent as $row. For example, entry row 1 and sub-row 3 read
        // subentryentityfield1 and send $row 3.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject entryentity = dataEntity.getDynamicObjectCollection(ENTRYENTITY).get(index);
        DynamicObjectCollection subEntryEntitys = entryentity.getDynamicObjectCollection(entryEntity);
        List<String> excludeKeys = new ArrayList<>(8);
        // Values already chosen in this sub-entry, including the current row's own value, are
        // passed to bulidNodesJson as excludeKeys.
        for (DynamicObject dy : subEntryEntitys) {
            String targetobjcol = dy.getString(fieldKey);
            excludeKeys.add(targetobjcol);
        }
        List<PurCheckMappingFieldProp> fieldProps = getCacheProp(entryEntity+type+index);
        int subindex = this.getModel().getEntryCurrentRowIndex(entryEntity);
        showSelectFieldForm(fieldProps, excludeKeys, entryEntity,subindex,"");
    }

    /**
     * 点击tab字段
     * @param fieldKey
     */
    private void clickWobenchbillCol(String fieldKey, String entryEntity) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Tab values of all entry rows are passed as excludeKeys, and the tab list comes from the
        // single entryentity cache key written by setWobenchbillTabCache.
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection(entryEntity);
        List<String> excludeKeys = new ArrayList<>(8);
        for (DynamicObject dy : entryentitys) {
            String tab = dy.getString(fieldKey);
            excludeKeys.add(tab);
        }
        List<PurCheckMappingFieldProp> fieldProps = getCacheProp(entryEntity);
        int curindex = this.getModel().getEntryCurrentRowIndex(entryEntity);
        showSelectFieldForm(fieldProps, excludeKeys,entryEntity,curindex,"");
    }


    private void showSelectFieldForm(List<PurCheckMappingFieldProp> fieldProps, List<String> excludeKeys, String callback
            ,Integer row,String source) {
        // Opens the selection form as a modal. The callback argument is one of the entity keys, so
        // closedCallBack can tell which picker closed. $row is sent along, and setTargetObjCol
        // reads it back from the returned map.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_select_prop");
        String nodesJson = PurShowSelectFieldFormUtils.bulidNodesJson(fieldProps, source, excludeKeys, "id");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("$row", row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据字段缓存进行赋值
     * @param entryEntitys
     * @param entryEntity
     */
    private void initSubEntryEntityProp(DynamicObjectCollection entryEntitys,String entryEntity,String type,int entryRowIndex) {

        // Replaces every existing row with one row per cached property, marked as shown. An empty
        // or missing cache leaves the sub-entry empty. seq starts at 0 here.
        List<PurCheckMappingFieldProp> fieldProps = getCacheProp(entryEntity+type+entryRowIndex);
        entryEntitys.clear();
        int rowindex = 0;
        for (PurCheckMappingFieldProp fieldProp: fieldProps) {
            DynamicObject subEntryEntity = entryEntitys.addNew();
            if(FIELDSUBENTRYENTITY.equals(entryEntity)){
                 subEntryEntity.set("targetobjcol",fieldProp.getTargetobjcol());
                 subEntryEntity.set("targetobjcolno",fieldProp.getTargetobjcolno());
                 subEntryEntity.set("isshow",true);
            }else{
                subEntryEntity.set("optargetobjcol",fieldProp.getTargetobjcol());
                subEntryEntity.set("optargetobjcolno",fieldProp.getTargetobjcolno());
                subEntryEntity.set("opisshow",true);
            }
            subEntryEntity.set("seq",rowindex);
            rowindex++;
        }
        this.getView().updateView(entryEntity);
    }

    /**
     * 根据字段缓存进行tab赋值
     * @param view
     * @param model
     */
    private void initEntityProp(IFormView view, IDataModel model) {

        // Clearing the entry also drops each row's target bill, filter and sub-entries. New rows
        // get one tab page each, with seq starting at 1.
        List<PurCheckMappingFieldProp> fieldProps = getCacheProp(ENTRYENTITY);
        DynamicObjectCollection entryEntitys = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        entryEntitys.clear();
        int rowindex = 1;
        for (PurCheckMappingFieldProp fieldProp: fieldProps) {
            DynamicObject subEntryEntity = entryEntitys.addNew();
            subEntryEntity.set("tab",fieldProp.getTargetobjcol());
            subEntryEntity.set("tabno",fieldProp.getTargetobjcolno());
            subEntryEntity.set("seq",rowindex);
            rowindex++;
        }
        view.updateView(ENTRYENTITY);
    }

    /**
     * 缓存工作台单据的页签属性
     * @param wobenchKey
     */
    private void setWobenchbillTabCache(String wobenchKey) {
        // If the form metadata is not found, the method returns early and any tab cache already
        // stored for this page is left in place.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(wobenchKey);
        if (formmeta == null) {
            return;
        }
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        // Only TabPageAp items are kept, each described by its control id, key and name in the
        // current locale.
        for (ControlAp<?> ap : formmeta.getItems()) {
            if(! (ap instanceof TabPageAp)){
                continue;
            }
            PurCheckMappingFieldProp prop = new PurCheckMappingFieldProp(ap.getId(), ap.getKey(), ap.getName().getLocaleValue(),null,null);
            fieldProps.add(prop);
        }
        String cacheKey = String.format(PUR_WOBENCH_LIST_CONFIG, ENTRYENTITY, this.getView().getPageId());
        this.getPageCache().remove(cacheKey);
        this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
    }

    private List<PurCheckMappingFieldProp> getCacheProp(String precacheKey) {
        // %S upper-cases both arguments. For example, subentryentityfield0 and the page id become
        // pur_wobench_list_config_SUBENTRYENTITYFIELD0_ followed by the page id in upper case.
        String cacheKey = String.format(PUR_WOBENCH_LIST_CONFIG,precacheKey, this.getView().getPageId());
        String cacheValue = this.getPageCache().get(cacheKey);
        // A missing or blank cache value yields a new empty list, never null, so callers can
        // always iterate the result.
        if(StringUtils.isNotBlank(cacheValue)){
            return JSONArray.parseArray(cacheValue, PurCheckMappingFieldProp.class);
        }
        return new ArrayList<>(8);
    }


    /**
     * 条件过滤配置界面
     * @param currView
     * @param entityNumber
     * @param conditionJson
     * @param onlyHeadField
     * @param callback
     */
    public static void showConditionPage(IFormView currView, String entityNumber, String conditionJson, String onlyHeadField,
                                         CloseCallBack callback) {
        // entityNumber is used as a data entity type id, and beforeClick passes the target bill's
        // entity type id.
        BillEntityType mainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        // The property tree includes base data primary keys and child entities, and prefixes entry
        // fields with their entry key.
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludeBDPropPK(true);
        option.setIncludeChildEntity(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        Map<String, Object> paramMap = new HashMap(8);
        paramMap.put("entitynumber", entityNumber);
        paramMap.put("onlyheadfield", onlyHeadField);
        // Stored JSON is first read as a CRCondition. If that gives nothing, or gives neither a
        // filter condition nor an expression, the same JSON is read again as a bare
        // FilterCondition and wrapped in a new CRCondition. Empty JSON ends as a CRCondition with
        // no filter.
        CRCondition cRCondition = StringUtils.isEmpty(conditionJson) ? null
                : SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        if (cRCondition == null
                || cRCondition.getFilterCondition() == null && StringUtils.isEmpty(cRCondition.getExpression())) {
            cRCondition = new CRCondition();
            FilterCondition condition = StringUtils.isEmpty(conditionJson) ? null
                    : SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            cRCondition.setFilterCondition(condition);
        }
        paramMap.put("formula", SerializationUtils.toJsonString(cRCondition));
        paramMap.put("treenodes", fldNodes);
        // The condition page receives the entity number, the head-only flag, the current formula
        // and the property tree, and opens as a modal.
        OpenFormUtil.openDynamicPage(currView, "pbd_condition", ShowType.Modal, paramMap, callback);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Action ids come from the close callbacks set in beforeClick and showSelectFieldForm. The
        // filter result is stored on the current entry row, and all three picker results go to
        // callBackTargetbillcol.
        switch (actionId) {
            case FILTERSTR:
                receiveCondition(this.getModel(),(String)closedCallBackEvent.getReturnData(),ENTRYENTITY, "billfilterjson", FILTERSTR);
                break;
                // 选中字段回调
            case FIELDSUBENTRYENTITY:
                callBackTargetbillcol(closedCallBackEvent);
                break;
            // 选中操作回调
            case OPSUBENTRYENTITY:
                callBackTargetbillcol(closedCallBackEvent);
                break;
            // 选中tab回调
            case ENTRYENTITY:
                callBackTargetbillcol(closedCallBackEvent);
                break;
            default:
        }
    }

    private void callBackTargetbillcol(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        // Return data that is not a Map is ignored, so the model stays unchanged.
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            if(FIELDSUBENTRYENTITY.equals(e.getActionId())){
                setTargetObjCol(FIELDSUBENTRYENTITY,"field",model,data);
            }else if(OPSUBENTRYENTITY.equals(e.getActionId())){
                setTargetObjCol(OPSUBENTRYENTITY,"op",model,data);
            }else if(ENTRYENTITY.equals(e.getActionId())){
                setTargetObjCol(ENTRYENTITY,"tab",model,data);
            }
        }
    }

    /**
     * 选中的设置到单据字段
     * @param entryEntityKey 分录标识
     * @param type 类型，field字段，op操作
     * @param model datamodel
     * @param data 选中的数据
     */
    private void setTargetObjCol(String entryEntityKey,String type,IDataModel model,Map<String, Object> data) {
        // 行
        Integer row =(Integer) Optional.ofNullable(data.get("$row")).orElse(0);
        // For tabs, $row is the entry row and the tab cache is used. For fields and operations,
        // the entry row is the current one, $row is the sub-entry row, and the cache is chosen by
        // entry row. $row defaults to 0 when absent.
        List<PurCheckMappingFieldProp> fieldProps = null;
        int index = 0;
        // 如果子分录，找到对应的数据行
        if(ENTRYENTITY.equals(entryEntityKey)){
            fieldProps = getCacheProp(entryEntityKey);
            index = row;
        }else{
            index = model.getEntryCurrentRowIndex(ENTRYENTITY);
            fieldProps = getCacheProp(entryEntityKey+type+index);
        }
        // 拿到选中的key
        Object keyObj = data.get("key");
        // A missing key, or a key not present in the cached list, leaves the model unchanged.
        if(keyObj == null){
            return;
        }
        String key = (String) keyObj;
        // The selected key is matched against getTargetobjcol of the cached properties, and the
        // first match wins.
        Optional<PurCheckMappingFieldProp> findFirst = fieldProps.stream().filter(f -> key.equals(f.getTargetobjcol())).findFirst();
        if(!findFirst.isPresent()){
            return;
        }
        PurCheckMappingFieldProp fieldProp = findFirst.get();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject entryentity = dataEntity.getDynamicObjectCollection(ENTRYENTITY).get(index);

        // 子分录设置到字段或者操作上
        if(ENTRYENTITY.equals(entryEntityKey)){
            entryentity.set("tab",fieldProp.getTargetobjcol());
            entryentity.set("tabno",fieldProp.getTargetobjcolno());
        }else{
            // For example, current entry row 0 with $row 2 for a field writes the match into
            // sub-row 2 of that entry's field sub-entry, using the list cached as
            // subentryentityfield0.
            DynamicObjectCollection subEntryEntitys = entryentity.getDynamicObjectCollection(entryEntityKey);
            DynamicObject subEntryEntity = subEntryEntitys.get(row);
            if(FIELDSUBENTRYENTITY.equals(entryEntityKey)){
                subEntryEntity.set("targetobjcol",fieldProp.getTargetobjcol());
                subEntryEntity.set("targetobjcolno",fieldProp.getTargetobjcolno());
                subEntryEntity.set("isshow",true);
            }else{
                subEntryEntity.set("optargetobjcol",fieldProp.getTargetobjcol());
                subEntryEntity.set("optargetobjcolno",fieldProp.getTargetobjcolno());
                subEntryEntity.set("opisshow",true);
            }
        }
        // Only the affected row of the given entity is refreshed, and row is the same index used
        // for the write above.
        this.getView().updateView(entryEntityKey,row);
    }

    public void receiveCondition(IDataModel model, String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // Blank JSON, for example when the condition page returns nothing, leaves the stored
        // condition unchanged.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprDesc = condition.getExprDesc();
            if (StringUtils.isBlank(entryEntityKey)) {
                // The raw JSON goes to the field named by the condition key plus _tag, so
                // billfilterjson becomes billfilterjson_tag. The readable description goes to the
                // description field.
                model.setValue(conditionFldKey + "_tag", conditionJson);
                model.setValue(descFldKey, exprDesc);
            } else {
                // With an entry key, both values are written to that entry's current row, which
                // beforeClick used to open the condition page.
                int row = model.getEntryCurrentRowIndex(entryEntityKey);
                model.setValue(conditionFldKey + "_tag", conditionJson, row);
                model.setValue(descFldKey, exprDesc, row);
            }
        }
    }
}
