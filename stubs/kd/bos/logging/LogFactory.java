/* Platform stand-in: loggers backed by java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String format, Object... args) {
                // Unlike the platform's logger, which fills the "{}" of the text as the other
                // overloads do, this stub leaves the text unchanged and appends the array text of
                // the arguments.
                logger.info(format + " " + java.util.Arrays.toString(args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void warn(String format, Object... args) {
                log(logger, Level.WARNING, format, args);
            }

            public void error(String format, Object... args) {
                log(logger, Level.SEVERE, format, args);
            }

            public void debug(String msg) {
                logger.fine(msg);
            }

            public void debug(String format, Object... args) {
                log(logger, Level.FINE, format, args);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }

    private static void log(Logger logger, Level level, String format, Object... args) {
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0 || arg == thrown) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        text.append(format.substring(from));
        logger.log(level, text.toString(), thrown);
    }
}
