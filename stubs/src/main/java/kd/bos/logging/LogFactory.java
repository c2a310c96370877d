// Stand-in for the platform's log factory: warnings and errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
            }

            public void info(String message, Throwable t) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(String message, Throwable t) {
                warn(message + " " + t);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }

            public void error(String message, Throwable t) {
                error(message + " " + t);
            }

            public void debug(String message) {
            }

            // This stub always returns false here, unlike a real logger, which reports its
            // configured level.
            public boolean isInfoEnabled() {
                return false;
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }

    public static Log getLog(Class<?> type, String appId) {
        return getLog(type);
    }

    /**
     * The name is ignored, and output is tagged LogFactory instead.
     */
    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }
}
