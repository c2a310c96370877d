/*
 * Measures elapsed wall-clock milliseconds since construction or the last reset, using
 * System.currentTimeMillis.
 */
package kd.scm.common.util;

/**
 * 计时器：自创建或上次 reset 起的毫秒数
 */
public class LowTimer {
    private long start = System.currentTimeMillis();

    public long msValue() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
