/*
 * Stand-in for the Qiniu short-video SDK's editor (outside SDK, not available here). Mixing
 * audio into a video needs the SDK's renderer and encoders, which are not rebuilt: the mix
 * settings are only kept, and save() writes the source video to the destination as it is,
 * reporting progress and success on the main thread.
 */
package com.qiniu.pili.droid.shortvideo;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the SDK editor, which previews in the GLSurfaceView passed to the constructor, this stub
 * ignores that view. save() copies the source file on a background thread. It reports progress as
 * bytes copied over the stream's available() estimate (at least 1, capped at 1), then success with
 * the destination path or failure code -1.
 */
public class PLShortVideoEditor {
    public static final int ERROR_SAVE_FAILED = -1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PLVideoEditSetting setting;
    private PLVideoSaveListener listener;
    private String audioMixFile;
    private float videoVolume = 1f;
    private float mixVolume = 1f;
    private long mixStartMs;
    private long mixEndMs;

    public PLShortVideoEditor(GLSurfaceView preview) {
    }

    public void setVideoEditSetting(PLVideoEditSetting setting) {
        this.setting = setting;
    }

    public void setVideoSaveListener(PLVideoSaveListener listener) {
        this.listener = listener;
    }

    public void setAudioMixFile(String path) {
        audioMixFile = path;
    }

    public void setAudioMixVolume(float videoVolume, float mixVolume) {
        this.videoVolume = videoVolume;
        this.mixVolume = mixVolume;
    }

    public void setAudioMixFileRange(long startMs, long endMs) {
        mixStartMs = startMs;
        mixEndMs = endMs;
    }

    public void save() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new FileInputStream(setting.sourceFilepath);
                     OutputStream out = new FileOutputStream(setting.destFilepath)) {
                    long total = Math.max(1, in.available());
                    long done = 0;
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final float percentage = Math.min(1f, (float) done / total);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgressUpdate(percentage);
                            }
                        });
                    }
                } catch (IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveVideoFailed(ERROR_SAVE_FAILED);
                        }
                    });
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSaveVideoSuccess(setting.destFilepath);
                    }
                });
            }
        }, "edit").start();
    }
}
