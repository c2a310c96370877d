/*
 * Drives the edit form of a quality rectification bill that moves through three stages: ICA, PCA
 * and verification. Lookups on contacter and person are filtered by the bill's business partner
 * and org. Choosing or importing a supplier refreshes the contact data. A new bill gets a default
 * person, and copied due dates that are already past are cleared. The form switches between a
 * normal toolbar and a processing popup, driven by the "confirm" custom parameter and by
 * successful confirmbefore, returnconfirm, confirm and agree operations. In popup mode the three
 * stage status fields set the title, the problemsummary visibility and the problemtype options.
 */
package kd.scm.pur.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.common.enums.QualityRectificStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.common.enums.ProblemTypeEnum;
import kd.scm.pur.formplugin.PurCoreBillEditPlugin;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * 采购单据编辑界面扩展插件
 */
public final class PurQualityRectificEdit extends PurCoreBillEditPlugin implements BeforeF7SelectListener {
    /**
     * Adds this plugin as the F7 listener for contacter and person, but only for each control that
     * getControl actually finds on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contacter = this.getControl("contacter");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this);
        }
        BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Acts only when the imported row carries a supplier value. It then reads the resolved
     * supplier object from the bill model, which is the event source, and runs the same
     * supplierChange step that propertyChanged uses.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        Object source = e.getSource();
        Object supplier = sourceData.get("supplier");
        IDataModel model = this.getModel();
        if (supplier != null) {
            DynamicObject supplierDy = ((BillModel) source).getDataEntity().getDynamicObject("supplier");
            PurSupplierContacterUtil.supplierChange(model, supplierDy);
        }
    }

    /**
     * Fills person with the current business person only when it is still empty, so a value
     * already set during creation is kept.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject person = dataEntity.getDynamicObject("person");
        if (person == null) {
            this.getModel().setValue("person", PurBizPersonUtil.getBizPerson());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Date icarequiretime = dataEntity.getDate("icarequiretime");
        Date pcarequiretime = dataEntity.getDate("pcarequiretime");
        Date verifyrequiretime = dataEntity.getDate("verifyrequiretime");
        // 当前日期
        Date endDate = DateUtil.formatStartDate(new Date());
        // endDate is today passed through formatStartDate. A copied date that compares earlier is
        // cleared, while an equal date (compareTo returns 0) is kept. For example, a date from
        // yesterday is cleared and today's date survives.
        if (icarequiretime != null && endDate.compareTo(icarequiretime) > 0) {
            this.getModel().setValue("icarequiretime", null);
        }
        if (pcarequiretime != null && endDate.compareTo(pcarequiretime) > 0) {
            this.getModel().setValue("pcarequiretime", null);
        }
        if (verifyrequiretime != null && endDate.compareTo(verifyrequiretime) > 0) {
            this.getModel().setValue("verifyrequiretime", null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 处理处理弹窗关闭按钮标识
        if (null != customParams.get("confirm")) {
            confirmBefore(Boolean.TRUE);
        } else {
            confirmBefore(Boolean.FALSE);
        }
    }

    /**
     * Maps the stage statuses to one overall status. A cancelstatus of "Z" wins first and yields
     * FINISH. START must be tested before ICA because all three stages pending feedback would also
     * match the ICA test. For example, ica pending confirmation with pca and verify pending
     * feedback gives ICA. Combinations that fit no branch, such as a confirmed PCA with an
     * unconfirmed ICA, return an empty string.
     */
    @Override
    protected String getStatusTabVal() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String icastatus = dataEntity.getString("icastatus");
        String pcastatus = dataEntity.getString("pcastatus");
        String verifystatus = dataEntity.getString("verifystatus");
        String cancelstatus = dataEntity.getString("cancelstatus");
        if ("Z".equalsIgnoreCase(cancelstatus)) {//终止状态
            return QualityRectificStatusEnum.FINISH.getValue();
        }
        if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus)
                && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
                && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.START.getValue();
        }
        if (!QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
                && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.ICA.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                && !QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.PCA.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                && QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                && !QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.VILIFY.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                && QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                && QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.FINISH.getValue();
        }
        return "";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (fieldName) {
            // A filled bizpartner field takes priority, and the supplier's bizpartner_id is the
            // fallback. An id of 0 counts as missing, which shows a tip and cancels the lookup.
            // The isPurchaser parameter is set before this check in either case.
            case "contacter":
                //联系人
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");

                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setCustomParam("isPurchaser", "true");

                Long bizpartnerId = null;
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }

                if (bizpartnerId != null && !Objects.equals(bizpartnerId, 0L)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。", "PurQualityRectificationEdit_0", "scm-pur-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "person":
                //负责人带管理组织组织
                DynamicObject org = dataEntity.getDynamicObject("org");
                // Limits person choices to records whose createorg equals the bill's org. Without
                // an org, no filter is added and the lookup is unrestricted.
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        int rowIndex = 0;
        Object modelValue = null;

        switch (propertyName) {
            case "supplier":
                // Uses the row of the first change only. When the supplier is cleared, the value
                // is not a DynamicObject and supplierChange is skipped, but contacter is still
                // redrawn.
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    PurSupplierContacterUtil.supplierChange(model, (DynamicObject) modelValue);
                }
                this.getView().updateView("contacter");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Nothing below runs unless an operation result exists and reports success.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // 处理
                case "confirmbefore":
                    confirmBefore(Boolean.TRUE);
                    break;
                // 退回
                case "returnconfirm":
                    // Returns the form to normal mode and closes it when it was opened as a popup.
                    // Removing "confirm" afterwards makes any later afterBindData treat the view
                    // as a regular form.
                    confirmBefore(Boolean.FALSE);
                    if (null != customParams.get("confirm")) {
                        this.getView().invokeOperation("close");
                    }
                    this.getView().getFormShowParameter().getCustomParams().remove("confirm");
                    break;
                case "confirm":
                case "agree":
                    // 处理
                    //同意
                    if (null != customParams.get("confirm")) {
                        // The flag is removed before closing. A non-popup view is refreshed
                        // instead, so it shows the updated statuses.
                        this.getView().getFormShowParameter().getCustomParams().remove("confirm");
                        this.getView().invokeOperation("close");
                    } else {
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 控制处理按钮-退回显示以及可见与不可见字段
     *
     * @param isPopup true表示处理弹窗，false 表示常规界面
     */
    private void confirmBefore(final boolean isPopup) {
        // 控制底部按钮
        setBottomVisible(isPopup);
        // Only popup mode changes the problemsummary visibility, the title and the problemtype
        // options. Normal mode resets just the toolbar and leaves these as they were.
        if (isPopup) {
            // 控制字段公共可见
            setFieldVisible();
            // 设置弹窗名称
            setNameBasedOnStatus();
            // 设置各阶段问题点类型
            setProblemtypeCombo();
        }
    }

    /**
     * 设置底部按钮显示，处理/退回按钮显示
     *
     * @param isPopup true表示处理弹窗，false 表示常规界面
     */
    private void setBottomVisible(Boolean isPopup) {
        // The two button groups are always set to opposite visibility, and the confirmhandle
        // container is shown only in popup mode.
        this.getView().setVisible(isPopup, "bar_confirm", "bar_returnconfirm");
        this.getView().setVisible(!isPopup, "bar_submit", "bar_unsubmit", "bar_new",
                "bar_drawclaim", "bar_audit", "bar_unaudit", "bar_confirmbefore",
                "bar_close", "bar_cancel", "bar_print", "bar_printsetting", "bar_more",
                "bar_refresh");
        this.getView().setVisible(isPopup, "confirmhandle");
    }

    /**
     * 设置弹窗名称
     */
    private void setNameBasedOnStatus() {
        // 获取当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取相关状态属性
        String icastatus = dataEntity.getString("icastatus");
        String pcastatus = dataEntity.getString("pcastatus");
        String verifystatus = dataEntity.getString("verifystatus");

        // 判断状态并设置弹窗名称
        if (isPendingConfirmation(icastatus)) {
            // The earliest pending stage decides the title, in the order ICA, PCA, then
            // verification. If no stage is pending confirmation or re-feedback, the title is left
            // unchanged.
            setControlName(ResManager.loadKDString("ICA确认", "PurQualityRectificationEdit_1", "scm-pur-formplugin", new Object[0]));
            return;
        }

        if (isPendingConfirmation(pcastatus)) {
            setControlName(ResManager.loadKDString("PCA确认", "PurQualityRectificationEdit_2", "scm-pur-formplugin", new Object[0]));
            return;
        }

        if (isPendingConfirmation(verifystatus)) {
            setControlName(ResManager.loadKDString("验证确认", "PurQualityRectificationEdit_3", "scm-pur-formplugin", new Object[0]));
        }
    }

    /**
     * 设置问题点类型下拉框可选枚举值
     */
    private void setProblemtypeCombo() {
        // 获取当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取icastatus属性值
        String icastatus = dataEntity.getString("icastatus");

        // 获取ComboEdit控件
        ComboEdit comboEdit = this.getControl("problemtype");
        // 创建一个列表，用于存储ComboItem
        List<ComboItem> list = new ArrayList<>(8);

        // 添加CONFIRMED状态的ComboItem
        ComboItem confirmedItem = new ComboItem(new LocaleString(ProblemTypeEnum.CONFIRMED.getDesc()), ProblemTypeEnum.CONFIRMED.getValue());
        // The confirmed and re-feedback options are always offered, and ICAPCACONFIRMED is added
        // only while the ICA stage is pending. For example, ica pending confirmation gives three
        // options, and ica confirmed gives two. setComboItems replaces whatever items the control
        // held before.
        list.add(confirmedItem);

        // 添加PENDINGREFEEDBACK状态的ComboItem
        ComboItem reFeedbackItem = new ComboItem(new LocaleString(ProblemTypeEnum.PENDINGREFEEDBACK.getDesc()), ProblemTypeEnum.PENDINGREFEEDBACK.getValue());
        list.add(reFeedbackItem);

        // 如果icastatus处于PENDINGCONFIRMATION或PENDINGREFEEDBACK状态
        if (isPendingConfirmation(icastatus)) {
            // 添加ICAPCACONFIRMED状态的ComboItem
            ComboItem icaPcaConfirmedItem = new ComboItem(new LocaleString(ProblemTypeEnum.ICAPCACONFIRMED.getDesc()), ProblemTypeEnum.ICAPCACONFIRMED.getValue());
            list.add(icaPcaConfirmedItem);
        }

        // 设置ComboEdit控件的组合项
        comboEdit.setComboItems(list);
    }

    /**
     * 辅助方法：检查给定状态是否为PENDINGCONFIRMATION或PENDINGREFEEDBACK
     */
    private static Boolean isPendingConfirmation(String status) {
        // A null status gives false, because equals on the enum value returns false for a null
        // argument.
        return QualityRectificEnum.PENDINGCONFIRMATION.getValue().equals(status) ||
                QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(status);
    }

    /**
     * 辅助方法：设置控件的名称
     */
    private void setControlName(String name) {
        // Only the zh_CN text is supplied, and it is pushed as the "text" metadata of the
        // confirmhandle control.
        Map<String, Object> nameMap = new HashMap<>(8);
        Map<String, Object> map = new HashMap<>(8);
        nameMap.put("zh_CN", name);
        map.put("text", nameMap);
        this.getView().updateControlMetadata("confirmhandle", map);
    }

    /**
     * 处理弹窗时，仅当ICA和PCA均已确认且验证未确认时，才显示问题总结字段
     */
    private void setFieldVisible() {
        // 获取当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 获取相关状态属性
        String icastatus = dataEntity.getString("icastatus");
        // The test below is the same condition as the VILIFY branch of getStatusTabVal, so
        // problemsummary shows only when ICA and PCA are confirmed and verification is not.
        String pcastatus = dataEntity.getString("pcastatus");
        String verifystatus = dataEntity.getString("verifystatus");

        // 判断是否满足条件
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus) &&
                QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus) &&
                !QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            // 如果满足条件，设置字段为可见
            this.getView().setVisible(true, "problemsummary");
        } else {
            // 如果不满足条件，设置字段为不可见
            this.getView().setVisible(Boolean.FALSE, "problemsummary");
        }
    }

}
