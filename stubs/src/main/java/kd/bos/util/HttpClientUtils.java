// Stand-in for the platform's HTTP client. There is no network here: only this machine answers. A URL on
// localhost reaches the outside-server stand-in its path starts with (/jd: e-commerce platform API, /invcloud:
// invoice cloud, /erp: external ERP, /kuaidi100: parcel tracking, /isc: integration platform); any other host is
// refused.
package kd.bos.util;

import java.net.URI;
import java.util.Map;

import kd.bos.host.outside.IntegrationPlatform;
import kd.bos.host.outside.InvoiceCloud;
import kd.bos.host.outside.JdApi;
import kd.bos.host.outside.Kuaidi100;

public class HttpClientUtils {
    public static String post(String url, Map<String, String> header, String body) {
        URI uri = URI.create(url);
        String host = uri.getHost();
        if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
            throw new IllegalStateException("connect refused: " + host + " (only this machine is reachable)");
        }
        String path = uri.getPath();
        if (path.startsWith("/jd/")) {
            return JdApi.handle(path.substring(3), body);
        }
        if (path.startsWith("/invcloud/")) {
            return InvoiceCloud.handle(path.substring(9), body);
        }
        if (path.startsWith("/erp/")) {
            return kd.bos.host.outside.ExternalErp.post(url, body);
        }
        if (path.startsWith("/kuaidi100/")) {
            return Kuaidi100.handle(path.substring(10), body);
        }
        if (path.startsWith("/isc/")) {
            return IntegrationPlatform.handle(path.substring(4), body);
        }
        throw new IllegalStateException("404 " + path);
    }
}
