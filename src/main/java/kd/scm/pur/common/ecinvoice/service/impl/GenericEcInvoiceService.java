/*
 * Reads the invoicing state of e-commerce orders for one platform. The order entity is fixed at
 * construction, and every query in queryEcOrderByPk goes to it.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商平台的开票服务：查电商订单的开票状态（invoicestate）和开票结果（invoiceresult）
 */
public class GenericEcInvoiceService {
    private final String source;
    private final String orderEntity;

    /** source：电商平台编码；orderEntity：该平台的电商订单实体 */
    public GenericEcInvoiceService(String source, String orderEntity) {
        this.source = source;
        this.orderEntity = orderEntity;
    }

    public String getSource() {
        return source;
    }

    /**
     * pk must be numeric, because Long.valueOf throws otherwise. Only id, invoicestate and
     * invoiceresult are fetched, and an unknown id gives null.
     */
    public DynamicObject queryEcOrderByPk(String pk) {
        return QueryServiceHelper.queryOne(orderEntity, "id,invoicestate,invoiceresult",
                new QFilter("id", "=", Long.valueOf(pk)).toArray());
    }

    /** 供应商对应的电商平台编码（pbd_ecplatform 的 number），不是电商供应商时为 null */
    public static String getSource(Long supplierId) {
        // Static lookup that does not depend on an instance. It matches the platform by its
        // supplier field and returns only one platform's number.
        DynamicObject platform = QueryServiceHelper.queryOne("pbd_ecplatform", "id,number",
                new QFilter("supplier", "=", supplierId).toArray());
        return platform == null ? null : platform.getString("number");
    }
}
