// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable t);

    /**
     * This stub drops formatted info messages, whereas a real logger writes them when info is
     * enabled.
     */
    default void info(String format, Object... args) {
    }

    void warn(String message);

    void warn(String message, Throwable t);

    default void warn(Throwable t) {
        warn(String.valueOf(t));
    }

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void debug(String message);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
