/*
 * Returns a new service object for an interface class from a fixed map of suppliers. Each call
 * builds a fresh instance.
 */
package kd.scm.pur.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.service.impl.PurInvoiceServiceImpl;

/**
 * 采购服务：按服务接口取实现
 */
public class ServiceFactory {
    /**
     * Written only in the static block and read after that.
     */
    private static final Map<Class<?>, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IPurInvoiceService.class, PurInvoiceServiceImpl::new);
    }

    public static Object getService(Class<?> serviceType) {
        Supplier<Object> service = SERVICES.get(serviceType);
        // An unregistered type, meaning any class other than IPurInvoiceService, throws
        // IllegalArgumentException rather than returning null.
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceType.getName());
        }
        return service.get();
    }
}
