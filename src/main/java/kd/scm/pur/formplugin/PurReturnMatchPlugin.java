/*
 * Adds no extra fields to the purchase-inbound or receipt source queries: both hooks return an
 * empty string.
 */
package kd.scm.pur.formplugin;

/**
 * 退货匹配界面插件：源单查询不加字段
 */
public class PurReturnMatchPlugin extends AbstractPurReturnMatchPlugin {

    @Override
    public String selectMorePurInstock() {
        return "";
    }

    @Override
    public String selectMorePurReceipt() {
        return "";
    }
}
