// Stand-in for the Kingdee Cosmic platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Throwable t) {
                System.err.println(level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
                write("INFO", msg, null);
            }

            public void info(String msg, Throwable t) {
                write("INFO", msg, t);
            }

            public void warn(String msg) {
                write("WARN", msg, null);
            }

            public void warn(String msg, Throwable t) {
                write("WARN", msg, t);
            }

            public void error(String msg) {
                write("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            public void debug(String msg) {
            }

            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
