/*
 * Records on a dedicated handler thread that makes every EGL and GL call. startRecording() sets up
 * the encoder, an EGL context sharing the preview's, the copy shader and a microphone thread that
 * writes PCM to the encoder's pcmPath. Each frameAvailable() then posts one draw of a textured
 * full-viewport quad into the encoder's input surface, stamped with the camera frame's time.
 * stopRecording() joins the microphone thread, drains and releases the encoder and tears down EGL.
 * All tasks go through one looper and run in the order posted, so a stop always comes after the
 * frames queued before it.
 */
package app.camera.preview.recorder;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.camera.preview.EglCore;

import com.video.capture.OnFrameAvailableCallback;

import d.k.a.encoder.SurfaceEncoder;
import d.k.a.encoder.VideoEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Records the preview's shared texture: on its own thread, with an EGL context shared with the
 * preview's, it draws the texture into VideoEncoder's input surface for each frame, while the
 * microphone's PCM (32 kHz, mono, 16-bit) goes to the record.pcm file that the encoder's muxer
 * lays under the video when the recording stops. Paused, it feeds neither.
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";
    private static final int SAMPLE_RATE = 32000;

    /** What to record: the MP4 path (it must lie under a "files" folder), size, bit rate, the context to share. */
    public static class EncoderConfig {
        public final String path;
        public final int width;
        public final int height;
        public final int bitRate;
        public final EGLContext sharedContext;
        public final Object extra;

        public EncoderConfig(String path, int width, int height, int bitRate, EGLContext sharedContext, Object extra) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.sharedContext = sharedContext;
            this.extra = extra;
        }
    }

    private static final String VERTEX = "attribute vec4 position;\nattribute vec2 uv;\nvarying vec2 out_uv;\n"
            + "void main() { gl_Position = position; out_uv = uv; }\n";
    private static final String FRAGMENT = "precision mediump float;\nuniform sampler2D texture;\nvarying vec2 out_uv;\n"
            + "void main() { gl_FragColor = texture2D(texture, out_uv); }\n";
    /**
     * Four vertices of four floats each (x, y, u, v), from (-1,-1) with uv (0,0) to (1,1) with uv
     * (1,1); drawn as a triangle strip they cover the whole viewport with the whole texture.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private OnFrameAvailableCallback frameCallback;
    public int width;
    public int height;
    /**
     * Volatile because it is set on the caller's thread and read by the draw task on the recorder
     * thread.
     */
    public volatile int textureId;
    /**
     * Read by the caller in frameAvailable() and by the microphone loop, whose exit it controls;
     * stopRecording() or a failed start clears it.
     */
    public volatile boolean recording;
    /**
     * While this is true, no frames are posted and microphone reads are thrown away, so nothing
     * from the pause reaches either output.
     */
    public volatile boolean paused;

    /**
     * Each startRecording() makes the thread and handler anew; the fields below are set and used
     * only by tasks on that thread.
     */
    private HandlerThread thread;
    private Handler handler;
    private EglCore eglCore;
    private SurfaceEncoder surface;
    private VideoEncoder encoder;
    private int program;
    private FloatBuffer quad;
    private Thread audioThread;

    /** The activity showing the preview; the recorder needs nothing from it. */
    public VideoRecorder(Activity activity) {
    }

    public void setFrameCallback(OnFrameAvailableCallback callback) {
        frameCallback = callback;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void startRecording(final EncoderConfig config) {
        recording = true;
        paused = false;
        thread = new HandlerThread("recorder");
        thread.start();
        // The handler exists before the setup task is posted, so frame and stop tasks posted right
        // after this call queue behind the setup.
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The order matters. The encoder supplies the input surface, and the EGL
                    // surface over it must be current before the program is built. Every later
                    // draw needs the program and the quad.
                    encoder = new VideoEncoder(config.width, config.height, config.bitRate, config.path);
                    eglCore = new EglCore(config.sharedContext);
                    surface = new SurfaceEncoder(eglCore, encoder.getInputSurface(), true);
                    surface.makeCurrent();
                    program = buildProgram();
                    quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
                    startAudio(encoder.pcmPath);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "could not start recording", e);
                    // A null encoder marks the failed start, so queued frame and stop tasks return
                    // early; the callback then runs on the recorder thread.
                    encoder = null;
                    recording = false;
                    if (frameCallback != null) {
                        frameCallback.onRecordFinish(false);
                    }
                }
            }
        });
    }

    /** The preview's context was made anew: draw through a context shared with the new one. */
    public void updateSharedContext(final EGLContext sharedContext) {
        post(new Runnable() {
            @Override
            public void run() {
                // The old EGL surface and context are released first. A new context sharing the
                // preview's new one takes their place, and the program is rebuilt because the old
                // one went with the old context.
                surface.releaseEglSurface();
                eglCore.release();
                eglCore = new EglCore(sharedContext);
                surface.setEglCore(eglCore);
                surface.makeCurrent();
                program = buildProgram();
            }
        });
    }

    public void pauseRecording() {
        paused = true;
    }

    public void resumeRecording() {
        paused = false;
    }

    /** Draws the shared texture into the encoder for the frame the preview's SurfaceTexture just took. */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        // Checked on the caller's thread, so no task is queued while stopped or paused; frames
        // already queued are still drawn.
        if (!recording || paused) {
            return;
        }
        // Read now, on the caller's thread, because the SurfaceTexture's timestamp may change once
        // its next frame is latched, before the task runs.
        final long timestamp = surfaceTexture.getTimestamp();
        post(new Runnable() {
            @Override
            public void run() {
                if (encoder == null) { // the start failed and said so
                    return;
                }
                // Takes pending encoder output before the next frame goes in; stopRecording()
                // passes true instead, after the last frame.
                encoder.drainEncoder(false);
                // Uses the width and height from setVideoSize(), not the encoder config's.
                GLES20.glViewport(0, 0, width, height);
                GLES20.glUseProgram(program);
                // The sampler uniform is never set, so it keeps its default of unit 0; that is why
                // the texture is bound on GL_TEXTURE0.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                int position = GLES20.glGetAttribLocation(program, "position");
                int uv = GLES20.glGetAttribLocation(program, "uv");
                // Each vertex is 16 bytes. Positions start at float 0 and texture coordinates at
                // float 2, so both attributes read the same buffer with that stride.
                quad.position(0);
                GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
                GLES20.glEnableVertexAttribArray(position);
                quad.position(2);
                GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
                GLES20.glEnableVertexAttribArray(uv);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                // Set before the swap so the time belongs to the frame this swap hands to the
                // encoder.
                surface.setPresentationTime(timestamp);
                surface.swapBuffers();
            }
        });
    }

    /** Ends the recording: the encoder drains, the PCM file closes and the muxer writes the MP4. */
    public void stopRecording() {
        // Cleared at once, so the caller posts no more frames and the microphone loop ends after
        // its current read.
        recording = false;
        post(new Runnable() {
            @Override
            public void run() {
                // After a failed start there is nothing to release, but the thread is still ended.
                if (encoder == null) { // the start failed and said so
                    thread.quitSafely();
                    return;
                }
                try {
                    // Joining the microphone thread first means the PCM file is closed and
                    // complete before the final drain and release.
                    stopAudio();
                    encoder.drainEncoder(true);
                    encoder.release(frameCallback);
                } finally {
                    surface.release();
                    eglCore.release();
                    thread.quitSafely();
                }
            }
        });
    }

    private void post(Runnable work) {
        // Before the first startRecording() there is no handler, and the work is dropped.
        if (handler != null) {
            handler.post(work);
        }
    }

    private void startAudio(final String pcmPath) throws IOException {
        // The buffer is at least 2048 bytes, or the platform minimum if that is larger; for
        // example, a minimum of 1280 gives 2048.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        final AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Opened here, on the recorder thread, so a failure to open reaches startRecording()'s
        // catch; the microphone thread then owns the stream and closes it.
        final OutputStream pcm = new FileOutputStream(pcmPath);
        microphone.startRecording();
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (OutputStream out = pcm) {
                    // Reading goes on while paused so the microphone's buffer keeps emptying; only
                    // the writes stop.
                    while (recording) {
                        int read = microphone.read(buffer, 0, buffer.length);
                        if (read > 0 && !paused) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "microphone", e);
                } finally {
                    // The microphone is stopped and released on this thread once the loop ends,
                    // whether it ended normally or on a write error.
                    microphone.stop();
                    microphone.release();
                }
            }
        }, "microphone");
        audioThread.start();
    }

    private void stopAudio() {
        if (audioThread != null) {
            try {
                // Waits for the loop to see recording false and close the file; an interrupt ends
                // the wait early and is set again on the thread.
                audioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Must run with a context current; frameAvailable() looks up the attribute names "position"
     * and "uv" in this program at each draw.
     */
    private static int buildProgram() {
        int vertex = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertex, VERTEX);
        GLES20.glCompileShader(vertex);
        int fragment = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragment, FRAGMENT);
        GLES20.glCompileShader(fragment);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        return program;
    }
}
