/*
 * Writes log lines through android.util.Log, prefixed with the calling class, method and line
 * number. A call passes a master switch and then a per-level switch. It then finds its caller by
 * walking the current thread's stack past this class's own frames. Finally it calls the Log method
 * named by the level's LogTarget through reflection. Every failure along that path drops the
 * message quietly instead of throwing. The alias methods first pass the message through
 * checkMessage, so an empty message still produces visible text.
 */
package app.device;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class GalveraLog {

    /**
     * Enum for log levels used by the logger.
     */
    public enum LogLevel {
        INFO, DEBUG, WARNING, ERROR
    }

    /**
     * Master switch; the per-level switches below are read only while this is true.
     */
    public static boolean enabled = true;

    // per-level switches, checked when logging is enabled
    public static boolean errorEnabled = true;
    public static boolean warningEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;

    /**
     * One target per level; all four share one tag and differ only in the Log method letter each
     * names.
     */
    public static HashMap<LogLevel, LogTarget> loggers = new HashMap<LogLevel, LogTarget>();
    static {
        loggers.put(LogLevel.INFO, new LogTarget(LogLevel.INFO, "VideoHub", "i"));
        loggers.put(LogLevel.DEBUG, new LogTarget(LogLevel.DEBUG, "VideoHub", "d"));
        loggers.put(LogLevel.WARNING, new LogTarget(LogLevel.WARNING, "VideoHub", "w"));
        loggers.put(LogLevel.ERROR, new LogTarget(LogLevel.ERROR, "VideoHub", "e"));
    }

    /**
     * Log message with the calling class, method and line.
     */
    public static void log(final LogLevel level, final String message) {
        // This local shadows the static field; after the switch it holds the effective setting for
        // this level.
        boolean enabled = GalveraLog.enabled;

        if (enabled) {
            switch (level) {
                case INFO:
                    enabled = infoEnabled;
                    break;
                case DEBUG:
                    enabled = debugEnabled;
                    break;
                case WARNING:
                    enabled = warningEnabled;
                    break;
                case ERROR:
                    enabled = errorEnabled;
                    break;
            }
        }

        if (enabled) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            LogEntry logEntry = null;
            LogTarget logger = loggers.get(level);

            if (logger != null) {
                int i = 0;

                boolean enteredLogMethod = false;

                // find the first frame outside this class after entering it
                for (i = 0; i < stack.length; i++) {
                    final StackTraceElement caller = stack[i];

                    if (caller.getClassName().equals(GalveraLog.class.getName())) {
                        enteredLogMethod = true;
                    }

                    if (!caller.getClassName().equals(GalveraLog.class.getName()) && enteredLogMethod) {
                        break;
                    }
                }

                StackTraceElement callerStackInfo = null;

                // i equals stack.length when no outside frame follows, and then no entry is built
                // and nothing is logged.
                if (i < stack.length) {
                    callerStackInfo = stack[i];
                }

                if (callerStackInfo != null) {
                    logEntry = new LogEntry(logger, message, callerStackInfo);
                }
            }

            if (logEntry != null && logEntry.logger != null) {
                Method logMethod = null;
                try {
                    // Resolves a static method such as Log.w(String, String) from the target's
                    // letter; if lookup fails, logMethod stays null and the message is dropped.
                    logMethod = Log.class.getMethod(logEntry.logger.methodName, String.class, String.class);
                } catch (final Exception e) {

                }

                if (logMethod != null) {
                    try {
                        String className = "UnknownClass";
                        String method = "unknownMethod";
                        int line = -1;

                        // Tag first and text second, matching the parameter order of Log's (tag,
                        // message) methods.
                        final Object[] values = { logEntry.logger.tag, null };

                        if (logEntry.caller != null) {
                            className = logEntry.caller.getClassName();
                            method = logEntry.caller.getMethodName();
                            line = logEntry.caller.getLineNumber();
                        }

                        String extraMessage = logEntry.message;

                        if (extraMessage != null && extraMessage.length() > 0) {
                            extraMessage = " :: " + extraMessage;
                        } else {
                            extraMessage = "";
                        }

                        // Produces text such as "DeviceInfo.getActiveNetworkInfo() (line:N) ::
                        // Could not fetch active network info…"; an empty message drops the " :: "
                        // part.
                        values[1] = className + "." + method + "()" + " (line:" + line + ")" + extraMessage;
                        // The receiver is null because Log's methods are static; any exception
                        // from the call is swallowed.
                        logMethod.invoke(null, values);
                    } catch (final Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Log info
     */
    // ALIAS FUNCTIONS STARTS HERE
    public static void logInfo(final String message) {
        log(GalveraLog.LogLevel.INFO, checkMessage(message));
    }

    /**
     * Log warning
     */
    public static void logWarning(final String message) {
        log(GalveraLog.LogLevel.WARNING, checkMessage(message));
    }

    /**
     * Log error
     */
    public static void logError(final String message) {
        log(GalveraLog.LogLevel.ERROR, checkMessage(message));
    }

    // ALIAS FUNCTIONS ENDS HERE

    /**
     * Check messages, the objective of this is mainly to detect suspicious
     * empty messages and discourage use of them by printing a warning
     */
    public static String checkMessage(final String message) {
        // Null or empty text is replaced by a warning string, so alias calls always log some
        // message.
        if (message == null || message.length() == 0) {
            return "DO NOT USE EMPTY MESSAGES, use GalveraDeviceLog.entered() instead";
        }

        return message;
    }

}
