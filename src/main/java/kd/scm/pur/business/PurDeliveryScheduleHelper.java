/*
 * Queries links around delivery schedules: whether a schedule is the target of a conversion link
 * in botp_link, and which delivery bills have lines sourced from a given schedule entry.
 */
package kd.scm.pur.business;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交付计划助手
 */
public class PurDeliveryScheduleHelper {

    private static final String ENTITY = "pur_deliveryschedule";

    /** 交付计划是否由其他单据关联生成（单据流转关联 botp_link 的目标是它） */
    public static boolean verifyIsDraw(long billId) {
        // Matches links whose target entity is the delivery schedule and whose tid is this bill
        // id.
        QFilter filter = new QFilter("target", "=", ENTITY).and(new QFilter("tid", "=", billId));
        return QueryServiceHelper.exists("botp_link", filter.toArray());
    }

    /** 发货明细关联到该交付计划分录（materialentry.srcentryid）的发货单id */
    public static Set<Long> assembleLinkSalOutBillIds(Object entryId) {
        // A bill with several matching lines returns several rows, so the set keeps each id once
        // in first-seen order.
        Set<Long> ids = new LinkedHashSet<>();
        QFilter filter = new QFilter("materialentry.srcentryid", "=", entryId);
        for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
