/*
 * Bundles the target, message text and caller stack frame for one call to GalveraLog.log.
 */
package app.device;

/**
 * Log entry for logging purposes
 * 
 */
public final class LogEntry {

    public LogTarget logger = null;
    public String message = null;
    public StackTraceElement caller = null;

    public LogEntry(final LogTarget logger, final String message, final StackTraceElement caller) {
        this.logger = logger;
        this.message = message;
        this.caller = caller;
    }

}
