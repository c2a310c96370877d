/*
 * Posts form-encoded bodies to the enabled JD-type endpoint. Only the path of the caller's URL is
 * kept and appended to the configured url. getConfig is the same lookup JDAccessTokenUtil uses to
 * read credentials.
 */
package kd.scm.common.jd.util;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 京东接口调用：接口地址取对接配置 pbd_apiconfig（type 为 JD）的 url，替换调用方给出的地址中的协议和主机
 */
public class JDHttpsUtil {

    public static String httpsJDPost(String url, String formBody) {
        DynamicObject config = getConfig();
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("未配置京东接口地址。", "JDHttpsUtil_0", "scm-common"));
        }
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        // Example: a caller URL with path /oauth2/accessToken and configured url U posts to
        // U/oauth2/accessToken; any query string or fragment of the caller's URL is not carried
        // over.
        return HttpClientUtils.post(config.getString("url") + URI.create(url).getPath(), header, formBody);
    }

    /** 启用的京东对接配置（url, username, password） */
    public static DynamicObject getConfig() {
        return ApiConfigUtil.getConfig("JD");
    }
}
