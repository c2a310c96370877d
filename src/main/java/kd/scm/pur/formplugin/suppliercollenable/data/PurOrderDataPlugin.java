package kd.scm.pur.formplugin.suppliercollenable.data;

/**
 * 协同开通的采购订单列表：列出所选供应商已审核的订单。
 */
public class PurOrderDataPlugin extends AbstractPurDataPlugin {
}
