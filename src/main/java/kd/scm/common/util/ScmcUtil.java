/*
 * Writes the app's split strategy into a caller's push-down parameter map.
 */
package kd.scm.common.util;

import java.util.Map;

/**
 * 供应链对接工具
 */
public class ScmcUtil {

    /** 下推接口的拆单策略（应用参数 splitstrategy，未设时按单拆分） */
    public static void putSplitStrategyMap(Map<String, Object> map) {
        Object strategy = ParamUtil.getParam("eae607fb000143ac", "splitstrategy");
        // Any splitstrategy entry already in the map is overwritten.
        map.put("splitstrategy", strategy == null ? "splitbill" : strategy);
    }
}
