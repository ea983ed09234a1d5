package view.player;

import android.animation.Animator;

/**
 * A state transition listener for player controls.
 */
public final class FadeInListener implements Animator.AnimatorListener {

    /**
    * The player controls instance.
    */
    public final VideoPlayerControls controls;

    /**
     * Instantiates a new state transition listener for player controls.
     *
     * @param controls the controls instance
     */
    public FadeInListener(VideoPlayerControls controls) {
        this.controls = controls;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // show() runs only at the start, and only if the player's current state is still enabled.
        // A fade-in during a disabled state therefore changes alpha without showing the controls.
        if (controls.enabledStates.indexOf(controls.videoPlayer.state) >= 0) {
            controls.show();
        }
    }
}
