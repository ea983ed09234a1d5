/*
 * Wraps one MediaPlayer in a view, with a SurfaceView for its picture, and runs a small state
 * machine. setVideoPath goes to LOADING and onPrepared to READY; play and pause move between
 * PLAYING and PAUSED; the player's callbacks give COMPLETED or ERROR; release returns to IDLE.
 * Each change through setState marks the controls shown and notifies every listener. A main-thread
 * Handler drives the 250 ms progress ticks and the 3 s auto-hide. Listeners are notified over a
 * copy of the list, so they may add or remove listeners during a callback.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import app.upload.PlayerAnalytics;
import view.player.PlayerListener;
import view.player.VideoPlayerControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A video view over the framework's media player. It tells its PlayerListeners of its size,
 * progress (every 250 ms while playing), state and showing or hiding the controls (a tap, or 3 s
 * into playing), and reports its events to PlayerAnalytics.
 */
public class GalveraGenericVideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {

    public enum PlayerState {
        IDLE, LOADING, READY, PLAYING, PAUSED, COMPLETED, ERROR
    }

    public PlayerState state = PlayerState.IDLE;
    public final List<PlayerListener> listeners = new ArrayList<>();
    public boolean controlsShown;

    protected final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides only if the video is still playing and the controls are still up when the 3 s run out;
     * a pause or a tap in between leaves it nothing to do.
     */
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.PLAYING && controlsShown) {
                hideControls();
            }
        }
    };
    /**
     * Reposts itself every 250 ms while PLAYING, and stops by itself at the first tick after the
     * state leaves PLAYING.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.PLAYING) {
                for (PlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onProgress(GalveraGenericVideoPlayerView.this, getCurrentPosition());
                }
                handler.postDelayed(this, 250);
            }
        }
    };

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /** The controls are attached to the player they watch. */
    public void addListener(PlayerListener listener) {
        listeners.add(listener);
        if (listener instanceof VideoPlayerControls) {
            ((VideoPlayerControls) listener).videoPlayer = this;
            ((VideoPlayerControls) listener).onPlayerAttached(this);
        }
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /** A file path or URL; null leaves the player in ERROR. */
    public void setVideoPath(String path) {
        // reset returns the MediaPlayer to idle, so a new source can be set from any state,
        // including after an error.
        player.reset();
        if (path == null) {
            setState(PlayerState.ERROR);
            return;
        }
        try {
            player.setDataSource(path);
            setState(PlayerState.LOADING);
            // prepareAsync returns at once; onPrepared moves the state to READY later.
            player.prepareAsync();
        } catch (Exception e) {
            // A source the MediaPlayer cannot open throws from setDataSource, and the state ends
            // in ERROR instead of LOADING.
            setState(PlayerState.ERROR);
        }
    }

    public void play() {
        // Starting from COMPLETED plays the video again from the beginning; in IDLE, LOADING or
        // ERROR, play does nothing.
        if (state == PlayerState.READY || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            player.start();
            setState(PlayerState.PLAYING);
            handler.post(progress);
            // The old countdown is removed first, so only the latest play times the 3 s auto-hide.
            handler.removeCallbacks(autoHide);
            handler.postDelayed(autoHide, 3000);
            PlayerAnalytics.trackEvent(this, "play");
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            player.pause();
            setState(PlayerState.PAUSED);
            PlayerAnalytics.trackEvent(this, "pause");
        }
    }

    public void seekTo(int millis) {
        if (state != PlayerState.IDLE && state != PlayerState.LOADING && state != PlayerState.ERROR) {
            player.seekTo(millis);
            PlayerAnalytics.trackEvent(this, "seek");
        }
    }

    public int getDuration() {
        // Gives 0 before preparation, because the MediaPlayer must not be asked for duration or
        // position in IDLE, LOADING or ERROR.
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    private boolean isPrepared() {
        return state != PlayerState.IDLE && state != PlayerState.LOADING && state != PlayerState.ERROR;
    }

    public void showControls() {
        controlsShown = true;
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onShowControls();
        }
    }

    public void hideControls() {
        controlsShown = false;
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onHideControls();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts when the finger lifts. Returning true for every event also claims ACTION_DOWN,
        // without which the view would never receive the ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (controlsShown) {
                hideControls();
            } else {
                showControls();
            }
        }
        return true;
    }

    public void release() {
        handler.removeCallbacks(progress);
        handler.removeCallbacks(autoHide);
        // Listeners get onDetach before the list is cleared. The state is set to IDLE directly, so
        // no onStateChanged follows, and the MediaPlayer cannot be used after this.
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onDetach();
        }
        listeners.clear();
        player.release();
        state = PlayerState.IDLE;
    }

    protected void setState(PlayerState newState) {
        state = newState;
        controlsShown = true;
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(this, newState);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.READY);
        // Listeners see READY first and then onPlayerUpdate, once duration and position can be
        // read.
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerUpdate(this);
        }
        PlayerAnalytics.trackEvent(this, "ready");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(PlayerState.COMPLETED);
        PlayerAnalytics.trackEvent(this, "complete");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(PlayerState.ERROR);
        PlayerAnalytics.trackEvent(this, "error");
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onSizeChanged(this, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drops the surface so the player does not draw into one that is gone; surfaceCreated
        // attaches the next one.
        player.setDisplay(null);
    }
}
