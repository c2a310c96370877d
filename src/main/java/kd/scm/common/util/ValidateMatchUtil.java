/*
 * Checks landline and mobile number formats against precompiled patterns; null input returns
 * false.
 */
package kd.scm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class ValidateMatchUtil {
    /** 固定电话：区号（0开头3到4位）可带“-”，号码7到8位 */
    private static final Pattern TEL = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");
    /** 手机号：1开头11位，第二位3到9 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isTel(String text) {
        return text != null && TEL.matcher(text).matches();
    }

    public static boolean isMobileExact(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }
}
