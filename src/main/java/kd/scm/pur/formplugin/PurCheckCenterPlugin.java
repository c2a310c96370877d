/*
 * Backs a reconciliation launch form: it narrows the lookup lists of its organization, supplier,
 * material, order, contract and operator fields, fills fields from the opener's custom parameters,
 * checks the period on start, then opens the matching reconciliation page. getParam flattens the
 * model into a string-keyed map. Check types "1" and "3" enrich that map through the Icheck
 * instance and a metadata-driven filtermap, then open pur_handcheck. Other types turn it into
 * header conditions, refresh order-check entries and open the pur_ordercheck list. The data model
 * is the only shared state.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.Icheck;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.pur.formplugin.ext.PurHandCheckSupportImpl;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

public class PurCheckCenterPlugin extends AbstractFormPlugin {
    /**
     * Form key whose metadata supplies the mapping fields read in getManualCheckMappingFieldProps.
     */
    private static final String PUR_CHECKCENTER = "pur_checkcenter";
    /**
     * Columns that buildFilterCondition never turns into filter entries. Most are switches or
     * values that getParam and openHandCheck already put into the parameter map by name. The
     * static constants used here are initialised before any instance field, so the forward
     * references are valid.
     */
    private List<String> manualExcludeEntryKey = Arrays.asList("showecorder", "showfreezeed",
            SHOWMATCHED, "currdate", CHECKTYPE, RECHECK, BYCHECKDATE, "checkscheme",
            "jointchanneldata");

    private static final String BYCHECKDATE = "bycheckdate";
    private static final String MATERIAL_GROUP = "materialgroup";
    private static final String CHECKTYPE = "checktype";
    private static final String RECHECK = "recheck";
    private static final String WAREHOUSE = "warehouse";
    private static final String SHOWMATCHED = "showmatched";
    /**
     * Created lazily by getCheck. Subclasses may assign it or override getCheck to supply another
     * Icheck. Its only use in this class is getParamByInstock.
     */
    protected Icheck check;

    /**
     * Builds a HandCheckImpl on first call and returns the same instance afterwards, so all later
     * calls on this plugin share it.
     */
    protected Icheck getCheck(){
        if (null == check) {
            check = new HandCheckImpl();
        }
        return check;
    }
    private static Log log = LogFactory.getLog(PurCheckCenterPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        BasedataEdit org = this.getControl("org");
        // Purchase orgs are limited to the orgs where the current user holds full permission, as
        // returned by OrgUtil.
        org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 根据用户权限获得组织过滤条件
                List<Long> orgList = OrgUtil.getUserHasAllPermissionOrgs();
                log.info("###收货组织过滤组织信息："+ CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
            }
        });

        BasedataEdit rcvOrg = this.getControl("rcvorg");
        rcvOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Receiving orgs are the union of the orgs with inventory view permission on the
                // two forms. The set drops ids present in both lists, and 1024 is only an initial
                // capacity.
                HashSet<Long> orgSet = new HashSet<Long>(1024);
                // 根据角色，用户获得收货组织过滤条件
                List<Long> orgList = OrgUtil.getAllInvViewPermissionOrgs("pur_instock");
                List<Long> orgRcvList = OrgUtil.getAllInvViewPermissionOrgs("pur_receipt");
                
                orgSet.addAll(orgList);
                orgSet.addAll(orgRcvList);
               
                log.info("###收货组织过滤组织信息："+ CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
               
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });

        BasedataEdit settleOrg = this.getControl("settleorg");
        settleOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                HashSet<Long> orgSet = new HashSet<Long>(1024);
                // 根据角色，用户获得财务组织过滤条件
                List<Long> orgList = OrgUtil.getHasSettlePermissionOrgs("pur_check");
               
                // Copying into a set removes any repeated org id before it is used in the "in"
                // filter.
                orgSet.addAll(orgList);
               
                log.info("###结算组织过滤组织信息："+ CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
               
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });
        // 结算组织
        DynamicObjectCollection settleOrgDyc = (DynamicObjectCollection) getModel().getValue("settleorg");
        // Read when the listeners are registered, which the platform does on each request, so the
        // supplier F7 below filters on the settlement org ids chosen when it is clicked.
        final Object[] settleOrgIds = DynamicObjectUtil.getMulBaseDataOfId(settleOrgDyc);

        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // With no settlement org chosen, no filter is added and the supplier list keeps
                // its default scope.
                if (settleOrgIds != null && settleOrgIds.length > 0) {
                    List<Long> ctrlPurOrg = new ArrayList<>(8);
                    for (Object o : settleOrgIds) {
                        // Assumes the multi-select ids are Long values; any other type would fail
                        // this cast with a ClassCastException.
                        ctrlPurOrg.add((Long) o);
                    }
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", ctrlPurOrg,
                            false);
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
                }
            }
        });

        // 获取物料分组
        DynamicObjectCollection materialGroup = (DynamicObjectCollection) getModel().getValue(MATERIAL_GROUP);
        final Object[] materialGroupIds = DynamicObjectUtil.getMulBaseDataOfId(materialGroup);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // When material groups were chosen, the list is limited to the materials
                // MaterialUtil finds in those groups. Otherwise GroupStandardUtil applies its
                // material group standard for "pur" to the list parameter.
                if (materialGroupIds != null && materialGroupIds.length > 0) {
                    List<Object> materialByGroup = MaterialUtil.getMaterialByGroup(materialGroupIds);
                    QFilter materialFilter = new QFilter("id", "in", materialByGroup);
                    formShowParameter.getListFilterParameter().getQFilters().add(materialFilter);
                } else {
                    GroupStandardUtil.getMaterialGroupStandard(formShowParameter, "pur");
                }
            }
        });

        //采购组织
        DynamicObjectCollection orgDyc = (DynamicObjectCollection) getModel().getValue("org");
        final Object[] orgIds = DynamicObjectUtil.getMulBaseDataOfId(orgDyc);
        BasedataEdit pobillnos = this.getControl("pobillnos");
        pobillnos.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Purchase orders are limited to bill statuses C, D and E. The org restriction is
                // added only when purchase orgs were selected.
                QFilter baseDataFilter = new QFilter("billstatus","in",new String[]{"C","D","E"});
                if (orgIds != null && orgIds.length > 0) {
                    baseDataFilter.and("org","in",orgIds);
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
        BasedataEdit pcbillnos = this.getControl("pcbillnos");
        pcbillnos.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Contracts allow only bill status C, with the same optional purchase-org
                // restriction as the order lookup.
                QFilter baseDataFilter = new QFilter("billstatus","in",new String[]{"C"});
                if (orgIds != null && orgIds.length > 0) {
                    baseDataFilter.and("org","in",orgIds);
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
        BasedataEdit operator = this.getControl("operator");
        operator.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Operators are limited to groups whose opergrptype is "CGZ".
                QFilter baseDataFilter = new QFilter("opergrptype","=","CGZ");
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    
    private void setJointChannelDataVisibleAndEnable() {
    }

    
    /**
     * Validates only the start button; other toolbar items pass through. Cancelling here stops
     * itemClick, so no form opens. For check type "1" with bycheckdate true, the date checks are
     * skipped. That is the same case in which getParam leaves out startdate and enddate. For
     * example, type "2" with an empty "date to" shows a message and cancels.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (itemKey) {
        case "btn_startcheck":{
            Object checkType = model.getValue(CHECKTYPE);
            // 手工对账且按审核日期对账时，不校验对账期间
            if(checkType != null && "1".equals(checkType.toString())){
                Object byCheckDate = model.getValue(BYCHECKDATE);
                if(byCheckDate != null && Boolean.parseBoolean(byCheckDate.toString())){
                    break;
                }
            }
            
            Date datefrom = (Date) model.getValue("datefrom");
            Date dateto = (Date) model.getValue("dateto");
            if (datefrom == null) {
                view.showMessage(
                        ResManager.loadKDString("“对账期间从”不能为空，请录入。", "PurCheckCenterPlugin_4", "scm-pur-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (dateto == null) {
                view.showMessage(
                        ResManager.loadKDString("“对账期间至”不能为空，请录入。", "PurCheckCenterPlugin_0", "scm-pur-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A "date to" one day before "date from" fails this check and cancels the click.
            if ((datefrom != null) && (dateto.before(datefrom))) {
                view.showMessage(ResManager.loadKDString("“对账期间从”不能晚于“对账期间至”。", "PurCheckCenterPlugin_1",
                        "scm-pur-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            break;
        }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        // An empty item key does nothing; the key is assumed non-null because length() is called
        // on it.
        if (clickKey.length() == 0) {
            return;
        }
        switch (clickKey) {
            case "btn_startcheck":
                // The target form is shown first, and this view closes only when it has a main
                // view to return to.
                openHandCheck();
                if (this.getView().getMainView() != null) {
                    this.getView().close();
                }
                break;
            case "reset":
                resetHandCheck();
                break;
        }
    }

    /**
     * Clears the selection fields and resets the period to one month before the server's current
     * time up to that time. checktype, bycheckdate, showecorder and jointchanneldata are not
     * reset, so the chosen reconciliation type survives a reset.
     */
    private void resetHandCheck() {
        IDataModel model = this.getModel();
        model.setValue("settleorg", null);
        model.setValue("rcvorg", null);
        model.setValue("supplier", null);
        model.setValue(MATERIAL_GROUP, null);
        model.setValue(WAREHOUSE, null);
        Date currDate = TimeServiceHelper.now();
        model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        model.setValue("dateto", currDate);
        model.setValue(RECHECK, false);
        model.setValue("showfreezeed", false);
        model.setValue(SHOWMATCHED, false);

        model.setValue("org", null);
        model.setValue("pobillnos", null);
        model.setValue("pcbillnos", null);
        model.setValue("operator", null);
        model.setValue("material", null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter formParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formParameter.getCustomParams();
        Object paramJoint = customParams.get("jointchanneldata");
        // The channel id is held here and applied after the other fields. When it is absent, the
        // default channel from SystemJointChannelHelper is used; when both are null, the field is
        // left untouched.
        String jointChannelId = null;
        if (paramJoint != null) {
            jointChannelId = paramJoint.toString();
        }
        Object byCheckDate = customParams.get(BYCHECKDATE);
        if (null != byCheckDate) {
            model.setValue(BYCHECKDATE, byCheckDate);
        }
        Object reCheck = customParams.get(RECHECK);
        if (null != reCheck) {
            model.setValue(RECHECK, reCheck);
        }
        Object checkType = customParams.get(CHECKTYPE);
        if (null != checkType) {
            model.setValue(CHECKTYPE, checkType);
        }
        // startdate is parsed with a null pattern. When it is missing, the period starts one month
        // before now. A missing enddate leaves "date to" at its form default.
        Object datefrom = customParams.get("startdate");
        if (null != datefrom) {
            model.setValue("datefrom", DateUtil.string2date(datefrom.toString(), null));
        } else {
            Date currDate = new Date();
            model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        }
        Object dateto = customParams.get("enddate");
        if (null != dateto) {
            model.setValue("dateto", DateUtil.string2date(dateto.toString(), null));
        }
        // These id-list parameters are cast to String, so a non-String value would throw a
        // ClassCastException. Blank strings are ignored.
        String settleOrg = (String) customParams.get("settleorg");
        if (null != settleOrg && settleOrg.trim().length() > 0) {
            model.setValue("settleorg", CommonUtil.strids2Longs(settleOrg, ","));
        }
        String rcvOrg = (String) customParams.get("rcvorg");
        if (null != rcvOrg && rcvOrg.trim().length() > 0) {
            model.setValue("rcvorg", CommonUtil.strids2Longs(rcvOrg, ","));
        }
        String supplier = (String) customParams.get("supplier");
        if (null != supplier && supplier.trim().length() > 0) {
            model.setValue("supplier", CommonUtil.strids2Longs(supplier, ","));
        }
        String materialGroup = (String) customParams.get(MATERIAL_GROUP);
        if (null != materialGroup && materialGroup.trim().length() > 0) {
            model.setValue(MATERIAL_GROUP, CommonUtil.strids2Longs(materialGroup, ","));
        }

        String warehouse = (String) customParams.get(WAREHOUSE);
        if (null != warehouse && warehouse.trim().length() > 0) {
            model.setValue(WAREHOUSE, CommonUtil.strids2Longs(warehouse, ","));
        }
        // Any value is accepted through toString. Boolean.parseBoolean is true only for "true" in
        // any case, so "1" or "yes" sets false.
        Object showMatched = customParams.get(SHOWMATCHED);
        if (showMatched != null) {
            model.setValue(SHOWMATCHED, Boolean.valueOf(Boolean.parseBoolean(showMatched.toString())));
        }
        if (jointChannelId == null) {
            jointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        if (jointChannelId != null) {
            this.getModel().setValue("jointchanneldata", jointChannelId);
        }
        Object showfreezeed = customParams.get("showfreezeed");
        if (showfreezeed != null) {
            model.setValue("showfreezeed", Boolean.valueOf(Boolean.parseBoolean(showfreezeed.toString())));
        }

        Object showecorder = customParams.get("showecorder");
        if (showecorder != null) {
            model.setValue("showecorder", Boolean.valueOf(Boolean.parseBoolean(showecorder.toString())));
        }
        
        //采购组织
        String purorg = (String) customParams.get("purorg");
        if (null != purorg && purorg.trim().length() > 0) {
            model.setValue("org", CommonUtil.strids2Longs(purorg, ","));
        }
        
        //操作员
        String operator = (String) customParams.get("operator");
        if (null != operator && operator.trim().length() > 0) {
            model.setValue("operator", CommonUtil.strids2Longs(operator, ","));
        }
        
        //物料
        String material = (String) customParams.get("material");
        if (null != material && material.trim().length() > 0) {
            model.setValue("material", CommonUtil.strids2Longs(material, ","));
        }
        
        String pobillnoid = (String) customParams.get("pobillnoid");
        if (null != pobillnoid && pobillnoid.trim().length() > 0) {
            model.setValue("pobillnos", CommonUtil.strids2Longs(pobillnoid, ","));
        }
        
        String pcbillnoid = (String) customParams.get("pcbillnoid");
        if (null != pcbillnoid && pcbillnoid.trim().length() > 0) {
            model.setValue("pcbillnos", CommonUtil.strids2Longs(pcbillnoid, ","));
        }
    }

    /**
     * Check type "1" or "3" opens pur_handcheck in a new main tab with getParamByInstock. Any
     * other value, including null, goes the order-check way. Both paths add the channel id, and
     * both return to this plugin through the "comfirmaction" close callback.
     */
    protected void openHandCheck() {
        String formKey = "pur_handcheck";
        FormShowParameter param = null;
        Object checkType = getModel().getValue(CHECKTYPE);
        String checkTypeStr = "";
        if(null != checkType){
            checkTypeStr = checkType.toString();
        }

        // 对账方式为手工对账或收货/入库对账
        if("3".equals(checkTypeStr) || "1".equals(checkTypeStr)){
            formKey = "pur_handcheck";

            Map<String, Object> objectMap = getParamByInstock();
            // Reads the channel's id as a string from the data entity; it is null when no channel
            // is selected.
            objectMap.put("jointchanneldata", getModel().getDataEntity().getString("jointchanneldata.id"));
            param = BillFormUtil.assembleShowDynamicFormParam(formKey, objectMap, new CloseCallBack(this, "comfirmaction"),
                    ShowType.MainNewTabPage);
            // 收货/入库对账
            if("3".equals(checkType)){
                param.setCaption(ResManager.loadKDString("收货/入库对账",
                        "PurCheckCenterPlugin_2", "scm-pur-formplugin", new Object[0]));
            }
        }else{
            Map<String, Object> objectMap = getParam();
            formKey = "pur_ordercheck";// 订单对账
            // 获取联集通道
            objectMap.put("jointchanneldata", getModel().getDataEntity().getString("jointchanneldata.id"));
            // The header conditions built from the same map are passed to OrderCheckUtil before
            // showForm runs, so the order-check entries are updated before the list opens.
            Map<String, Map<String, Object>> paramsMap = buildCondition(objectMap);
            OrderCheckUtil.updateOrderCheckentry("pur_ordercheck", paramsMap);
            param = BillFormUtil.assembleShowListFormParam(formKey, objectMap,
                    new CloseCallBack(this, "comfirmaction"));
        }
        this.getView().showForm(param);
    }

    /**
     * The base map comes from getParam. The Icheck values are merged next and replace any keys
     * they share with it. The metadata-driven conditions are added last under "filtermap".
     */
    protected Map<String, Object> getParamByInstock() {
        Map<String, Object> objectMap = getParam();
        Map<String, Object> paramByInstock = getCheck().getParamByInstock(this.getModel().getDataEntity());
        if (paramByInstock != null) {
            objectMap.putAll(paramByInstock);
        }
        buildFilterCondition(objectMap, this.getModel().getDataEntity());
        return objectMap;
    }

    /**
     * 过滤条件
     *
     * @param objectMap
     * @param dataEntity
     */
    private void buildFilterCondition(Map<String, Object> objectMap, DynamicObject dataEntity) {
        // 获取对象键值组成目标字段
        List<PurCheckMappingFieldProp> manualCheckMappingFieldProps = getManualCheckMappingFieldProps();
        // Walks the mapping fields taken from this form's metadata. For each one that is not
        // excluded and exists on the entity, PurCheckMappingUtils.buildCondition turns its current
        // value into entries. Only checkparams is stored in objectMap, under "filtermap";
        // customParams stays local to this call.
        Map<String, Map<String, Object>> checkparams = new HashMap<>(8);
        Map<String, Object> customParams = new HashMap<>(8);
        for (PurCheckMappingFieldProp fieldProp : manualCheckMappingFieldProps) {
            String targetobjcol = fieldProp.getTargetobjcol();

            // 过滤条件的排除字段，不进行过滤
            if (manualExcludeEntryKey.contains(targetobjcol)) {
                continue;
            }
            // 过滤key不在生效范围内，忽略生成过滤条件
            if (!dataEntity.containsProperty(targetobjcol)) {
                continue;
            }
            // 值
            Object value = dataEntity.get(targetobjcol);
            PurCheckMappingUtils.buildCondition(value, targetobjcol, customParams, checkparams);
        }

        objectMap.put("filtermap", checkparams);
    }

    /**
     * 获取手工对账映射字段
     */
    private List<PurCheckMappingFieldProp> getManualCheckMappingFieldProps() {
        // Metadata is loaded for pur_checkcenter itself. getBillProkey then fills the list with
        // that form's mapping fields, using the flag true.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(PUR_CHECKCENTER);

        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);
        return fieldProps;
    }

    /**
     * Flattens the model into the map both reconciliation pages receive. Multi-select ids are
     * joined by CommonUtil.objs2str. The three show flags become "true" or "false" strings, while
     * bycheckdate and recheck keep their raw values. Extension params are merged before the date
     * keys, so a date key set by an extension survives only when the period is not filtered.
     */
    protected Map<String, Object> getParam() {
        Map<String, Object> param = new HashMap<String, Object>(8);

        IDataModel model = getModel();

        DynamicObjectCollection materialGroup = (DynamicObjectCollection) model.getValue(MATERIAL_GROUP);
        DynamicObjectCollection settleOrg = (DynamicObjectCollection) model.getValue("settleorg");
        DynamicObjectCollection rcvOrg = (DynamicObjectCollection) model.getValue("rcvorg");
        DynamicObjectCollection supplier = (DynamicObjectCollection) model.getValue("supplier");
        Object byCheckDate = model.getValue(BYCHECKDATE);
        param.put("supplier", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(supplier)));
        param.put(MATERIAL_GROUP, CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(materialGroup)));
        param.put("settleorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(settleOrg)));
        param.put("rcvorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(rcvOrg)));
        param.put(BYCHECKDATE, byCheckDate);

        Object reCheck = model.getValue(RECHECK);
        param.put(RECHECK, reCheck);

        param.put(SHOWMATCHED, String.valueOf(model.getDataEntity().getBoolean(SHOWMATCHED)));
        param.put("showfreezeed", String.valueOf(model.getDataEntity().getBoolean("showfreezeed")));
        param.put("showecorder", String.valueOf(model.getDataEntity().getBoolean("showecorder")));

        DynamicObjectCollection material = (DynamicObjectCollection) model.getValue("material");
        param.put("material", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(material)));

        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        param.put("purorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(org)));
        
        DynamicObjectCollection pobillnos = (DynamicObjectCollection) model.getValue("pobillnos");
        // Orders contribute their billno and contracts their number; both also pass their ids
        // under the *id keys.
        param.put("pobillnos",CommonUtil.objs2str(getProVal2List(pobillnos,"billno").toArray()));
        param.put("pobillnoid", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(pobillnos)));
        DynamicObjectCollection pcbillnos = (DynamicObjectCollection) model.getValue("pcbillnos");
        param.put("pcbillnos",CommonUtil.objs2str(getProVal2List(pcbillnos,"number").toArray()));
        param.put("pcbillnoid", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(pcbillnos)));
        
        DynamicObjectCollection operator = (DynamicObjectCollection) model.getValue("operator");
        param.put("operator", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(operator)));

        // The cast assumes checktype holds a String or null.
        String checkType = (String) model.getValue(CHECKTYPE);
        param.put(CHECKTYPE, checkType);

        //获取扩展参数
        Map<String, Object> pluginParams = getPluginParams(model);
        if (pluginParams != null && !pluginParams.isEmpty()) {
            param.putAll(pluginParams);
        }

        // For example, type "1" with bycheckdate true sends no startdate or enddate. Type "3" adds
        // unMatch=true and still sends the period.
        boolean isFilterDate = true;
        // 手工对账
        if ("1".equals(checkType)) {
            if ((null != byCheckDate) && (Boolean.parseBoolean(byCheckDate.toString()))) {
                isFilterDate = false;
            }
        }
        // 收货/入库对账
        else if("3".equals(checkType)){
            param.put("unMatch", Boolean.TRUE);
        }

        // 不按审核日期对账时，按对账期间过滤
        if (isFilterDate) {
            Date datefrom = (Date) model.getValue("datefrom");
            Date dateto = (Date) model.getValue("dateto");
            // When reached through the start button, beforeItemClick has already rejected empty
            // dates in every case where this block runs. buildCondition parses startdate with the
            // same pattern as enddate, so getFormatStartDate's output must print in that form.
            param.put("startdate", (datefrom != null) ? DateUtil.getFormatStartDate(datefrom) : null);
            dateto = DateUtil.formatEndDate(dateto);
            // 设置为yyyy-MM-dd HH:mm:ss str
            param.put("enddate", DateUtil.date2str(dateto, "yyyy-MM-dd HH:mm:ss"));
        }
        return param;
    }

    /**
     * 获取单号ProVal List集合
     * @param objs
     * @param proName
     * @return
     */
    private List<String> getProVal2List(DynamicObjectCollection objs, String proName) {
        // objs must be non-null. Each row's referenced object is read as property index 1. Rows
        // with no reference are skipped, so two rows with one empty reference yield one value.
        // Both empty results are the immutable Collections.emptyList.
        if (objs.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> proValList = new ArrayList<>(objs.size());
        for (DynamicObject dynamicObject : objs) {
            DynamicObject obj = dynamicObject.getDynamicObject(1);
            if (obj != null) {
                String proVal = obj.getString(proName);
                proValList.add(proVal);
            }
        }
        return proValList.isEmpty() ? Collections.emptyList() : proValList;
    }
    
    
    /**
     * Loads the handlers registered for the SCM_PUR_HANDCHECK_SUPPORT extension point, with
     * PurHandCheckSupportImpl as the default. Each handler names model fields; their non-null
     * values are passed to getParamsMap. The maps it returns are merged in order, so a later
     * handler replaces keys written by an earlier one.
     */
    private Map<String, Object> getPluginParams(IDataModel model) {
        Map<String, Object> params = new HashMap<>(16);
        IPurHandCheckSupport defaultSupport = new PurHandCheckSupportImpl();
        PluginProxy<IPurHandCheckSupport> pluginProxy = PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
        List<IPurHandCheckSupport> checkHandPlugin = pluginProxy.getPlugins();
        if (checkHandPlugin != null && !checkHandPlugin.isEmpty()) {
            checkHandPlugin.forEach(handCheck -> {
                List<String> extendParams = handCheck.getExtendParams();
                if (extendParams != null && !extendParams.isEmpty()) {
                    // If a handler names fields "a" and "b" and only "a" has a value, getParamsMap
                    // receives just "a". If neither has a value, the handler contributes nothing.
                    Map<String, Object> filter = new HashMap<>(extendParams.size());
                    //获取参数对应对象实体
                    extendParams.forEach(paramKey -> {
                        Object value = model.getValue(paramKey);
                        if (value != null) {
                            filter.put(paramKey, model.getValue(paramKey));
                        }
                    });
                    if (!filter.isEmpty()) {
                        Map<String, Object> handCheckParams = handCheck.getParamsMap(filter);
                        if (handCheckParams != null && !handCheckParams.isEmpty()) {
                            params.putAll(handCheckParams);
                        }
                    }
                }
            });
        }
        return params;
    }


    /**
     * 组装保存过滤单据头条件
     *
     * @param params
     * @return
     */

    protected Map<String, Map<String, Object>> buildCondition(Map<String, Object> params) {
        // Produces nested conditions of field to operator to value. With null params it falls back
        // to bill dates in the past month and excludes checkstatus D and C. Otherwise only period,
        // supplier, settleorg and recheck are read from params. Other keys, such as rcvorg or
        // material, do not contribute here.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> billDateMap = new HashMap<String, Object>(2);
        if (null == params) {
            Date now = new Date();
            billDateMap.put("<=", now);
            billDateMap.put(">=", DateUtil.getPreviousSomeMonthStingDate(now, 1));
            filterMap.put("billdate", billDateMap);
            List<String> checkStatusList = new ArrayList<>();
            checkStatusList.add("D");// 作废
            checkStatusList.add("C");// 完成
            Map<String, Object> checkStatusMap = new HashMap<String, Object>(1);
            checkStatusMap.put("not in", checkStatusList);
            filterMap.put("checkstatus", checkStatusMap);

            return filterMap;
        }
        Object dateto = params.get("enddate");
        String pattern = "yyyy-MM-dd HH:mm:ss";
        if (null != dateto) {
            // Both bounds go into the same billDateMap, so when both dates are present, "billdate"
            // holds "<=" and ">=" together.
            billDateMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
            filterMap.put("billdate", billDateMap);
        }
        Object datefrom = params.get("startdate");
        if (null != datefrom) {
            billDateMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
            filterMap.put("billdate", billDateMap);
        }
        String supplierscope = (String) params.get("supplier");
        if (null != supplierscope && (!supplierscope.isEmpty())) {
            Map<String, Object> supplierMap = new HashMap<String, Object>(1);

            // Each comma-separated piece is trimmed and must parse as a long, or a
            // NumberFormatException is thrown. "101, 102,101" becomes the set {101, 102}.
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()));
            filterMap.put("supplier", supplierMap);
        }
        String settleorgscope = (String) params.get("settleorg");
        if ((null != settleorgscope) && (!settleorgscope.isEmpty())) {
            Map<String, Object> settleOrgScopeMap = new HashMap<String, Object>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()));
            filterMap.put("settleorg", settleOrgScopeMap);
        }
        // Voided checks (D) are always excluded. Completed checks (C) are excluded unless
        // "recheck" parses as true.
        List<String> checkStatusList = new ArrayList<>();
        checkStatusList.add("D");// 作废

        Object reCheck = params.get("recheck");
        // 勾选重新对账时也查询已完成的数据，否则不查询
        if (null == reCheck || !Boolean.parseBoolean(reCheck.toString())) {
            checkStatusList.add("C");// 完成
        }
        Map<String, Object> checkStatusMap = new HashMap<>(1);
        checkStatusMap.put("not in", checkStatusList);
        filterMap.put("checkstatus", checkStatusMap);

        // 单据状态已审核的和已关闭的允许查询出来
        Map<String, Object> statusMap = new HashMap<>(1);
        // Only audited and closed bills are queried, whatever the other conditions.
        statusMap.put("in", new String[]{BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal()});
        filterMap.put("billstatus", statusMap);

        return filterMap;
    }
}
