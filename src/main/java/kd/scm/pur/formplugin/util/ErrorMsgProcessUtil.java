/*
 * Tells whether an exception, or any exception in its cause chain, is an IOException.
 */
package kd.scm.pur.formplugin.util;

import java.io.IOException;

/**
 * 异常信息处理
 */
public class ErrorMsgProcessUtil {

    /** 是否为接口调用本身的失败（连接、读写失败），这类失败只提示联系管理员 */
    public static boolean isEipBaseException(Exception exception) {
        // Follows getCause until null. A null argument skips the loop and returns false.
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
