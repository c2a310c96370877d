/*
 * Manages the purchasing parameter form. When data is created and bound, it shows or hides panels
 * depending on the EAS configuration and the connecterp value, and fills in default document
 * statuses. The iscblink (data link) picker is limited to links whose database type matches the
 * chosen ERP connection. Changing connecterp asks for confirmation first. confirmCallBack then
 * either clears the data link or puts the old connection back. When the page is released, the
 * stored connecterp and iscblink parameters are written onto the matching data channels, and the
 * first of them becomes the default.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurIscSchemaImportUtils;

/**
 * 相关参数编辑插件
 */
public class PurParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(PurParamEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 filter in beforeF7Select only applies when the form actually has an iscblink
        // control.
        BasedataEdit iscblink = this.getView().getControl("iscblink");
        if (iscblink != null) {
            iscblink.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Default document statuses are only filled in when a CQ SCM configuration exists.
        if (ApiConfigUtil.hasCQScmConfig()) {
            setBarValue();
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isautoreceive = dataEntity.getBoolean("isautoreceive");
        String autocreatebilltype = dataEntity.getString("autocreatebilltype");
        // Turning on auto-receive without a bill type defaults the type to "receiptbill"; an
        // existing type is kept.
        if (isautoreceive && (autocreatebilltype == null || autocreatebilltype.isEmpty())) {
            this.getModel().setValue("autocreatebilltype", "receiptbill");
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The three EAS-related panels are shown or hidden together, depending on whether an EAS
        // configuration is present.
        if(null != ApiConfigUtil.getEasConfig()){
            this.getView().setVisible(Boolean.TRUE, "easapinvoiceflex");
            this.getView().setVisible(Boolean.TRUE, "flexenable_easap");
            this.getView().setVisible(Boolean.TRUE, "flexpanelaptax");
        } else {
            this.getView().setVisible(Boolean.FALSE, "easapinvoiceflex");
            this.getView().setVisible(Boolean.FALSE, "flexenable_easap");
            this.getView().setVisible(Boolean.FALSE, "flexpanelaptax");
        }
        // These values are cast to Boolean and unboxed, so enablelot and isautoaccept must not be
        // null when the form is bound.
        boolean enablelot=(Boolean)this.getModel().getValue("enablelot");
        boolean isautoaccept=(Boolean)this.getModel().getValue("isautoaccept");
        this.getView().setVisible(enablelot,"generateonsave");
        this.getView().setVisible(isautoaccept,"acceptbillstatus");
        setBarVisible();
        setConnectErpEnable();
        Object value=this.getModel().getValue("autocreatebilltype");
        // On load, "receiptnotice" locks recbillstatus to "C"; any other type only re-enables it
        // without resetting the value, and a null type leaves the field untouched.
        if(value!=null) {
            if("receiptnotice".equals(value.toString())) {
                this.getModel().setValue("recbillstatus", "C");// 自动生成收料通知单时，收货单据状态固定为C且不可修改
                this.getView().setEnable(Boolean.FALSE, "recbillstatus");
            }else {
                this.getView().setEnable(Boolean.TRUE, "recbillstatus");
            }
        }
    }

    private void setConnectErpEnable() {
        // 按采购订单、收货单、采购入库单的对接情况控制“连接ERP系统”和“数据链接”是否可编辑
        Collection<String> verifyEntityNumbers = new ArrayList<>(16);
        verifyEntityNumbers.add("pur_order");
        verifyEntityNumbers.add("pur_receipt");
        verifyEntityNumbers.add("pur_instock");
        // If any of the purchase order, receipt or in-stock entities is docked to more than one
        // system, both connecterp and iscblink become read-only.
        boolean hasMultiJointSystem = PurJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
        this.getView().setEnable(!hasMultiJointSystem, "connecterp", "iscblink");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty dataEntityProperty = beforeF7SelectEvent.getProperty();
        String propertyName = dataEntityProperty.getName();
        //数据链接
        if ("iscblink".equals(propertyName)) {
            String connecterp = this.getModel().getDataEntity().getString("connecterp");
            //未选择【连接ERP】，【数据链接】不允许选择。
            if (connecterp == null || connecterp.trim().isEmpty()) {
                // Cancelling here stops the data link list from opening at all.
                beforeF7SelectEvent.setCancel(true);
            } else {
                String dataBaseType;
                // Maps the connection value to the database_type filter: "0" becomes "self", and
                // "eas", "k3cloud" and any other value are passed through unchanged.
                switch (connecterp) {
                    case "eas":
                        dataBaseType = "eas";
                        break;
                    case "k3cloud":
                        dataBaseType = "k3cloud";
                        break;
                    case "0":
                        dataBaseType = "self";
                        break;
                    default:
                        dataBaseType = connecterp;
                        break;
                }
                beforeF7SelectEvent.getCustomQFilters().add(
                        new QFilter("database_type", "=", dataBaseType));
            }
        }

    }

    private void setBarVisible() {
        String connecterp = this.getModel().getDataEntity().getString("connecterp");
        // The two panels are visible only when connecterp is "0"; any other value, including null,
        // hides them.
        if ("0".equals(connecterp)){
            this.getView().setVisible(Boolean.TRUE,"flexpanelap3");
            this.getView().setVisible(Boolean.TRUE,"availablestockqtyflex");
        }else{
            this.getView().setVisible(Boolean.FALSE,"flexpanelap3");
            this.getView().setVisible(Boolean.FALSE,"availablestockqtyflex");
        }
    }

    private void setBarValue() {
        String connecterp = this.getModel().getDataEntity().getString("connecterp");
        // Only for connecterp "0", each blank status among recbillstatus, insbillstatus and
        // acceptbillstatus defaults to "A"; statuses already set are kept.
        if ("0".equals(connecterp)){
            String recbillstatus = this.getModel().getDataEntity().getString("recbillstatus");
            if (StringUtils.isBlank(recbillstatus)){
                this.getModel().setValue("recbillstatus","A");
            }
            String insbillstatus = this.getModel().getDataEntity().getString("insbillstatus");
            if (StringUtils.isBlank(insbillstatus)){
                this.getModel().setValue("insbillstatus","A");
            }
            String acceptbillstatus = this.getModel().getDataEntity().getString("acceptbillstatus");
            if (StringUtils.isBlank(acceptbillstatus)){
                this.getModel().setValue("acceptbillstatus","A");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("connecterp".equals(name)){
            // Only the first change set is used for connecterp, because it is a header field.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // connectErpChange may only show a confirm, and the answer comes later in
            // confirmCallBack. So setBarValue and setBarVisible below already act on the new
            // value even if the user then cancels.
            connectErpChange(oldValue, newValue);
            setBarValue();
            setBarVisible();
        }
        // Changing the data link refreshes the same defaults and panel visibility as changing
        // connecterp.
        if ("iscblink".equals(name)){
            setBarValue();
            setBarVisible();
        }
        // 对所有单据业务状态值进行必录校验
        ChangeData[] changeSets = e.getChangeSet();
        // Each change set carries its own row index, so resetting a value writes back to the same
        // row that changed.
        for (ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object oldValue = changeSet.getOldValue();
            Object newValue = changeSet.getNewValue();
            // None of the five status fields may be cleared: a null or empty new value is replaced
            // by the old value.
            if(("insbillstatus".equals(name) || "recbillstatus".equals(name) || "createuserstrategy".equals(name) || "acceptbillstatus".equals(name) || "checkbillstatus".equals(name)) && (newValue == null || StringUtils.isEmpty(newValue.toString()))){
                this.getModel().setValue(name,oldValue,rowIndex);
            }
            if ("isautoreceive".equals(name)){
                // newValue is unboxed here, so a null change on isautoreceive would not be
                // tolerated; switching it off leaves autocreatebilltype unchanged.
                boolean isautoreceive=(Boolean)newValue;
                if(isautoreceive){
                    this.getModel().setValue("autocreatebilltype", "receiptbill");
                }
            }
            if ("isenableinvcloud".equals(name)){ // 是否开通发票云服务
                boolean isenableinvcloud=(Boolean)newValue;
                // Turning invoice cloud off resets the provider to "xh"; turning it on leaves the
                // provider as it is.
                if(!isenableinvcloud){
                    this.getModel().setValue("invoicecloudxh", "xh"); // 发票云服务商
                }
            }
            if("autocreatebilltype".equals(name) && newValue!=null) {
                if("receiptnotice".equals(newValue.toString())) {
                    this.getModel().setValue("recbillstatus", "C");// 自动生成收料通知单时，收货单据状态固定为C且不可修改
                    this.getView().setEnable(Boolean.FALSE, "recbillstatus");
                }else {
                    // Unlike afterBindData, choosing any type other than "receiptnotice" here also
                    // resets recbillstatus to "A".
                    this.getModel().setValue("recbillstatus", "A");
                    this.getView().setEnable(Boolean.TRUE, "recbillstatus");
                }
            }
            if("isautoaccept".equals(name)){
                boolean isautoaccept=(Boolean)newValue;
                this.getView().setVisible(isautoaccept,"acceptbillstatus");
            }

            if ("enablelot".equals(name)){
                boolean enablelot=(Boolean)newValue;
                this.getView().setVisible(enablelot,"generateonsave");
                if(!enablelot) {
                    // Turning batch numbers off also clears generateonsave, so a hidden option
                    // cannot stay on.
                    this.getModel().setValue("generateonsave", false);
                }
            }
        }
        // 启用发票云且服务商为aws时，导入集成方案脚本
        if ("invoicecloudxh".equals(name)) { // 发票云服务商
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            boolean isenableinvcloud = this.getModel().getDataEntity().getBoolean("isenableinvcloud");
            // The zipped integration scheme is imported on every change to "aws" while invoice
            // cloud is enabled; other providers import nothing.
            if (isenableinvcloud && "aws".equals(newValue)) { // 启用发票云服务
                PurIscSchemaImportUtils util = new PurIscSchemaImportUtils();
                util.decompressionFileAndImport("SRM_AWS/ISC_APIC_SCRIPT.zip");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        // Only the confirm raised by connectErpChange is handled, and its custom value is the JSON
        // map holding oldValue and newValue.
        if("connecterpchangeconfirm".equalsIgnoreCase(callBackId) && customValue != null && !customValue.isEmpty()) {
            Map<String, String> confirmMap = (Map<String, String>)SerializationUtils.fromJsonString(customValue, Map.class);
            // Yes keeps the new connection and drops the data link; any other answer puts the old
            // connection back, or an empty string if there was none.
            if(MessageBoxResult.Yes.equals(messageBoxResult)) {
                clearIscLink();
            } else {
                setValueConnectErp(confirmMap.get("oldValue"));
            }
        }

    }
    private void connectErpChange(Object oldValue, Object newValue) {
        // Clearing connecterp drops the data link at once, without a confirm.
        if (newValue != null) {
            String message = ResManager.loadKDString("切换\"连接ERP系统\"会对现连接系统未完成的订单造成数据错乱，请确认ERP中所有订单执行完毕后再进行切换。请确认是否继续操作？", "", "", new Object[0]);
            Map<String, String> confirmMap = new HashMap<>(1);
            confirmMap.put("newValue", newValue.toString());
            confirmMap.put("oldValue", oldValue == null ? "" : oldValue.toString());
            this.getView().showConfirm(message, null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("connecterpchangeconfirm", this), null, SerializationUtils.toJsonString(confirmMap));
        } else{
            clearIscLink();
        }
    }

    /**
     * 清空数据链接
     */
    private void clearIscLink() {
        // The reset happens between beginInit and endInit so that it does not start
        // propertyChanged again; updateView then refreshes the control.
        this.getModel().beginInit();
        this.getModel().setValue("iscblink",null);
        this.getView().updateView("iscblink");
        this.getModel().endInit();
    }

    /**
     * 取消选择连接ERP后设置回原值
     */
    private void setValueConnectErp(Object valueConnectErp) {
        // Restores the old connection in the same init bracket, so connectErpChange does not ask
        // for confirmation a second time.
        this.getModel().beginInit();
        this.getModel().setValue("connecterp",valueConnectErp);
        this.getView().updateView("connecterp");
        this.getModel().endInit();
    }

    private void linkSaveIscLink(){
        // 连接erp
        Object connecterpParam = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
        // 数据链接
        Object iscLinkParam = ParamUtil.getParamObj("eae607fb000143ac", "iscblink");
        // 连接ERP不为空时，更新对应数据渠道的数据链接并设置默认渠道
        if (connecterpParam != null && !connecterpParam.toString().isEmpty()) {
            // 根据连接ERP的值查询数据渠道
            DynamicObject[] dataChannels = BusinessDataServiceHelper.load("pbd_scdatachannel", "isclink,isdefault", new QFilter[]{new QFilter("connecterp","=",connecterpParam)});
            // The stored data link is read as a map, and its "id" is written to every channel
            // found for the connection.
            if (iscLinkParam != null) {
                for (DynamicObject data : dataChannels) {
                    // 为查询出来的数据渠道设置参数中的数据链接
                    data.set("isclink_id", ((Map)iscLinkParam).get("id"));
                }
            }
            // The loaded channels are saved even when no data link is stored.
            SRMStoreDataTraceHelper.saveStoreData(dataChannels);
            // 将第一个数据渠道设为默认渠道
            if (dataChannels != null && dataChannels.length > 0) {
                OperationServiceHelper.executeOperate("setdefaultchannel", "pbd_scdatachannel",
                        new Object[] {dataChannels[0].getPkValue()}, OperateOption.create());
            }
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        // Applies the stored parameters when the form is released, so the channels pick up
        // whatever values are saved at that moment.
        this.linkSaveIscLink();
    }


}
