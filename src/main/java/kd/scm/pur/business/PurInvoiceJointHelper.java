/*
 * Makes sure a set of invoices shares one default data channel. Each invoice's channel comes from
 * PurJointChannelHelper.getDefaultJointChannel by invoice org, and the method throws as soon as
 * one differs.
 */
package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票的数据渠道
 */
public class PurInvoiceJointHelper {

    /** 这些发票共同的默认数据渠道（可能为 null）；发票的数据渠道不同时报错 */
    public static DynamicObject getInvoiceJointChannelCache(Object[] invoiceIds) {
        DynamicObject channel = null;
        boolean first = true;
        for (DynamicObject invoice : BusinessDataServiceHelper.load("pur_invoice", "id,org", new QFilter("id", "in", invoiceIds).toArray())) {
            DynamicObject one = PurJointChannelHelper.getDefaultJointChannel(invoice);
            Object id = one == null ? null : one.getPkValue();
            // Channels are compared by primary key, and null equals null. With channels A, A and
            // null, the third invoice throws; no invoices gives null.
            if (!first && (channel == null ? id != null : !channel.getPkValue().equals(id))) {
                throw new KDBizException(ResManager.loadKDString("发票的数据渠道不同。", "PurInvoiceJointHelper_0", "scm-pur-business"));
            }
            channel = one;
            first = false;
        }
        return channel;
    }
}
