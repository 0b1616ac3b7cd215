// Stand-in for the Kingdee Cosmic platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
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

            public void info(String format, Object... args) {
                write("INFO", format(format, args), null);
            }

            public void warn(String msg) {
                write("WARN", msg, null);
            }

            public void error(String msg) {
                write("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }

            public void error(String format, Object... args) {
                write("ERROR", format(format, args), null);
            }

            // This stub drops debug messages, while a real Kingdee logger writes them when debug
            // level is enabled for it.
            public void debug(String msg) {
            }
        };
    }
}
