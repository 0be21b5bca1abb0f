package kd.ebg.egf.common.log;

import java.util.logging.Logger;

/**
 * Stand-in for the host framework's logger, writing through java.util.logging.
 */
public class EBGLogger {
    private static final EBGLogger INSTANCE = new EBGLogger(Logger.getLogger("kd.ebg"));

    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> type) {
        return new EBGLogger(Logger.getLogger(type.getName()));
    }

    public void info(String message) {
        logger.info(message);
    }
}
