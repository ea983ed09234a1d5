/*
 * Robolectric tests for the camera preview's recording states and for the muxer that joins raw
 * video with microphone PCM into an MP4. The renderer's activity, recorder stack, callback and
 * surface texture are set by hand. Each request call is followed by handleRecordingState, which
 * applies it. The muxer test compares, in order, the outcomes that stopMuxer reports to the frame
 * callback.
 */
package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import app.camera.preview.recorder.VideoRecorder;

import com.video.capture.OnFrameAvailableCallback;

import d.k.a.encoder.RecordMuxer;
import d.k.a.encoder.SampleInfo;

import host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class PreviewRendererTest {
    /**
     * Holds each onRecordFinish outcome in call order; the muxer test compares the whole list at
     * once.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private final OnFrameAvailableCallback callback = new OnFrameAvailableCallback() {
        public void onFrameAvailable() { }
        public void onRecordFinish(boolean success) { synchronized (finished) { finished.add(success); } }
    };

    @Test
    public void recordingStartsPausesFinishesAndStops() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewRenderer renderer = new PreviewRenderer();
        renderer.activity = game;
        renderer.recorderStack = new Stack<>();
        renderer.setFrameCallback(callback);
        renderer.surfaceTexture = new SurfaceTexture(1);
        String path = new File(game.getFilesDir(), "take1.mp4").getPath();
        // A pause before any recording has nothing to pause.
        renderer.pauseRecording();
        // A pause before any recording has been started must be applied without throwing.
        renderer.handleRecordingState();

        renderer.startRecording(path);
        renderer.handleRecordingState();
        VideoRecorder recorder = renderer.recorderStack.peek();
        // State 1 is asserted while recording, and the new recorder is 1280 wide.
        assertEquals(1, renderer.recordingState);
        assertEquals(1280, recorder.width);

        renderer.pauseRecording();
        renderer.handleRecordingState();
        assertTrue(recorder.paused);
        // Applying the state again with no new request leaves the recorder paused rather than
        // toggling it.
        renderer.handleRecordingState();
        assertTrue(recorder.paused);

        renderer.finishRecording();
        renderer.handleRecordingState();
        // Finishing pops the recorder off the stack, stops it and returns the state to 0.
        assertTrue(renderer.recorderStack.isEmpty());
        assertFalse(recorder.recording);
        assertEquals(0, renderer.recordingState);

        renderer.startRecording(path);
        renderer.handleRecordingState();
        assertEquals(1, renderer.recorderStack.size());
        // stopRecording also empties the stack and resets the state to 0.
        renderer.stopRecording();
        renderer.handleRecordingState();
        assertTrue(renderer.recorderStack.isEmpty());
        assertEquals(0, renderer.recordingState);

        // The preview stopping during a recording finishes it.
        renderer.startRecording(path);
        renderer.handleRecordingState();
        recorder = renderer.recorderStack.peek();
        // stop() ends the running recorder directly, without a further handleRecordingState call.
        renderer.stop();
        assertFalse(recorder.recording);
    }

    @Test
    public void theMuxerReplacesItsOutputAndReportsMissingInput() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        File output = new File(game.getFilesDir(), "take2.mp4");
        // An old 100-byte output; the assertion after startMuxer checks that it was removed or
        // rewritten.
        try (FileOutputStream old = new FileOutputStream(output)) {
            old.write(new byte[100]);
        }
        File raw = new File(game.getCacheDir(), "take2.264");
        try (FileOutputStream video = new FileOutputStream(raw)) {
            video.write(new byte[64]);
        }
        // An empty frame list, so there are no video samples to write.
        List<SampleInfo> frames = new ArrayList<>();
        RecordMuxer muxer = new RecordMuxer();
        muxer.startMuxer(output.getPath(), java.nio.ByteBuffer.allocate(4), java.nio.ByteBuffer.allocate(4));
        assertFalse(output.exists() && output.length() == 100);
        // record.pcm is never created, so the audio input is missing.
        muxer.muxFiles(new File(game.getCacheDir(), "record.pcm").getPath(), raw.getPath(), frames);
        muxer.stopMuxer(callback);
        // The missing input is reported once as false, and no audio encoder is left behind.
        assertEquals(List.of(false), finished);
        assertEquals(null, muxer.audioEncoder);
        // Without the microphone's PCM the raw video is kept for another try.
        assertTrue(raw.exists());
        // The next recording starts afresh; one whose file cannot be made fails.
        muxer.startMuxer(output.getPath(), java.nio.ByteBuffer.allocate(4), java.nio.ByteBuffer.allocate(4));
        // A start followed directly by a stop reports true. A path inside the nonexistent "none"
        // folder then reports false.
        muxer.stopMuxer(callback);
        muxer.startMuxer(new File(game.getFilesDir(), "none/take3.mp4").getPath(), java.nio.ByteBuffer.allocate(4), java.nio.ByteBuffer.allocate(4));
        muxer.stopMuxer(callback);
        assertEquals(List.of(false, true, false), finished);
    }
}
