package kd.scm.pur.business;

import java.util.Map;

/**
 * 发货单助手
 */
public class PurSalOutStockHelper {

    /** 自动生成收货单时带过去的扩展字段：发货明细列 → 收货单字段（应用参数 autoextentrypro，JSON） */
    public static Map<String, String> assembleAutoExtEntryPro() {
        return PurBatchStockHelper.configured("autoextentrypro");
    }

    /** 子件消耗时点（采购应用参数 consumemoment）：order 为订单行 */
    public static String getConsumeMoment() {
        Object moment = kd.scm.common.util.ParamUtil.getParam("eae607fb000143ac", "consumemoment");
        return moment == null ? null : moment.toString();
    }
}
