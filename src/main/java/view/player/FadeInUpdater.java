package view.player;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * A state transition updater for player controls.
 */
public final class FadeInUpdater implements ValueAnimator.AnimatorUpdateListener {

    /** The overlay view. **/
    public final View view;

    /**
     * Instantiates a new state transition updater for player controls.
     *
     * @param controls the controls instance
     * @param view the content view
     */
    public FadeInUpdater(VideoPlayerControls controls, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofFloat, so the animated value is a Float. Each frame copies
        // it straight to the overlay alpha.
        final float alphaValue = (Float) animation.getAnimatedValue();
        view.setAlpha(alphaValue);
    }
}
