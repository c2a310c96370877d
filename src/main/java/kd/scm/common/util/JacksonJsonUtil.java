package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class JacksonJsonUtil {

    public static Object fromJson(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
