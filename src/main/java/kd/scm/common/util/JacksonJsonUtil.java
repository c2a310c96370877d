/*
 * Thin wrappers over fastjson's JSON that parse text into a given class and serialize any object
 * to JSON text.
 */
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换
 */
public class JacksonJsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJSON(Object value) {
        return JSON.toJSONString(value);
    }
}
