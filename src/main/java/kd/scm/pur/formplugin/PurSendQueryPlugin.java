/*
 * Query dialog for purchase shipments. It collects receiving organization, supplier, order number,
 * material, an expected-arrival date range, an own-records flag and a supply collaboration
 * channel, then returns them to the parent view. When the dialog opens, afterCreateNewData fills
 * defaults from the caller's customfilter parameter and sets a date window. The F7 listeners limit
 * the receiving-org lookup to permitted orgs and the supplier lookup to the chosen org. On the
 * query operation the dates are checked, the values are packed into a map, the map goes back to
 * the parent, and the dialog closes.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.business.PurJointChannelHelper;

public final class PurSendQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void initialize(){
        super.initialize();
    }

    /**
     * The rcvorg lookup is served by this class's beforeF7Select; the supplier lookup gets its own
     * anonymous listener.
     */
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit org = this.getControl("rcvorg");
        org.addBeforeF7SelectListener(this);
        final BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The receiving org is read when the lookup opens, so the supplier list follows
                // the latest choice. With no org chosen, no base-data filter is added.
                DynamicObject rcvOrg = (DynamicObject)getModel().getValue("rcvorg");
                //增加基础资料拦截
                if (rcvOrg != null){
                    List<Long> ctrlPurOrg = new ArrayList<>(8);
                    ctrlPurOrg.add((Long) rcvOrg.getPkValue());
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", ctrlPurOrg, false);
                    ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
                }

            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setJointChannelDataVisibleAndEnable();
    }

    /**
     * 根据参数设置 供货协同渠道数据 的可用性和可见性
     */
    private void setJointChannelDataVisibleAndEnable(){
        // 验证的实体
        Collection<String> verifyEntityNumbers = new ArrayList<>(16);
        verifyEntityNumbers.add("pur_order");
        verifyEntityNumbers.add("pur_saloutstock");

        // 是否存在多个协同系统
        boolean isEnable = PurJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
        // The same flag drives both enable and visible, so the channel field is either shown and
        // editable or hidden.
        getView().setEnable(isEnable, "jointchanneldata");
        getView().setVisible(isEnable, "jointchanneldata");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only rcvorg gets a filter; any other property's lookup opens unchanged.
        final String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "rcvorg":
                // 按有库存查看权限的组织过滤
                List<Long> permissionOrgs = OrgUtil.getAllInvViewPermissionOrgs("pur_saloutstock");
                ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        switch (key) {
            case "query":
                IDataModel model = this.getModel();
                DynamicObject rcvOrg = (DynamicObject)model.getValue("rcvorg");
                DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                String pobillno = String.valueOf(model.getValue("pobillno"));
                DynamicObject material = (DynamicObject) model.getValue("material");
                Date delidate = (Date)model.getValue("delidate");
                Date datefrom = (Date)model.getValue("delidatefrom");
                // before is strict, so equal from and to dates pass. A to-date earlier than the
                // from-date cancels the operation and returns before anything goes to the parent.
                if( (null != delidate) &&  (null != datefrom) && delidate.before(datefrom)){
                    this.getView().showMessage(ResManager.loadKDString("“预计到货日期从”不能晚于“预计到货日期至”。", "PurSendQueryPlugin_0",
                            "scm-pur-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The value goes through String.valueOf and parseBoolean, so only a
                // case-insensitive "true" gives true; null becomes "null" and so false.
                boolean onlylookme = Boolean.parseBoolean(String.valueOf(model.getValue("onlylookme")));

                // 供货协同渠道数据
                String jointChannelId = null;
                DynamicObject jointchanneldata = model.getDataEntity().getDynamicObject("jointchanneldata");
                // An explicitly chosen channel wins; otherwise the system default id is sent,
                // which may itself be null.
                if (jointchanneldata != null) {
                    jointChannelId = jointchanneldata.getString("id");
                } else {
                    jointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
                }

                // Base data goes back as primary keys or null. Dates pass through DateUtil's start
                // and end formatting for the from and to bounds.
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("rcvorg",rcvOrg==null?null:rcvOrg.getPkValue());
                returnData.put("supplier",supplier==null?null:supplier.getPkValue());
                returnData.put("pobillno",pobillno);
                returnData.put("material",material==null?null:material.getPkValue());
                returnData.put("delidatefrom",datefrom==null?null:DateUtil.getFormatStartDate(datefrom));
                returnData.put("delidate",delidate==null?null:DateUtil.getFormatEndDate(delidate));
                returnData.put("onlylookme",onlylookme);
                returnData.put("jointchanneldata",jointChannelId);
                // The map is returned before close, so the parent receives the criteria as the
                // dialog ends. super.beforeDoOperation still runs afterwards.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // customfilter is optional; anything that is not a Map is ignored, and only the system
        // defaults and date window apply.
        Object customFilter =this.getView().getFormShowParameter().getShowParameter().getCustomParams().get("customfilter");

        Long rcvOrgId = null;
        String jointChannelId = null;
        if(customFilter instanceof Map){
            Object purorgid  = ((Map)customFilter).get("purorgid");
            if(purorgid != null){
                // purorgid is parsed through its string form, so a value like 100 or "100" both
                // set rcvorg to 100L.
                rcvOrgId = Long.valueOf(purorgid.toString());
                getModel().setValue("rcvorg",rcvOrgId);
            }
            Object paramJoint = ((Map)customFilter).get("jointchanneldata");
            if (paramJoint != null) {
                jointChannelId = paramJoint.toString();
            }
        }

        //供货协同渠道数据-系统默认值
        if (jointChannelId == null) {
            jointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        // If neither the caller nor the system provides a channel, the field is left empty.
        if (jointChannelId != null) {
            getModel().setValue("jointchanneldata",jointChannelId);
        }

        // The default window runs from two months before now to one month after: opened on the
        // 15th of month M, it covers the 15th of M-2 through the 15th of M+1.
        Date now = TimeServiceHelper.now();
        getModel().setValue("delidatefrom", DateUtil.getFormatStartDate(DateUtil.addMonth(now, -2)));
        getModel().setValue("delidate",DateUtil.getFormatEndDate(DateUtil.addMonth(now, 1)));
        // Clears the changed flag so the defaults just set do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super is not called. Every field change resets the changed flag, so editing the criteria
        // never leaves this dialog marked as modified.
        this.getModel().setDataChanged(false);
    }
}
