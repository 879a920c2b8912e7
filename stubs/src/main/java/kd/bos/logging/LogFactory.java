// Stands in for the ERP platform's log factory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> c) {
        return new JulLog(Logger.getLogger(c.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String s) {
            log(Level.INFO, s, null);
        }

        public void info(String s, Object... args) {
            log(Level.INFO, s, args);
        }

        public void error(String s) {
            log(Level.SEVERE, s, null);
        }

        public void error(String s, Object... args) {
            log(Level.SEVERE, s, args);
        }

        public void error(Throwable t) {
            logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(t), t);
        }

        /** Fills the "{}" placeholders in order; a Throwable left over after them is logged as the cause. */
        private void log(Level level, String s, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int i = 0;
            int from = 0;
            int at;
            while (s != null && args != null && i < args.length && (at = s.indexOf("{}", from)) >= 0) {
                sb.append(s, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(s == null ? null : s.substring(from));
            Throwable t = args != null && i < args.length && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            logger.logp(level, logger.getName(), null, sb.toString(), t);
        }
    }
}
