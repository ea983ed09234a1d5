/*
 * Bundles a MediaCodec with a Runnable worker and the thread running it; the worker is an inner
 * class, so it needs an enclosing CodecMonitor.
 */
package app.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CodecMonitor {
    public MediaCodec codec;
    public Worker worker;
    public Thread thread;

    public enum State {
        RUN, STOP
    }

    public enum Constants {
        ;

        public static final int VALUE = 3;
    }

    public final class Worker implements Runnable {
        public int counter = 0;
        /**
         * Volatile, so a switch to RUN or STOP made on one thread is seen by the worker's thread.
         */
        public volatile State state = State.RUN;

        @Override
        public void run() {
        }
    }
}
