// Stand-in for the host platform's LogFactory: loggers written through java.util.logging
// (debug and info at FINE, so tests stay quiet; warn and error as WARNING and SEVERE).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                log(logger, Level.FINE, message, args);
            }

            @Override
            public void info(String message, Object... args) {
                log(logger, Level.FINE, message, args);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            @Override
            public void warn(String message, Object... args) {
                log(logger, Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(logger, Level.SEVERE, message, args);
            }
        };
    }

    private static void log(Logger logger, Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int arg = 0;
        int from = 0;
        for (int at = message.indexOf("{}"); at >= 0; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(arg < args.length ? args[arg++] : "{}");
            from = at + 2;
        }
        text.append(message.substring(from));
        Throwable thrown = arg < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.log(level, text.toString(), thrown);
    }
}
