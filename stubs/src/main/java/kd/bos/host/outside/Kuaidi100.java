// Stand-in for the outside parcel-tracking service, reached over kd.bos.util.HttpClientUtils at the address its
// setting gives (pbd_apiconfig type KD100). Its own data, from the run file's data:
//   kd100_parcel {com, num, phone, traces: "step|step|..."}   the parcels it tracks
// POST /poll/query  body {com, num, phone, from, to} -> {status: "200", data: [{step, context}]}, the steps of that
//   parcel, then the expected delivery to "to" when given; {status: "400", message} for an unknown parcel or, when the
//   parcel has a phone, a request without that phone.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class Kuaidi100 {
    private Kuaidi100() {
    }

    public static String handle(String path, String body) {
        JSONObject request = JSON.parseObject(body);
        DynamicObject parcel = null;
        for (DynamicObject p : Store.all("kd100_parcel")) {
            if (p.getString("com").equals(request.getString("com")) && p.getString("num").equals(request.getString("num"))) {
                parcel = p;
            }
        }
        String phone = parcel == null ? null : parcel.getString("phone");
        String refusal = parcel == null ? "查无结果：" + request.getString("com") + " " + request.getString("num")
                : phone != null && !phone.equals(request.getString("phone")) ? "该单号需提供正确的收件人电话。" : null;
        if (refusal != null) {
            return new JSONObject(true).fluentPut("status", "400").fluentPut("message", refusal).toJSONString();
        }
        JSONArray data = new JSONArray();
        for (String context : parcel.getString("traces").split("\\|")) {
            data.add(new JSONObject(true).fluentPut("step", String.valueOf(data.size() + 1)).fluentPut("context", context));
        }
        if (request.getString("to") != null) {
            data.add(new JSONObject(true).fluentPut("step", String.valueOf(data.size() + 1)).fluentPut("context", "预计送达：" + request.getString("to")));
        }
        return new JSONObject(true).fluentPut("status", "200").fluentPut("data", data).toJSONString();
    }
}
