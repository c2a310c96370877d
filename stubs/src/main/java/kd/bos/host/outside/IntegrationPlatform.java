// Stand-in for the outside integration platform that integration schemes are imported into, reached over
// kd.bos.util.HttpClientUtils at the address its setting gives (pbd_apiconfig type ISC). Its own data: the schemes
// it holds, entity "isc_apic_script" {number, name, script}.
// POST /script/import  body {number, name, script} -> {success, action: created | updated}; a scheme without number
//   or script is refused {success: false, message}.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public final class IntegrationPlatform {
    private IntegrationPlatform() {
    }

    public static String handle(String path, String body) {
        JSONObject scheme = JSON.parseObject(body);
        if (scheme.getString("number") == null || scheme.getString("script") == null) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("message", "集成方案缺少编码或脚本。").toJSONString();
        }
        DynamicObject held = null;
        for (DynamicObject s : Store.all("isc_apic_script")) {
            if (s.getString("number").equals(scheme.getString("number"))) {
                held = s;
            }
        }
        String action = held == null ? "created" : "updated";
        if (held == null) {
            held = new DynamicObject(Metadata.entityType("isc_apic_script"));
        }
        for (String key : new String[]{"number", "name", "script"}) {
            held.set(key, scheme.get(key));
        }
        Store.put(held);
        return new JSONObject(true).fluentPut("success", true).fluentPut("action", action).toJSONString();
    }
}
