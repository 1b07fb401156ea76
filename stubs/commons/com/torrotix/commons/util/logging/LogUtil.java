// Stand-in for the maker's helper com.torrotix.commons.util.logging.LogUtil (not served by any
// registry), written from its callers.
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Logging helpers.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Log the message at TRACE level if that level is enabled for the logger.
     */
    public static void logTrace(Logger log, String message) {
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }
}
