/*
 * Works out which organisation ids the current user may use, optionally narrowed to one business
 * function. Every public method goes through permittedOrgs. The function-specific methods then
 * query bos_org once for those ids and drop each organisation whose functions list leaves out the
 * requested function.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限：当前用户有权的组织。用户在 perm_userorg（user, org）里有记录时取这些组织，否则取全部组织（bos_org）。
 * 采购、库存、结算的组织再按组织记的职能（bos_org.functions：pur、inv、settle，逗号分隔）筛选，没记职能的组织算有全部职能。
 */
public class OrgUtil {

    public static List<Long> getUserHasPermissionOrgs(String entityKey) {
        return permittedOrgs();
    }

    public static List<Long> getUserHasAllPermissionOrgs() {
        return permittedOrgs();
    }

    public static List<Long> getAllInvViewPermissionOrgs(String entityKey) {
        return withFunction("inv");
    }

    public static List<Long> getAllPurViewPermissionOrgs(String entityKey) {
        return withFunction("pur");
    }

    public static List<Long> getHasSettlePermissionOrgs(String entityKey) {
        return withFunction("settle");
    }

    private static List<Long> withFunction(String function) {
        List<Long> orgs = permittedOrgs();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,functions", new QFilter("id", "in", orgs).toArray())) {
            String functions = org.getString("functions");
            // Spaces are stripped before splitting, so "pur, inv" gives pur and inv. A null or
            // blank list keeps the organisation.
            if (functions != null && !functions.trim().isEmpty() && !Arrays.asList(functions.replace(" ", "").split(",")).contains(function)) {
                // Boxing to Long makes this List.remove(Object), which removes the id itself
                // rather than the element at that index.
                orgs.remove(Long.valueOf(org.getLong("id")));
            }
        }
        return orgs;
    }

    private static List<Long> permittedOrgs() {
        List<Long> orgs = new ArrayList<>();
        QFilter mine = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", mine.toArray())) {
            orgs.add(row.getLong("org"));
        }
        // A user with no rows in perm_userorg falls back to every organisation, not to none.
        if (orgs.isEmpty()) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }
}
