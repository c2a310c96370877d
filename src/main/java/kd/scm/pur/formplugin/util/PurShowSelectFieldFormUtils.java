/*
 * Builds the field-selection tree JSON by passing all four arguments unchanged to the
 * reconciliation mapping plug-in's static method, so both screens show the same nodes.
 */
package kd.scm.pur.formplugin.util;

import java.util.List;

import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.pur.formplugin.PurCheckBillMappingPlugin;

/**
 * 字段选择界面工具
 */
public class PurShowSelectFieldFormUtils {

    /** 字段选择界面的树节点：与对账单字段映射配置的同名方法相同 */
    public static String bulidNodesJson(List<PurCheckMappingFieldProp> fieldProps, String source, List<String> excludeKeys, String key) {
        return PurCheckBillMappingPlugin.bulidNodesJson(fieldProps, source, excludeKeys, key);
    }
}
