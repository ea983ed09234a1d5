package view.player;

import android.content.Context;

/**
 * ControlsPlayerBase is a ContextWrapper for implementing video player control views with animated fade-in-fade-out.
 */
public abstract class ControlsPlayerBase extends VideoPlayerControls {


    /**
     * Instantiates new video player controls.
     *
     * @param context the context
     */
    public ControlsPlayerBase(final Context context) {
        super(context);
    }

    @Override
    public final void onShowControls() {
        // Show and hide requests become 200 ms fades. These methods are final, so subclasses keep
        // the animated behaviour.
        fadeIn();
    }

    @Override
    public final void onHideControls() {
        fadeOut();
    }

}
