package view.browser;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.galvera.Galvera.R;

import app.social.ui.PanelView;

/**
 * The BrowserControls buttons row.
 */
public final class BrowserControls extends PanelView implements View.OnClickListener {

    /** The action buttons. **/
    public interface ButtonAction {

        /** The back button. **/
        int ACTION_BACK = 1;
        /** The forward button. **/
        int ACTION_FORWARD = 2;
        /** The refresh button. **/
        int ACTION_REFRESH = 3;
        /** The share button. **/
        int ACTION_SHARE = 4;

        /** The buttons. **/
        int[] actions = {
                ACTION_BACK,
                ACTION_FORWARD,
                ACTION_REFRESH,
                ACTION_SHARE
        };

        /**
         * Returns a copy of all button actions.
         *
         * @return the button actions
         */
        static int[] values() {
            // Returns a clone so callers cannot change the shared array held by the interface.
            return actions.clone();
        }
    }

    /** The back button. **/
    public ImageButton backButton = null;
    /** The forward button. **/
    public ImageButton forwardButton = null;
    /** The refresh button. **/
    public ImageButton refreshButton = null;
    /** The share button. **/
    public ImageButton shareButton = null;

    /** A listener to the button actions. **/
    public ButtonListener listener = null;
    /**
     * Instantiates a new BrowserControls.
     *
     * @param context the application context
     */
    public BrowserControls(Context context) {
        super(context);
    }

    /**
     * Set containing layout view.
     *
     * @param view the view
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Buttons are bound only when a view is given; with null, the button fields keep their
        // previous values.
        if (view != null) {
            // The casts require these ids to exist in the given layout as ImageButtons.
            backButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonBack);
            forwardButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonForward);
            refreshButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonRefresh);
            shareButton = (ImageButton) view.findViewById(R.id.galveraBrowserButtonShare);
            // All four buttons route to onClick, which tells them apart by identity.
            backButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
            refreshButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }
    }

    /**
     * Updates the back button alpha.
     *
     * @param alpha the alpha for the button layer
     */
    public void setBackAlpha(final float alpha) {
        // Posted so alpha can be set from any thread; it applies on a later UI-thread pass.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                backButton.setAlpha(alpha);
            }
        });
    }

    /**
     * Updates the forward button alpha.
     *
     * @param alpha the alpha for the button layer
     */
    public void setForwardAlpha(final float alpha) {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                forwardButton.setAlpha(alpha);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference to the bound fields, so clicks from any other view are
        // ignored. With no listener set, a click does nothing.
        if (v == backButton) {
            if (listener != null) {
                listener.onAction(ButtonAction.ACTION_BACK);
            }
        } else if (v == forwardButton) {
            if (listener != null) {
                listener.onAction(ButtonAction.ACTION_FORWARD);
            }
        } else if (v == refreshButton) {
            if (listener != null) {
                listener.onAction(ButtonAction.ACTION_REFRESH);
            }
        } else if (v == shareButton) {
            if (listener != null) {
                listener.onAction(ButtonAction.ACTION_SHARE);
            }
        }
    }

    /** A class interface for browser button click action listener. **/
    public interface ButtonListener {

        /**
         * Called when one of the controls buttons is pressed.
         *
         * @param action the control action button
         */
        void onAction(int action);
    }
}
