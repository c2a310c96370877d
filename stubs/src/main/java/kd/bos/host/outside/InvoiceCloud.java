// Stand-in for the outside invoice cloud, reached over kd.bos.util.HttpClientUtils at the address its setting
// gives (pbd_apiconfig type INVCLOUD). Its own data: the invoices it holds, entity "invcloud_invoice"
// {serialNo, invoiceType, invoiceCode, invoiceNo, totalAmount, totalTax, real} in the run file's data.
//   POST /invoices  body: serial numbers, comma-separated -> JSON array of those invoices
//   POST /check     body: serial numbers -> {serialNo: "1" (true invoice) | "2" (not found or false)}
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class InvoiceCloud {
    private InvoiceCloud() {
    }

    public static String handle(String path, String body) {
        JSONArray invoices = new JSONArray();
        JSONObject checks = new JSONObject(true);
        for (String serialNo : body.split(",")) {
            DynamicObject inv = find(serialNo.trim());
            if (inv != null) {
                JSONObject json = new JSONObject(true);
                for (String key : new String[]{"serialNo", "invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "totalTax"}) {
                    json.put(key, inv.get(key));
                }
                invoices.add(json);
            }
            checks.put(serialNo.trim(), inv != null && inv.getBoolean("real") ? "1" : "2");
        }
        if ("/invoices".equals(path)) {
            return invoices.toJSONString();
        }
        if ("/check".equals(path)) {
            return checks.toJSONString();
        }
        throw new IllegalStateException("404 " + path);
    }

    private static DynamicObject find(String serialNo) {
        for (DynamicObject inv : Store.all("invcloud_invoice")) {
            if (serialNo.equals(inv.getString("serialNo"))) {
                return inv;
            }
        }
        return null;
    }
}
