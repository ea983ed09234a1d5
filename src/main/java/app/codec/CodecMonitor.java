package app.codec;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CodecMonitor {
    public CounterRunnable runnable;
    public Thread thread;

    /**
     * An enum with no constants cannot be instantiated, so it serves only to hold the static
     * VALUE.
     */
    public enum Constants {
        ;

        public static final int VALUE = 3;
    }

    public final class CounterRunnable implements Runnable {
        public int counter = 0;

        @Override
        public void run() {
        }
    }
}
