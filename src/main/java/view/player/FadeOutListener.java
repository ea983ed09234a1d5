package view.player;

import android.animation.Animator;

/**
 * A state transition listener for player controls.
 */
public final class FadeOutListener implements Animator.AnimatorListener {

    /**
    * The player controls instance.
    */
    public final VideoPlayerControls controls;

    /**
     * Instantiates a new state transition listener for player controls.
     *
     * @param controls the controls instance
     */
    public FadeOutListener(VideoPlayerControls controls) {
        this.controls = controls;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator also reports onAnimationEnd after a cancel, so a fade-out interrupted by fadeIn
        // still calls hide().
        controls.hide();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
