// Stand-in for the Kingdee Cosmic platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    /** The message with each "{}" replaced by the next argument. */
    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void debug(String msg);
}
