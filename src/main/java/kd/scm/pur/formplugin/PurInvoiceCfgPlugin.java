/*
 * Configures how the fields of a worklist bill entry are filled from source bills: each row of
 * entryentity picks a source bill and a rule, and its subentryentity rows pair a target field with
 * a source field or a formula. Field property lists are kept as JSON in the page cache. One list
 * holds the target fields, and there is one list of source fields per entry row. afterBindData and
 * propertyChanged build these lists, and the click handlers read them, so a list must be built
 * before its picker can open. The pickers open as modal forms. closedCallBack then writes the
 * chosen field back into the sub-entry row whose index was sent with the form.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.pur.formplugin.util.PurShowSelectFieldFormUtils;

/**
 * Keeps no instance state of its own. Everything that has to survive between events lives in the
 * page cache under keys built from PURINVOICECFG and the page id.
 */
public class PurInvoiceCfgPlugin extends AbstractFormPlugin {
    private static final String SUBENTRYENTITY = "subentryentity";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * The uppercase %S upper-cases both arguments. For example, the prefix subentryentity and the
     * page id abc give pur_invoice_cfg_SUBENTRYENTITY_ABC. Writers and readers both format with
     * this same pattern, so their keys always agree.
     */
    private static final String PURINVOICECFG = "pur_invoice_cfg_%S_%S";
    private static Log log = LogFactory.getLog(PurInvoiceCfgPlugin.class);

    /**
     * Clicks on the target field name, the source field name and the formula description all go to
     * click(). The lookup on botprule is narrowed by the listener registered below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"targetobjcolno", "sourcebillcolno","formuladesc"});
        // The listener keeps the data entity and entry collection captured at registration and
        // reads them on each lookup, rather than fetching them from the model again.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
        IFormView view=getView();
        BasedataEdit botprule = super.getControl("botprule");
        botprule.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The grid row the lookup was opened from. It indexes the captured entry
                // collection to find that row's source bill.
                int index = beforeF7SelectEvent.getRow();

                DynamicObject targetbill = dataEntity.getDynamicObject("targetbill");
                // Without a target bill there is nothing to filter on, so the lookup is cancelled
                // after the tip is shown.
                if (targetbill == null) {
                    String message = ResManager.loadKDString("当前通用单据标识为空，请先选择“通用单据标识”。","PurInvoiceCfgPlugin_2","scm-pur-formplugin");
                    view.showTipNotification(message);
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                String targetbillNumber = targetbill.getString("number");
                DynamicObject entryentity = entryentitys.get(index);
                // Only rules whose target entity number equals the chosen target bill's number are
                // listed. When the row exists, the source entity number is added as a second
                // condition.
                QFilter qFilter = new QFilter("targetentitynumber", "=", targetbillNumber);
                if (entryentity != null) {
                    DynamicObject sourceBill = entryentity.getDynamicObject("sourcebill");
                    // A row without a source bill also cancels the lookup, because a rule list
                    // filtered on the target alone would offer rules for unrelated sources.
                    if (sourceBill == null) {
                        String message = ResManager.loadKDString("当前来源单据标识为空，请先选择“来源单据标识”。","PurInvoiceCfgPlugin_1","scm-pur-formplugin");
                        view.showTipNotification(message);
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    String sourceentitynumber = sourceBill.getString("number");
                    qFilter.and("sourceentitynumber", "=", sourceentitynumber);
                }
                // The filter is appended to the list filters the lookup already carries, so
                // conditions set elsewhere are kept.
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });

    }

    /**
     * Refreshes the whole view once a new record has been created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        model.beginInit();
        IFormView view = this.getView();
        model.endInit();
        view.updateView();
    }

    /**
     * The page cache starts empty for each page, so both kinds of cache are rebuilt whenever data
     * is bound. This covers records opened from storage that already have source bills chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        List<String> excludeKeys = new ArrayList<>(8);
        // 初始化目标单据映射属性
        excludeKeys.add("de_materialmodel");
        // de_materialmodel is passed as an excluded key with isInclude false, so that field is
        // kept out of the target list.
        setTargetDyFieldPropCache(excludeKeys, false, true);

        // 将源单区分存入缓存
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryentity : entryentitys) {
            // seq is 1-based, while the row indexes used by getEntryCurrentRowIndex and ChangeData
            // are 0-based. For example, seq 3 becomes index 2 and is cached as sourceBillCol2.
            int index = entryentity.getInt("seq") - 1;
            // 源单类型
            DynamicObject source = entryentity.getDynamicObject("sourcebill");
            // Rows without a source bill, or whose bill has no form metadata, get no source cache.
            // clickSourceBillCol then shows a tip instead of opening the picker.
            if (source == null) {
                continue;
            }
            // 源单类型缓存
            String entityKey = source.getString("number");
            FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
            if (formmeta == null) {
                continue;
            }
            setSourceFieldPropCache(formmeta, "sourceBillCol", index);
        }

    }

    /**
     * 初始化目标单据属性缓存（按页面保存映射）
     */
    private void setTargetDyFieldPropCache(List<String> fieldKeys, Boolean isInclude, Boolean isTarget) {
        // 缓存映射属性
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        // Builds the target field list from the worklist bill's entry and caches it under the
        // subentryentity key. It also refreshes the entry-key drop-down from the same metadata.
        DynamicObject dataEntity = getModel().getDataEntity();
        // 待办列表
        DynamicObject wobenchlistbill = dataEntity.getDynamicObject("wobenchlistbill");
        String entityKey = null;
        // Without a chosen worklist bill, pur_invoice_listdy is used. Only for that bill does an
        // empty entry key fall back to detail_entryentity.
        if (wobenchlistbill == null) {
            entityKey = "pur_invoice_listdy";
        } else {
            entityKey = wobenchlistbill.getString("number");
        }
        // 待办列表分录key
        String entryentitykey = dataEntity.getString("wobenchlistentrykey");
        // 如果为空，且待办列表单据中的标准列表，detail_entryentity
        if (StringUtils.isEmpty(entryentitykey) && "pur_invoice_listdy".equals(entityKey)) {
            entryentitykey = "detail_entryentity";
        }

        // With no entry key, the method returns before writing, so any earlier target cache for
        // this page is left as it was.
        if (StringUtils.isEmpty(entryentitykey)) {
            return;
        }

        // fieldProps is filled only when metadata exists. Otherwise an empty list is cached below.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
        if (formmeta != null) {
            // getProEntitykey picks out the controls belonging to the given entry. getProItemMap
            // turns them into field properties, passing the key list and both flags through.
            Map<String, List<ControlAp<?>>> entryMap = PurCheckMappingUtils.getProEntitykey(formmeta, entryentitykey);
            // 添加字段属性

            PurCheckMappingUtils.getProItemMap(entryMap, fieldProps, fieldKeys, isInclude, isTarget);
        }

        // 设置当前待办列表内分录字段，方便后续使用
        setWobenchListEntrykey(this.getView(), this.getModel(), formmeta);
        // 缓存字段
        String targetFixedPropsCacheKey = String.format(PURINVOICECFG, "subentryentity", this.getView().getPageId());
        // Serialized as a JSON array that getCacheFieldProp parses back into
        // PurCheckMappingFieldProp objects.
        this.getPageCache().put(targetFixedPropsCacheKey, JSON.toJSONString(fieldProps));
    }

    /**
     * 清除所有的来源单据信息
     *
     * @param view  页面视图
     * @param model 数据模型
     */
    private void clearSourceBill(IFormView view, IDataModel model) {
        // Returns early when there are no sub-entry rows. Otherwise it removes every row of
        // subentryentity through the model.
        DynamicObjectCollection subentryentity = model.getEntryEntity("subentryentity");
        if (subentryentity == null || subentryentity.isEmpty()) {
            return;
        }

        model.deleteEntryData("subentryentity");
    }

    /**
     * 设置待办列表分录标识的下拉项及默认值
     */
    private void setWobenchListEntrykey(IFormView view, IDataModel model, FormMetadata formmeta) {
        // One drop-down item is built per entity found in the metadata. Its value is the entity
        // key held in sourcebillcol, and its label is the name followed by the key in brackets,
        // e.g. Details(detail_entryentity).
        List<PurCheckMappingFieldProp> entityAps = PurCheckMappingUtils.getEntityAp(formmeta);
        if (entityAps == null) {
            return;
        }
        //设置下拉值，方便指定
        ComboEdit comboEdit = view.getControl("wobenchlistentrykey");
        List<ComboItem> list = new ArrayList<>(8);
        for (PurCheckMappingFieldProp entry : entityAps) {
            String key = entry.getSourcebillcol();
            String value = entry.getSourcebillcolno();
            ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
            list.add(comboItem);
        }
        // Replaces any earlier items, so switching worklist bills never leaves entries of the
        // previous bill in the list.
        comboEdit.setComboItems(list);
        // 给默认值
        String wobenchlistentrykey = view.getModel().getDataEntity().getString("wobenchlistentrykey");
        // A key already on the record is set again so it stays selected against the new items.
        // Only an empty field falls back to the first entity.
        if (StringUtils.isNotEmpty(wobenchlistentrykey)) {
            view.getModel().setValue("wobenchlistentrykey", wobenchlistentrykey);
        } else {
            // 默认第一个
            view.getModel().setValue("wobenchlistentrykey", entityAps.get(0).getSourcebillcol());
        }
    }

    /**
     * 缓存源单据映射字段属性
     */
    private void setSourceFieldPropCache(FormMetadata formmeta, String preKey, Integer index) {
        // 缓存映射属性
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        // 拆成分录下一行一存
        PurCheckMappingUtils.getProAllkey(formmeta, fieldProps, false);
        // The row index is joined to the prefix before formatting. For example, sourceBillCol with
        // index 2 gives pur_invoice_cfg_SOURCEBILLCOL2_<page id in upper case>.
        String cacheKey = String.format(PURINVOICECFG, preKey + index, this.getView().getPageId());
        // 先清后存
        this.getPageCache().remove(cacheKey);
        this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 保存视图模型 
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IFormView view = this.getView();
        ChangeData[] changeSets = e.getChangeSet();
        // Each case handles one changed property. The sourcebill and selectvalue cases loop over
        // every changed row. The worklist cases read only the first change.
        switch (key) {
            case "sourcebill":
                for (ChangeData changeSet : changeSets) {
                    int index = changeSet.getRowIndex();
                    Object newValue = changeSet.getNewValue();
                    // Clearing the source bill also clears the row's rule, since rules are listed
                    // per source entity.
                    if (newValue == null) {
                        this.getModel().setValue("botprule", null, index);
                    } else {

                        String wobenchlistentrykey = dataEntity.getString("wobenchlistentrykey");
                        // Source fields are meaningless until the worklist entry is known. The old
                        // value is restored inside beginInit/endInit, and the row is then
                        // refreshed explicitly.
                        if (StringUtils.isEmpty(wobenchlistentrykey)) {
                            String message = ResManager.loadKDString("请先选择通用实体标识和通用字段分录标识。","PurInvoiceCfgPlugin_3","scm-pur-formplugin");
                            view.showTipNotification(message);
                            model.beginInit();
                            this.getModel().setValue("sourcebill", changeSet.getOldValue(), index);
                            model.endInit();
                            view.updateView("sourcebill", index);
                            // This break leaves the for loop only, so the remaining changed rows
                            // are not handled. Control then reaches the case's own break.
                            break;
                        }

                        // 选择源单，更新最新的字段属性
                        DynamicObject source = (DynamicObject) newValue;
                        // 源单类型缓存
                        String entityKey = source.getString("number");
                        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
                        if (formmeta == null) {
                            // A missing form metadata returns from the whole method, so later
                            // changed rows in the same change set are skipped.
                            return;
                        }
                        // The source cache is written first. Then initEntityProp fills or resets
                        // the sub-entry rows, and the rule is cleared because it was chosen for
                        // the previous source.
                        setSourceFieldPropCache(formmeta, "sourceBillCol", index);
                        // 初始化默认分录选中的来源字段
                        initEntityProp(view, model, index);
                        // 清除 botprule
                        this.getModel().setValue("botprule", null, index);
                    }
                }
                break;
            case "wobenchlistbill":
            case "wobenchlistentrykey":
                Object newValue = changeSets[0].getNewValue();
                // Clearing the worklist bill or its entry key leaves the sub-entry rows without
                // meaning, so they are deleted. Clearing the bill also clears its entry key.
                if (newValue == null) {
                    // 清空源单字段
                    clearSourceBill(view, model);
                    if ("wobenchlistbill".equals(key)) {
                        // 清空分录值
                        this.getModel().setValue("wobenchlistentrykey", null);
                    }
                    return;
                }
                // The entry key of the previous worklist bill does not belong to the new one, so
                // the new bill's first entity is taken; its change rebuilds the target fields.
                if ("wobenchlistbill".equals(key)) {
                    List<PurCheckMappingFieldProp> entityAps = PurCheckMappingUtils.getEntityAp(PurCheckMappingUtils.getFormMetaData(((DynamicObject) newValue).getString("number")));
                    if (!CollectionUtils.isEmpty(entityAps)) {
                        this.getModel().setValue("wobenchlistentrykey", entityAps.get(0).getSourcebillcol());
                    }
                }

                // The target list depends on both the bill and its entry key, so it is rebuilt for
                // either change. The sub-entry rows, whose target fields came from the old list,
                // are then deleted.
                List<String> excludeKeys = new ArrayList<>(8);
                // 初始化目标单据映射属性
                excludeKeys.add("de_materialmodel");
                // 重新初始化目标单据缓存
                setTargetDyFieldPropCache(excludeKeys, false, true);
                // 清空源单字段
                clearSourceBill(view, model);
                break;
            case "selectvalue":
                // Switching the value mode of a sub-entry row drops its source field and all
                // formula values, so no stale mapping from the other mode remains.
                for (ChangeData changeSet : changeSets) {
                    int index = changeSet.getRowIndex();
                    this.getModel().setValue("sourcebillcolno", null, index);
                    this.getModel().setValue("sourcebillcol", null, index);
                    this.getModel().setValue("formuladesc", null, index);
                    this.getModel().setValue("formula_tag", null, index);
                    this.getModel().setValue("formula", null, index);
                }
                break;
            case "sourcebillcolno":
                // When a displayed name is cleared, the matching key column on that row is cleared
                // too, keeping name and key in pairs.
                doClearSourceFieldValue("sourcebillcol", e.getChangeSet());
                break;
            case "targetobjcolno":
                doClearSourceFieldValue("targetobjcol", e.getChangeSet());
                break;
            default:
                break;
        }
    }

    /**
     * Rows are added or reset by setting the data objects directly rather than through setValue.
     * That is why updateView is called on subentryentity at the end.
     */
    private void initEntityProp(IFormView view, IDataModel model, int index) {
        // 默认目标属性分录
        List<PurCheckMappingFieldProp> fieldProps = getCacheFieldProp("subentryentity");
        // The sub-entry collection of this one entry row is used, so other rows' mappings are
        // untouched.
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", index);
        // 指定默认字段获取到分录进行添加,清空目标属性
        DynamicObjectCollection subEntryEntitys = entryRowEntity.getDynamicObjectCollection("subentryentity");
        // 如果分录为空，则新增默认目标属性
        if (CollectionUtils.isEmpty(subEntryEntitys)) {
            // 添加默认分录值
            int rowindex = 1;
            // One row is added per cached target field, with selectvalue 0 and seq counted from 1.
            // Three cached fields give rows with seq 1, 2 and 3.
            for (PurCheckMappingFieldProp fieldProp : fieldProps) {
                DynamicObject subEntryEntity = subEntryEntitys.addNew();
                subEntryEntity.set("targetobjcol", fieldProp.getTargetobjcol());
                subEntryEntity.set("targetobjcolno", fieldProp.getTargetobjcolno());
                subEntryEntity.set("selectvalue", "0");
                subEntryEntity.set("seq", rowindex);
                rowindex = rowindex + 1;
            }
        } else {
            // 分录不为空，则清空源字段字段
            for (int i = 0; i < subEntryEntitys.size(); i++) {
                DynamicObject subEntryEntity = subEntryEntitys.get(i);
                subEntryEntity.set("sourcebillcolno", null);
                subEntryEntity.set("sourcebillcol", null);
                subEntryEntity.set("formuladesc", null);
                subEntryEntity.set("formula_tag", null);
                subEntryEntity.set("formula", null);
            }
        }
        view.updateView("subentryentity");
    }

    /**
     * 清除源单字段属性，目标单据字段
     */
    private void doClearSourceFieldValue(String key,ChangeData[] changeDatas){
        // Only rows whose new value is null or an empty string are cleared. Rows given a non-empty
        // value keep their key column as it is.
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            if(newValue==null|| StringUtils.isEmpty(changeData.getNewValue().toString())){
                this.getModel().setValue(key,null, changeData.getRowIndex());
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key to the three pickers. All of them work on the
        // current entry row and the current subentryentity row.
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "sourcebillcolno":
                clickSourceBillCol(key, "subentryentity", "targetobjcol");
                break;
            case "targetobjcolno":
                clickTargetFixedBillCol(key, "subentryentity");
                break;
            case "formuladesc":
                clickFormuladesc(key, "subentryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The action ids match the callback names built in the click handlers, e.g. subentryentity
        // plus _sourcebillcol_callback. Both field pickers share one handler, which checks the id
        // again.
        switch (actionId) {

            case "subentryentity_sourcebillcol_callback" :
                callBackSourcebillcol(e);
                break;
            case "subentryentity_targetbillcol_callback" :
                callBackSourcebillcol(e);
                break;
            case "subentryentity_formula_callback" :
                callBackFormula(e);
                break;
            default:
                break;
        }
    }

    /**
     * 回显映射字段
     */
    private void callBackSourcebillcol(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        // Only a Map result is handled. Any other return data, including null, leaves the row
        // unchanged.
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            if ("subentryentity_sourcebillcol_callback".equals(e.getActionId())) {
                setSourceObjCol("subentryentity", model, data);
            } else if ("subentryentity_targetbillcol_callback".equals(e.getActionId())) {
                setTargetObjCol("subentryentity", model, data);
            }

        }
    }

    private void setSourceObjCol(String entityKey, IDataModel model, Map<String, Object> data) {
        // The entry row current at the time of closing selects which source cache (sourceBillCol
        // plus its index) the returned key is matched against.
        int index = model.getEntryCurrentRowIndex("entryentity");
        List<PurCheckMappingFieldProp> sourceFieldProp = getCacheFieldProp("sourceBillCol" + index);
        if (CollectionUtils.isEmpty(sourceFieldProp)) {
            return;
        }
        // 添加最新值
        Integer row = (Integer) Optional.ofNullable(data.get("$row")).orElse(0);
        Object keyObj = data.get("key");
        if (keyObj == null) {
            return;
        }
        String key = (String) keyObj;
        // The returned key must match a cached source field. An unknown key returns without
        // writing anything.
        Optional<PurCheckMappingFieldProp> findFirst = sourceFieldProp.stream()
                .filter(f -> key.equals(f.getSourcebillcol()))
                .findFirst();
        if (!findFirst.isPresent()) {
            return;
        }
        DynamicObject entryentity = model.getEntryRowEntity("entryentity", index);

        DynamicObjectCollection subEntryEntitys = entryentity.getDynamicObjectCollection(entityKey);
        // The key and name are set directly on the row object, and only that grid row is
        // refreshed.
        DynamicObject subEntryEntity = subEntryEntitys.get(row);
        PurCheckMappingFieldProp fieldProp = findFirst.get();
        subEntryEntity.set("sourcebillcol", fieldProp.getSourcebillcol());
        subEntryEntity.set("sourcebillcolno", fieldProp.getSourcebillcolno());
        this.getView().updateView(entityKey, row);
    }

    private void setTargetObjCol(String entityKey, IDataModel model, Map<String, Object> data) {
        // Mirrors setSourceObjCol but matches the key against the target cache and writes the
        // target key and name.
        List<PurCheckMappingFieldProp> tarFieldProp = getCacheFieldProp(entityKey);
        Integer row = (Integer) Optional.ofNullable(data.get("$row")).orElse(0);
        Object keyObj = data.get("key");
        if (keyObj == null) {
            return;
        }
        String key = (String) keyObj;
        Optional<PurCheckMappingFieldProp> findFirst = tarFieldProp.stream()
                .filter(f -> key.equals(f.getTargetobjcol()))
                .findFirst();
        if (!findFirst.isPresent()) {
            return;
        }
        int index = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject entryentity = dataEntity.getDynamicObjectCollection("entryentity").get(index);

        DynamicObjectCollection subEntryEntitys = entryentity.getDynamicObjectCollection(entityKey);
        DynamicObject subEntryEntity = subEntryEntitys.get(row);
        PurCheckMappingFieldProp fieldProp = findFirst.get();
        subEntryEntity.set("targetobjcol", fieldProp.getTargetobjcol());
        subEntryEntity.set("targetobjcolno", fieldProp.getTargetobjcolno());
        this.getView().updateView(entityKey, row);
    }

    /**
     * 回显公式字段
     */
    private void callBackFormula(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        CRCondition formula = null;
        if (returnData != null) {
            // The result is a JSON string of a CRCondition. The raw JSON is kept in formula_tag,
            // and its expression description is shown in formuladesc on the current sub-entry row.
            formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
            if ("subentryentity_formula_callback".equals(e.getActionId())) {
                int row = this.getModel().getEntryCurrentRowIndex("subentryentity");
                if (formula != null) {
                    this.getModel().setValue("formula_tag", returnData.toString());
                    this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
                    this.getView().updateView("subentryentity",row);
                }
            }
        }
    }

    private List<PurCheckMappingFieldProp> getCacheFieldProp(String preKey) {
        // Uses the same key pattern as the writers. When nothing was cached, the parsed result is
        // null, and callers test it with CollectionUtils.isEmpty.
        String cacheKey = String.format(PURINVOICECFG, preKey, this.getView().getPageId());
        String cacheValue = this.getPageCache().get(cacheKey);
        return JSONArray.parseArray(cacheValue, PurCheckMappingFieldProp.class);
    }

    /**
     * 选择源单字段弹窗
     */
    private void clickSourceBillCol(String key, String entryKey, String targetobjcol) {
        IDataModel model = this.getModel();
        // Three things are checked in order: the current entry row has a source bill, that row has
        // a source cache, and the current sub-entry row already has a target field.
        int index = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", index);
        DynamicObject source = entryRowEntity.getDynamicObject("sourcebill");
        if (source == null) {
            String message = ResManager.loadKDString("当前来源单据标识为空，请先选择“来源单据标识”。","PurInvoiceCfgPlugin_1","scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }

        List<PurCheckMappingFieldProp> sourceFieldProp = getCacheFieldProp("sourceBillCol" + index);

        if (CollectionUtils.isEmpty(sourceFieldProp)) {
            // 提示先选择单据
            String message = ResManager.loadKDString("当前来源单据标识为空，请先选择“来源单据标识”。","PurInvoiceCfgPlugin_1","scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }

        int subindex = model.getEntryCurrentRowIndex(entryKey);
        // 目标字段
        String prop = (String) model.getValue(targetobjcol, subindex);
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前通用单据标识为空，请先选择“通用单据标识”。","PurInvoiceCfgPlugin_2","scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        List<String> excludeKeys = new ArrayList<>(8);
        // No keys are excluded, so one source field may be mapped to several target fields. The
        // sub-entry index travels as $row so the callback writes to the row that opened the
        // picker.
        showSelectFieldForm(sourceFieldProp, excludeKeys, entryKey + "_sourcebillcol" + "_callback", subindex, "source");
    }

    /**
     * 选择目标单字段弹窗
     */
    private void clickTargetFixedBillCol(String key, String entryKey) {
        // 取缓存
        List<PurCheckMappingFieldProp> fieldProp = getCacheFieldProp(entryKey);
        // The target list comes from the page cache built in afterBindData or propertyChanged. An
        // empty or missing list shows a tip instead.
        if (CollectionUtils.isEmpty(fieldProp)) {
            // 提示目标单据为空
            String message = ResManager.loadKDString("当前目标单据为空，请联系管理员。","PurCheckBillMappingPlugin_4","scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }

        IDataModel model = this.getModel();

        int index = model.getEntryCurrentRowIndex("entryentity");
        int subindex = model.getEntryCurrentRowIndex(entryKey);

        // 这里可以将已选的列表项排除掉再添加进去
        List<String> excludeKeys = new ArrayList<>(8);
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject entryentity = dataEntity.getDynamicObjectCollection("entryentity")
                .get(index);

        DynamicObjectCollection subEntryEntitys = entryentity.getDynamicObjectCollection(entryKey);
        // The target fields already used by the current entry row's sub-entries are collected and
        // passed as exclusions when the picker's nodes are built.
        for (DynamicObject dy : subEntryEntitys) {
            String targetobjcol = dy.getString("targetobjcol");
            excludeKeys.add(targetobjcol);
        }
        showSelectFieldForm(fieldProp, excludeKeys, entryKey + "_targetbillcol" + "_callback", subindex, "target");
    }

    /**
     * 打开选择属性 form
     */
    private void showSelectFieldForm(List<PurCheckMappingFieldProp> fieldProps, List<String> excludeKeys, String callback, Integer row, String source) {
        // Opens pbd_select_prop as a modal form. It passes the field tree as JSON in treenodes and
        // the sub-entry row in $row. The close callback carries the action id that closedCallBack
        // dispatches on.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_select_prop");
        String nodesJson = PurShowSelectFieldFormUtils.bulidNodesJson(fieldProps, source, excludeKeys, "id");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("$row", row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void clickFormuladesc(String fieldKey, String purCheckBillEntryKey) {
        // The current sub-entry row and the source bill's entity number are handed to
        // PurCheckMappingUtils.showForm, together with this plugin and the page cache. A missing
        // source bill only shows a tip.
        int row = this.getModel().getEntryCurrentRowIndex(purCheckBillEntryKey);
        DynamicObject sourceDyc = (DynamicObject) this.getModel().getValue("sourcebill");
        if (sourceDyc == null) {
            String message = ResManager.loadKDString("当前来源单据为空，请先选择“来源单据”。","PurCheckBillMappingPlugin_3","scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        String sourcebillEntityName = sourceDyc.getString("number");

        IPageCache pageCache = this.getPageCache();
        IFormView view = this.getView();
        PurCheckMappingUtils.showForm(this, view, pageCache, sourcebillEntityName, purCheckBillEntryKey, row);
    }

}
