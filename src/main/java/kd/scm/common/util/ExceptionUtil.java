/*
 * Turns failures into text: a throwable's full printed stack trace, or an operation's messages one
 * per line.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        // printStackTrace also writes the chain of causes.
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** 操作的全部错误信息，每条一行 */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : infos) {
            // Every message, including the last, ends with a newline. An empty list gives an empty
            // string.
            sb.append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
