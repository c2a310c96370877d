/*
 * Gets an access token by posting the enabled JD-type config's username and password as a form
 * body through JDHttpsUtil, then reading result.access_token from the JSON reply; a reply without
 * success raises a business exception carrying the remote resultMessage.
 */
package kd.scm.common.jd.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 京东接口的访问令牌
 */
public class JDAccessTokenUtil {

    /** 用租户的京东账号（对接配置的 username, password）取访问令牌 */
    public static String getAccessTokenByKD(String tenantId) {
        DynamicObject config = JDHttpsUtil.getConfig();
        // With no config the credentials become empty strings, but httpsJDPost then throws for the
        // missing config before any request is sent.
        String body = "username=" + (config == null ? "" : config.getString("username"))
                + "&password=" + (config == null ? "" : config.getString("password"));
        JSONObject json = JSON.parseObject(JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/oauth2/accessToken", body));
        // getBooleanValue treats a missing success key as false, so such a reply also throws.
        if (!json.getBooleanValue("success")) {
            throw new KDBizException(ResManager.loadKDString("获取京东访问令牌失败：", "JDAccessTokenUtil_0", "scm-common") + json.getString("resultMessage"));
        }
        return json.getJSONObject("result").getString("access_token");
    }
}
