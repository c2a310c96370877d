/*
 * Hides whichever pair of fields an organization does not use, based on the organization's
 * operator-group isolation parameter. With isolation on, the department and person fields are
 * hidden. With it off, the operator-group and operator fields are hidden.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.scm.common.util.ParamUtil;

/**
 * 采购组隔离：组织启用采购组隔离（采购参数 foperatorgroupisolate）时单据用采购组、采购员，隐藏部门、人员；
 * 未启用时用部门、人员，隐藏采购组、采购员。
 */
public class PurOpraterGroupPisolateHelper {

    private static final String PUR_APP_ID = "eae607fb000143ac";

    private static final String ISOLATE_KEY = "foperatorgroupisolate";

    /** 隐藏该组织不用的一对字段；字段标识为 null 的跳过 */
    public static void hideEditUIOperatorFiled(IFormView view, long orgId, String deptKey, String operatorGroupKey,
                                               String operatorKey, String personKey) {
        String org = String.valueOf(orgId);
        // The parameter is read for a single organization, keyed by the organization id as a
        // string, and the value is then taken back out of the returned map with that same string
        // key.
        Object value = ParamUtil.getParam(PUR_APP_ID, ISOLATE_KEY, Collections.singleton(org)).get(org);
        // Isolation counts as on for "1" or any case of "true". Null, "0", "false" and any other
        // value count as off, so the department and person fields stay visible.
        boolean isolate = value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
        List<String> hidden = new ArrayList<>(2);
        // Example: with isolate true, deptKey "dept" and personKey null, only "dept" is hidden,
        // because null keys are skipped.
        for (String key : isolate ? new String[]{deptKey, personKey} : new String[]{operatorGroupKey, operatorKey}) {
            if (key != null) {
                hidden.add(key);
            }
        }
        // When both chosen keys are null, setVisible is not called at all.
        if (!hidden.isEmpty()) {
            view.setVisible(false, hidden.toArray(new String[0]));
        }
    }
}
