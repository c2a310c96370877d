/*
 * Supplies the default reconciliation definition: the grouping fields for the reconciliation
 * summary, the filter map built from the reconciliation center's extra conditions, and the
 * warehouse parameter for inbound reconciliation. Grouping reads the configured rule on every
 * call, adds every extra group set passed at construction, and then removes the excluded fields.
 * The two filter methods only read their inputs and return new maps.
 */
package kd.scm.common.util.check;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 默认的对账定义
 */
public class HandCheckImpl implements Icheck {

    /** 没设对账分单规则时的分组字段 */
    private static final String[] DEFAULT_GROUPS = {"supplier", "settleorg", "curr"};

    /**
     * Only the values are used, so every entity's extra groups are merged into one grouping
     * whatever the key.
     */
    private final Map<String, Set<String>> extendGroups;
    private final Set<String> removeGroups;

    /**
     * With no extension, the grouping is exactly the configured or default fields.
     */
    public HandCheckImpl() {
        this(Collections.emptySet(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptySet());
    }

    /** 扩展插件的查询字段、按实体的查询字段、按实体的扩展分组字段、要去掉的分组字段 */
    public HandCheckImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap, Map<String, Set<String>> extendGroups,
                         Set<String> removeGroups) {
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
    }

    /**
     * 对账汇总的分组字段：对账规则综合分单设置（pur_check_group_config，编码 defaultgroup）的分单依据，
     * 没设时按供应商、结算组织、币别；再加扩展分组、去掉要移除的。
     */
    public String[] getCheckGroups() {
        // An insertion-ordered set keeps the configured field order and drops duplicates; for
        // example, "supplier, curr,supplier" yields supplier, curr.
        Set<String> groups = new LinkedHashSet<>();
        DynamicObject config = QueryServiceHelper.queryOne("pur_check_group_config", "groupby",
                new QFilter("number", "=", "defaultgroup").toArray());
        String groupBy = config == null ? null : config.getString("groupby");
        for (String g : groupBy == null ? new String[0] : groupBy.split(",")) {
            if (!g.trim().isEmpty()) {
                groups.add(g.trim());
            }
        }
        // The defaults apply only when the config is missing, its groupby is null, or all its
        // pieces are blank; extra groups never trigger the defaults.
        if (groups.isEmpty()) {
            groups.addAll(Arrays.asList(DEFAULT_GROUPS));
        }
        extendGroups.values().forEach(groups::addAll);
        // Removal runs last, so it can also drop default or configured fields, and the result is
        // an empty array if all of them are removed.
        groups.removeAll(removeGroups);
        return groups.toArray(new String[0]);
    }

    /**
     * 对账中心的其他条件转成过滤条件（入库单字段）：物料、采购组织、采购员、订单号、仓库为 in；不显示冻结时只取未冻结的明细。
     */
    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entity) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(8);
        String[][] scopes = {{"material", "materialentry.material"}, {"purorg", "materialentry.entrypurorg"}, {"operator", "operator"},
            {"warehouse", "materialentry.warehouse"}, {"pobillnos", "materialentry.pobillno"}};
        for (String[] scope : scopes) {
            Object value = params.get(scope[0]);
            // Blank or absent conditions add no filter; a value "m1, m2" becomes {"in": ["m1",
            // "m2"]} on the mapped entry field.
            if (value != null && !value.toString().trim().isEmpty()) {
                Map<String, Object> in = new HashMap<>(1);
                in.put("in", Arrays.stream(value.toString().split(",")).map(String::trim).collect(Collectors.toList()));
                filterMap.put(scope[1], in);
            }
        }
        // Any value other than the string "true", including a missing key, hides frozen detail
        // rows through a "!=" true condition on checkfreeze.
        if (!"true".equals(String.valueOf(params.get("showfreezeed")))) {
            Map<String, Object> notFrozen = new HashMap<>(1);
            notFrozen.put("!=", Boolean.TRUE);
            filterMap.put("materialentry.checkfreeze", notFrozen);
        }
        return filterMap;
    }

    /** 入库对账按仓库过滤：对账中心选了仓库时，warehouse 为其id（逗号分隔） */
    @Override
    public Map<String, Object> getParamByInstock(DynamicObject checkCenter) {
        Map<String, Object> params = new HashMap<>(2);
        // The instanceof check covers centers whose warehouse field is absent or is not a
        // collection; in that case no parameter is returned.
        if (checkCenter.containsProperty("warehouse") && checkCenter.get("warehouse") instanceof DynamicObjectCollection) {
            Object[] ids = DynamicObjectUtil.getMulBaseDataOfId(checkCenter.getDynamicObjectCollection("warehouse"));
            // An empty selection adds nothing, so no warehouse filter follows from it.
            if (ids.length > 0) {
                params.put("warehouse", CommonUtil.objs2str(ids));
            }
        }
        return params;
    }
}
