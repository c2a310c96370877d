/*
 * Opens an enterprise chat between the current user and a supplier, identified by the supplier
 * number, and wraps the outcome in a result map.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.EnterpriseChat;

/**
 * 与供应商的企业会话
 */
public class SupplierChatEngineUtil {

    /** 找到或建立当前用户与供应商的会话：{succed: "true"/"false", data: 会话 openId, message} */
    public static Map<String, Object> createSupplierChat(DynamicObject supplier) {
        Map<String, Object> result = new HashMap<>();
        // A null supplier is reported as a failure without calling EnterpriseChat.
        String openId = supplier == null ? null
                : EnterpriseChat.openChat(String.valueOf(RequestContext.get().getCurrUserId()), supplier.getString("number"));
        // succed holds the text "true" or "false", not a Boolean, and is "true" exactly when an
        // openId came back.
        result.put("succed", String.valueOf(openId != null));
        result.put("data", openId);
        result.put("message", openId != null ? "" : "供应商未开通企业会话，无法发起会话。");
        return result;
    }
}
