/*
 * Writes traced exceptions to this class's log under the message "trace": RuntimeExceptions at
 * warn level through saveWarnData, any Exception at error level through saveExceptionData.
 */
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异常跟踪
 */
public class SRMStoreExceptionTraceHelper {
    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    /** 记录一条警告 */
    public static void saveWarnData(RuntimeException e) {
        log.warn("trace", e);
    }

    /** 记录一条异常 */
    public static void saveExceptionData(Exception e) {
        log.error("trace", e);
    }
}
