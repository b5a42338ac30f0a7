/*
 * Thin wrappers that map info, warn, error and debug onto java.util.logging levels; debug goes out
 * at INFO only when its flag is on, so no separate logger level is needed.
 */
package com.elretra.gatepass.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SafeLog {
    private SafeLog() {
    }

    public static void info(Logger logger, String message) {
        logger.info(message);
    }

    public static void warn(Logger logger, String message) {
        logger.warning(message);
    }

    public static void error(Logger logger, String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    /**
     * Logged at INFO with a [debug] prefix, and only when debug is enabled.
     */
    public static void debug(Logger logger, boolean enabled, String message) {
        if (enabled) {
            logger.info("[debug] " + message);
        }
    }
}
