/*
 * Collects, for the given buyer-side detail row ids, the matching rows of both supplier-side
 * documents (sales outbound, then sales return) into one collection. Each row is aliased to
 * entryid, outbillno, outqty and outtaxamount, so HandCheckUtil.buildMatchData can group the rows
 * by entryid.
 */
package kd.scm.common.util.check;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账关联：采购方明细（入库、退货）与供应商方单据（销售出库、销售退货）的对应行。
 * 供应商方分录的 inentryid 记录它对应的采购方明细行。
 */
public class CheckRelationUtil {

    /** 关联行：entryid（采购方明细行id）、outbillno、outqty、outtaxamount */
    public static DynamicObjectCollection getRelationData(List<String> entryIds) {
        DynamicObjectCollection relations = null;
        for (String entity : new String[]{"pur_saloutstock", "pur_salreturn"}) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entity,
                    "billno outbillno,materialentry.inentryid entryid,materialentry.qty outqty,materialentry.taxamount outtaxamount",
                    new QFilter("materialentry.inentryid", "in", entryIds).toArray());
            // The first query's collection becomes the result and the second query's rows are
            // appended to it, so outbound rows come before return rows.
            if (relations == null) {
                relations = rows;
            } else {
                for (DynamicObject row : rows) {
                    relations.add(row);
                }
            }
        }
        return relations;
    }
}
