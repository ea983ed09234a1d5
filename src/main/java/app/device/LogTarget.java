/*
 * Pairs a log tag with the letter naming the android.util.Log method that GalveraLog.log invokes.
 */
package app.device;

public final class LogTarget {

    public String methodName = null;
    public String tag = null;

    public LogTarget(final GalveraLog.LogLevel level, final String tag, final String method) {
        this.tag = tag;
        this.methodName = method;
    }

}
