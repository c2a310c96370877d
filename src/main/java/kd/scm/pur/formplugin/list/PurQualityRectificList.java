/*
 * Guards operations on the quality rectification list: unaudit is blocked for bills whose srctype
 * is "2", and confirmbefore is limited to a single selected bill. After a successful
 * confirmbefore, that bill opens in edit mode in a new main tab with the custom parameter confirm.
 * The unaudit rejections are collected one per line, and getLines chooses between a short tip and
 * a titled dialog.
 */
package kd.scm.pur.formplugin.list;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

public final class PurQualityRectificList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        ListSelectedRowCollection listSelectedData = beforeDoOperationEventArgs.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        String operateKey = ((AbstractOperate)beforeDoOperationEventArgs.getSource()).getOperateKey();
        switch (operateKey) {
            case "unaudit":
                // 来源类型为2（星瀚质量云同步生成）的质量整改单不允许反审核
                StringBuilder sb = new StringBuilder();
                // Only id, billno and srctype are fetched, since the check and the message need
                // nothing else.
                QFilter qf = new QFilter("id", "in", primaryKeyValues);
                DynamicObjectCollection qualityrectifics = QueryServiceHelper.query("pur_qualityrectific",
                        "id,billno,srctype", new QFilter[] {qf});
                for (DynamicObject qualityrectific : qualityrectifics) {
                    String srctype = qualityrectific.getString("srctype");
                    String billno = qualityrectific.getString("billno");
                    if ("2".equals(srctype)) {
                        beforeDoOperationEventArgs.setCancel(true);
                        String errmsg = MessageFormat
                                .format(ResManager.loadKDString(
                                        "{0}：星瀚质量云同步生成的质量整改单不能反审核。",
                                        "PurQualityRectificList_0", "scm-pur-formplugin", new Object[0]), billno);
                        sb.append(errmsg).append(System.lineSeparator());
                    }
                }
                // isCancel is checked rather than the builder, so a cancel set before this point
                // also shows the (possibly empty) text.
                if (beforeDoOperationEventArgs.isCancel()) {
                    // Each message ends with System.lineSeparator(), which contains "\n" on common
                    // platforms. One blocked bill counts 1 and gets a tip; two count 2 and get the
                    // titled dialog.
                    int lines = getLines(sb);
                    if (lines <= 1) {
                        this.getView().showTipNotification(sb.toString());
                    } else {
                        String title = ResManager.loadKDString("反审核质量整改单失败。", "PurQualityRectificList_1",
                                "scm-pur-formplugin", new Object[0]);
                        this.getView().showMessage(title, sb.toString(), MessageTypes.Default);
                    }
                }
                break;

            case "confirmbefore":
                // Rejects a null selection or more than one bill. An empty array has length 0, so
                // it passes this check.
                if ((primaryKeyValues == null) || (primaryKeyValues.length > 1)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("一次只能处理单个质量整改单。",
                                    "PurQualityRectificList_2", "scm-pur-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirmbefore":
                // Runs only on success. The first success id is cast to Long and opened in edit
                // mode with confirm=confirm, relying on the single-bill rule enforced before the
                // operation.
                if ((args.getOperationResult() != null) && args.getOperationResult().isSuccess()) {
                    //质量整改确认只允许选择一个，所以直接取第一个id
                    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                    if (CollectionUtils.isEmpty(successPkIds)) {
                        break;
                    }
                    Object primaryId = successPkIds.get(0);
                    Map<String, Object> params = new HashMap<>(8);
                    params.put("confirm", "confirm");
                    this.getView().showForm(
                            BillFormUtil.assembleShowBillFormParam("pur_qualityrectific",
                                    ShowType.MainNewTabPage, OperationStatus.EDIT, (Long)primaryId,
                                    params, null));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 统计文本中的换行符数量
     *
     * @param sb
     * @return int
     */
    private int getLines(StringBuilder sb) {
        if (sb == null) {
            return 0;
        }
        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(sb.toString());
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }
}
