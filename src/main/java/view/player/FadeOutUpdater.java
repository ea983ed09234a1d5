package view.player;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * A state transition updater for player controls.
 */
public final class FadeOutUpdater implements ValueAnimator.AnimatorUpdateListener {

    /** The overlay view. **/
    public final View view;

    /**
     * Instantiates a new state transition updater for player controls.
     *
     * @param controls the controls instance
     * @param view the content view
     */
    public FadeOutUpdater(VideoPlayerControls controls, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofFloat, so the value is a Float. Each frame sets the
        // overlay alpha, moving down toward 0.
        final float alphaValue = (Float) animation.getAnimatedValue();
        view.setAlpha(alphaValue);
    }
}
