/*
 * Edit page of the claim bill: restricts the contacter lookup to the business partner taken from
 * bizpartner or supplier and the person lookup to the bill's org, and defaults person on new
 * bills. It keeps sumtaxamount equal to the sum of the rows' claimtaxamount after edits, row
 * deletions and entry clears. It also switches a claim execution mode held as the "claim" custom
 * parameter of the form show parameter. init(true) shows the confirm and return buttons and the
 * claim info section, makes the disposal fields required and hides the regular toolbar buttons,
 * while init(false) reverses this. The mode is chosen on bind from that parameter and switched by
 * the claimexe, comfirmexe and returnclaimexe operations.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * 索赔单编辑页
 */
public final class PurClaimEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is checked before use so a layout without it does not fail here.
        BasedataEdit contacter = this.getControl("contacter");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this);
        }
        BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (proName) {
            case "contacter":
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                // Marks the lookup form as opened from the purchaser side through a custom
                // parameter.
                formShowParameter.setCustomParam("isPurchaser", "true");
                Long bizpartnerId = null;
                // The bill's own bizpartner takes precedence; the supplier's bizpartner_id is the
                // fallback only when bizpartner is empty.
                if (bizpartner != null){
                    bizpartnerId = bizpartner.getLong("id");
                }

                if (bizpartnerId == null && supplier != null){
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }

                // A partner id of 0 counts as missing as well, so a supplier with no linked
                // partner also shows the tip and cancels the lookup.
                if(bizpartnerId == null || Objects.equals(bizpartnerId, 0L)) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("请先填写供应商数据。", "PurClaimEdit_0", "scm-pur-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Only contacts whose bizpartner equals the resolved id are offered.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));

                break;
            case "person":

                DynamicObject org = dataEntity.getDynamicObject("org");
                // Without an org no filter is added and the person lookup is unrestricted.
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject person = dataEntity.getDynamicObject("person");
        // Only fills an empty person, so a value already set on the new bill is kept.
        if (person == null) {
            this.getModel().setValue("person", PurBizPersonUtil.getBizPerson());
        }

    }

    //带claim参数打开时，隐藏常规按钮，只能进行确认执行操作
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Because init(true) stores the "claim" parameter in the show parameter, any rebind such
        // as a refresh keeps claim mode until init(false) removes it.
        if (null != customParams.get("claim")){
            this.init(true);
        }else{
            this.init(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        int rowIndex = 0;
        Object modelValue = null;

        switch (propertyName) {
            case "supplier":// 基本信息供应商
                // Uses the row index of the first change in the set to read the new value.
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                // The instanceof check also skips the helper when the supplier is cleared, yet
                // contacter is still redrawn.
                if(modelValue instanceof DynamicObject) {
                    PurSupplierContacterUtil.supplierChange(model, (DynamicObject)modelValue);
                }
                this.getView().updateView("contacter");
                break;
            case "materialid":
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if(modelValue instanceof DynamicObject) {
                    MaterialUtil.materialChanged(model, propertyName, (DynamicObject)modelValue, "materialentry", rowIndex);
                }
                break;
            // Any change to a row's claim amount recomputes the header total from every row.
            case "claimtaxamount":
                calSumtaxAmount(model, dataEntity);
                break;
            default:
                break;

        }

    }

    /**
     * Starts from zero and adds each materialentry row's claimtaxamount; for example, rows of
     * 100.00 and 25.50 set sumtaxamount to 125.50, and an empty entry sets it to 0.
     */
    private void calSumtaxAmount(IDataModel model, DynamicObject dataEntity){
        BigDecimal sumtaxamount = BigDecimal.ZERO;
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("materialentry");
        for (DynamicObject row:entryRows) {
            BigDecimal claimtaxamount = row.getBigDecimal("claimtaxamount");
            sumtaxamount = sumtaxamount.add(claimtaxamount);
        }
        model.setValue("sumtaxamount",sumtaxamount);
        this.getView().updateView("sumtaxamount");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        //删除分录行后，重新合计索赔含税金额
        calSumtaxAmount(this.getModel(), this.getModel().getDataEntity(true));
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        //清空分录后，重新合计索赔含税金额
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        calSumtaxAmount(model, dataEntity);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 1.获取当前单据信息
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // A missing or failed operation result leaves the mode and attachments untouched.
        if (null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        switch (operateKey){
            case "comfirmexe":
                // Attachments in the panel are saved as temporary attachments against this
                // pur_claim bill's primary key; an empty panel saves nothing before claim mode is
                // left.
                Map<String, Object> attachMap = new HashMap<>(8);
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
                List<Map<String, Object>> data = attachmentPanel.getAttachmentData();
                if (data != null && !data.isEmpty()) {
                    attachMap.put("attachmentpanel", data);
                    AttachmentServiceHelper.saveTempAttachments("pur_claim", dataEntity.getPkValue(), "pur", attachMap);
                }
                this.init(false);
                break;
            case "returnclaimexe":
                this.init(false);
                break;
            case "claimexe":
                this.init(true);
                break;
            case "historyversion":
                // Passes the bill number in the params to BillFormUtil to build a pur_claim list
                // form, which is then shown.
                Map<String, Object> params = new HashMap<>(8);
                String billno = dataEntity.getString("billno");
                params.put("billno", billno);
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam("pur_claim", params,null);
                this.getView().showForm(listParam);
                break;
            default:
                break;

        }
        // Reloads the bill after leaving claim mode; the "claim" parameter is already removed, so
        // the rebind stays in normal mode.
        if("returnclaimexe".equals(operateKey) || "comfirmexe".equals(operateKey)){
            this.getView().invokeOperation("refresh");
        }
    }



    /**
     * The parameter is stored or removed before the controls change so that later binds in
     * afterBindData see the same mode.
     */
    private void init(Boolean status){
        if(status){
            this.getView().getFormShowParameter().getCustomParams().put("claim", "claim");
        }else{
            this.getView().getFormShowParameter().getCustomParams().remove("claim");
        }
        this.setVisible(status);
        doFeedEnableBtn(status);
    }

    private void doFeedEnableBtn(Boolean status) {
        // The two button groups are exclusive: with status true only bar_comfirmexe and
        // bar_returnclaimexe show and all fourteen regular buttons are hidden, and with status
        // false the reverse holds.
        this.getView().setVisible(status, new String[]{ "bar_comfirmexe", "bar_returnclaimexe"});
        this.getView().setVisible(!status, new String[]{ "bar_new", "bar_draw", "bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_claimexe", "bar_cancel", "bar_historyversion", "bar_print", "bar_more", "bar_refresh", "bar_close"});
    }

    private void setVisible(boolean status) {
        // The claim info section shows, and disposaltype1 and disposalnote1 are mandatory, only
        // while in claim mode.
        this.getView().setVisible(status, new String[]{"fs_claiminfo"});
        ComboEdit disposaltype1 = this.getControl("disposaltype1");
        disposaltype1.setMustInput(status);
        TextEdit disposalnote1 = this.getControl("disposalnote1");
        disposalnote1.setMustInput(status);
    }

}
