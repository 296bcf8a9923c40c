/* Platform stand-in: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    /** The arguments fill the "{}" of the text; a Throwable as the last one is logged with its trace. */
    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    /** The arguments fill the "{}" of the text; a Throwable as the last one is logged with its trace. */
    void error(String format, Object... args);

    void debug(String msg);

    /** The arguments fill the "{}" of the text. */
    void debug(String format, Object... args);

    boolean isDebugEnabled();
}
