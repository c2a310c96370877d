/*
 * Reads supplier users and suppliers around a business partner id from pur_supuser and
 * bd_supplier. Each method runs its own query and returns null or an empty result when nothing
 * matches.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具：供应商用户（pur_supuser：bizpartner, status, enable, isadmin）
 */
public class BizPartnerUtil {

    /** 各商务伙伴已审核、启用的管理员供应商用户id：商务伙伴id → 用户id */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        Map<Long, List<Long>> users = new LinkedHashMap<>();
        // Only users with status "C", enable "1" and isadmin "1" are included.
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1")).and(new QFilter("isadmin", "=", "1"));
        // Rows come ordered by id, so each partner's list is ascending. Partners appear in the map
        // in the order of their first user, and partners with no matching user are absent rather
        // than mapped to an empty list.
        for (DynamicObject user : QueryServiceHelper.query("pur_supuser", "id,bizpartner", filter.toArray(), "id")) {
            users.computeIfAbsent(user.getLong("bizpartner"), k -> new ArrayList<>()).add(user.getLong("id"));
        }
        return users;
    }

    /** 商务伙伴下的供应商（bd_supplier 的 bizpartner）：id, number, group.id */
    public static DynamicObjectCollection getSupplierByBizPartner(String bizPartnerId) {
        // The partner id is compared as the given string; no matches give an empty collection.
        return QueryServiceHelper.query("bd_supplier", "id,number,group.id", new QFilter("bizpartner", "=", bizPartnerId).toArray());
    }

    /** 供应商的商务伙伴id，没有时为 null */
    public static Long getBizPartnerBySupplier(long supplierId) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", supplierId).toArray());
        // A bizpartner of 0 counts as unset, so it returns null just like a missing supplier.
        return supplier == null || supplier.getLong("bizpartner") == 0L ? null : supplier.getLong("bizpartner");
    }

    /** 供应商（主键）的往来户 */
    public static Long getBizPartnerBySupplier(Object supplierId) {
        // Null returns null; otherwise the toString form is parsed as a long, so a non-numeric id
        // throws NumberFormatException before any query.
        return supplierId == null ? null : getBizPartnerBySupplier(Long.parseLong(supplierId.toString()));
    }
}
