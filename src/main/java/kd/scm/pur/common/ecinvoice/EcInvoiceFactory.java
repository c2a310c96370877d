/*
 * Chooses the invoicing service for an e-commerce platform code. JD is handled first without any
 * query. Other codes must exist in pbd_ecplatform, and their orders are then read from
 * pbd_ecorder.
 */
package kd.scm.pur.common.ecinvoice;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;

/**
 * 按电商平台取开票服务：京东订单在 pbd_jdorder，其他电商平台（pbd_ecplatform）的订单在 pbd_ecorder
 */
public class EcInvoiceFactory {

    /** 平台没有开票服务（空、非电商平台）时为 null */
    public static GenericEcInvoiceService getEcInvoiceServiceBySource(String source) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
            return new GenericEcInvoiceService(source, "pbd_jdorder");
        }
        // Blank codes return null without querying. Unknown platform numbers also return null, so
        // callers must handle a null service.
        if (StringUtils.isBlank(source) || !QueryServiceHelper.exists("pbd_ecplatform", new QFilter("number", "=", source).toArray())) {
            return null;
        }
        return new GenericEcInvoiceService(source, "pbd_ecorder");
    }
}
