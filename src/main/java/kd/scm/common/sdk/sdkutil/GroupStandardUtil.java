/*
 * Passes an application's materialgroupstandard parameter to a list as its groupStandard custom
 * param.
 */
package kd.scm.common.sdk.sdkutil;

import kd.bos.list.ListShowParameter;
import kd.scm.common.util.ParamUtil;

/**
 * 物料分类标准
 */
public class GroupStandardUtil {

    /** 物料列表按应用的物料分类标准（应用参数 materialgroupstandard）分组显示；未设置时不指定 */
    public static void getMaterialGroupStandard(ListShowParameter listShowParameter, String appId) {
        Object standard = ParamUtil.getParamObj(appId, "materialgroupstandard");
        // A null parameter leaves the list's params untouched; otherwise the value's toString form
        // is passed.
        if (standard != null) {
            listShowParameter.setCustomParam("groupStandard", standard.toString());
        }
    }
}
