/*
 * Runs the list side of the group rule setting. Before the "groupruleconfig" operation it requires
 * exactly one selected row. After that operation succeeds, it reads the saved record's number and
 * opens the "pur_check_groupconfig" dialog as a modal, passing the number as a custom parameter.
 * When that dialog closes, closedCallBack looks at its return data. A success notice is shown only
 * if the data holds "clickbtn", which PurCheckGroupConfigPlugin adds when its OK button saves.
 */
package kd.scm.pur.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * @description: 对账规则综合分单设置列表插件
 */
public class PurCheckGroupConfigListPlugin extends PurFilterInitListPlugin {

    /**
     * Allows the group rule setting to open for only one selected record. When no row or more than
     * one row is selected, the operation is cancelled before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate, so every operation reaching this list must
        // be an operate. Its key picks the branch below.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        switch (operateKey) {
            case "groupruleconfig":
                if (primaryKeyValues == null || primaryKeyValues.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能处理单条数据。","PurCheckGroupConfigListPlugin_1","scm-pur-formplugin",new Object[0]));
                    // Cancelling here stops the operation, so afterDoOperation never sees a
                    // successful result for a rejected selection.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // The dialog opens only when a result exists and is successful. A failed or missing result
        // leaves the list as it is.
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            // customParams stays empty when there are no success ids, and the dialog is still
            // opened, just without a number.
            Map<String, Object> customParams = new HashMap<>(8);
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if(!CollectionUtils.isEmpty(successPkIds) && "groupruleconfig".equals(operateKey)){
                QFilter qf = new QFilter("id", "in", successPkIds);
                // Because beforeDoOperation allows only one selected row, successPkIds normally
                // holds a single id. queryOne reads only the number of a matching
                // pur_check_group_config record.
                DynamicObject groupConfig = QueryServiceHelper.queryOne("pur_check_group_config", "number", new QFilter[] {qf});
                String number = groupConfig.getString("number");
                customParams.put("number", number);
            }
            if("groupruleconfig".equals(operateKey)){
                // The close callback reuses the action id "groupruleconfig", which is the key
                // closedCallBack switches on.
                FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("pur_check_groupconfig", customParams, new CloseCallBack(this, "groupruleconfig"), ShowType.Modal);
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "groupruleconfig":
                // The return data is the dialog's custom-parameter map. A null map, or a map
                // without "clickbtn", produces no message.
                Map<String, Object> selectReturnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (null == selectReturnData) {
                    break;
                }
                Object btn = selectReturnData.get("clickbtn");
                if (btn != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","PurCheckGroupConfigPlugin_1","scm-pur-formplugin",new Object[0]));
                }
                break;
            default:
                break;
        }
    }
}
