/*
 * startRecording builds the pipeline in order: the MediaProjection, then the MediaRecorder, then a
 * virtual display drawing into the recorder's surface. It sets recording and reports
 * onRecordingStarted only after the recorder has started. A failure on the way tears down what was
 * built and reports onRecordingFailed. stopRecording stops the recorder, releases the same three
 * objects and reports either the file or a failure. Each start writes a new timestamped file.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.priterex.replaykit.interfaces.IRecordingListener;

import java.io.File;

/**
 * Records the screen to an MP4: the screen-capture grant gives a MediaProjection, whose virtual
 * display draws into a MediaRecorder (H.264, 30 fps, and the microphone as AAC when asked).
 * Quality 1 to 5 scales the screen size by quality / 5; the bit rate is 4 bits a pixel a second
 * times the factor. It tells its listener when recording starts, stops and the file is there.
 */
public class ScreenRecorderController {
    private final Context context;
    private final IRecordingListener listener;
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private String path;
    private boolean recording;
    public boolean appAudioPriority;

    public ScreenRecorderController(Context context, IRecordingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording(boolean isMicEnabled, int quality, float bitRateFactor, Intent projectionData, boolean appAudioPriority) {
        this.appAudioPriority = appAudioPriority;
        MediaProjectionManager projections = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = projections.getMediaProjection(Activity.RESULT_OK, projectionData);
        // A null projection means the grant Intent was not usable, so nothing is built and no file
        // name is chosen.
        if (projection == null) {
            listener.onRecordingFailed("SCREEN_CAPTURE_UNAVAILABLE");
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Quality is clamped to 1..5 and scaled, then rounded down to an even number. Example: a
        // 1080 x 2340 screen at quality 3 gives 1080*3/5 = 648 and 2340*3/5 = 1404, both already
        // even; quality 9 is taken as 5.
        int width = metrics.widthPixels * Math.max(1, Math.min(5, quality)) / 5 / 2 * 2;
        int height = metrics.heightPixels * Math.max(1, Math.min(5, quality)) / 5 / 2 * 2;
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when shared storage is unavailable, and the file then
        // goes to app-internal storage.
        path = new File(folder != null ? folder : context.getFilesDir(), "replay-" + System.currentTimeMillis() + ".mp4").getPath();
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources set before the output format, its encoders after it,
            // and prepare before getSurface, so these calls cannot be reordered.
            if (isMicEnabled) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Example: 648 x 1404 at factor 1.0 gives 648*1404*4 = 3,639,168 bits a second.
            recorder.setVideoEncodingBitRate((int) (width * height * 4 * bitRateFactor));
            recorder.setVideoFrameRate(30);
            if (isMicEnabled) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.prepare();
            // The display is created only after prepare, because the recorder's input surface
            // exists from then on.
            display = projection.createVirtualDisplay("replay", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            // Tears down whatever was built of the recorder, display and projection; recording
            // stays false.
            release();
            listener.onRecordingFailed("RECORDER_UNAVAILABLE: " + e.getMessage());
            return;
        }
        recording = true;
        listener.onRecordingStarted();
    }

    /**
     * The screen comes from the projection, so frames the game hands in are not needed here; they
     * are dropped.
     */
    public void recordCallback(byte[] frame) {
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared first, so a second stop returns at once.
        recording = false;
        boolean written = true;
        try {
            // stop throws when no valid frames were recorded, for example right after start, and
            // the file is then reported as failed.
            recorder.stop();
        } catch (RuntimeException e) {
            written = false;
        }
        release();
        listener.onRecordingStopped();
        if (written) {
            listener.onRecordingAvailable(path);
        } else {
            listener.onRecordingFailed("RECORDING_EMPTY");
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
