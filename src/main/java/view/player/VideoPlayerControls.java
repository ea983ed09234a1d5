package view.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import java.util.ArrayList;
import java.util.Arrays;

import app.social.ui.InflatingContextWrapper;

/**
 * VideoPlayerControls is a ContextWrapper for implementing video player control views.
 */
public abstract class VideoPlayerControls extends InflatingContextWrapper implements PlayerListener {

    /** The listeners of events. **/
    public ArrayList<PlayerHook> listeners = new ArrayList<PlayerHook>();

    /** The list of player states to show controls for. **/
    public ArrayList<PlayerState> enabledStates = new ArrayList<PlayerState>(Arrays.asList(PlayerState.values()));

    /**
     * The animator for all state transitions.
     */
    public ValueAnimator animator;

    /**
     * The video player.
     */
    public GalveraGenericVideoPlayerView videoPlayer;

    /**
     * Instantiates new video player controls.
     *
     * @param context the context
     */
    public VideoPlayerControls(final Context context) {
        super(context);
    }

    /**
     * Enables specified player state.
     *
     * @param state the player state
     */
    public final void enableState(PlayerState state) {
        // Skips states already present, so the list stays free of duplicates as long as only these
        // methods change it.
        if (enabledStates.indexOf(state) == -1) {
            enabledStates.add(state);
        }
    }

    /**
     * Disables specified player state.
     *
     * @param state the player state
     */
    public final void disableState(PlayerState state) {
        enabledStates.remove(state);
    }

    /**
     * Hook for an attached video player; does nothing here.
     *
     * @param video the video player
     */
    public void onPlayerAttached(GalveraGenericVideoPlayerView video) {
    }

    @Override
    public void onSizeChanged(GalveraGenericVideoPlayerView player, int width, int height) {
    }

    @Override
    public void onProgress(GalveraGenericVideoPlayerView player, int progress) {
    }

    @Override
    public void onPlayerUpdate(GalveraGenericVideoPlayerView player) {
    }

    @Override
    public void onStateChanged(final GalveraGenericVideoPlayerView player, final PlayerState state) {
        // The change is posted to the UI thread and checked again there. If the player has moved
        // to another state first, the stale show or hide is dropped and the later event decides.
        if (enabledStates.indexOf(state) == -1) {
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    if (player.state != state) {
                        return;
                    }
                    hide();
                }
            });
        } else {
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    if (player.state != state) {
                        return;
                    }
                    show();
                }
            });
        }
    }

    @Override
    public void onDetach() {
    }

    /**
     * Adding the same hook twice stores it twice; removeListener drops only one occurrence.
     */
    public void addListener(PlayerHook listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerHook listener) {
        listeners.remove(listener);
    }

    @Override
    public void onHideControls() {
    }

    @Override
    public void onShowControls() {
    }

    /**
     * Return the title for this controls overlay.
     *
     * @return the player title string
     */
    public abstract String getTitle();

    /**
     * Fades in the overlay controls.
     *
     * @return the animator or null
     */
    public final ValueAnimator fadeIn() {
        View overlay = getContentView();
        // Without a content view there is nothing to fade, and null tells the caller that no
        // animation started.
        if (overlay == null) {
            return null;
        }
        // Only one fade may drive the overlay alpha. Cancelling a running fade-out still fires its
        // onAnimationEnd, which calls hide(); the new fade-in's start then calls show().
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Starts from the current alpha, so a reversed fade continues smoothly, for example from
        // 0.4 up to 1 instead of jumping to 0.
        animator = ValueAnimator.ofFloat(overlay.getAlpha(), 1f);
        // Every fade takes 200 ms, including a partial one such as 0.4 to 1.
        animator.setDuration(200);
        animator.addUpdateListener(new FadeInUpdater(this, overlay));
        animator.addListener(new FadeInListener(this));
        animator.start();
        return animator;
    }

    /**
     * Fades out the overlay controls.
     *
     * @return the animator or null
     */
    public final ValueAnimator fadeOut() {
        View overlay = getContentView();
        if (overlay == null) {
            return null;
        }
        // A running fade is cancelled first, so two animators never fight over the overlay alpha.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(overlay.getAlpha(), 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new FadeOutUpdater(this, overlay));
        animator.addListener(new FadeOutListener(this));
        animator.start();
        return animator;
    }
}
