package view.auth;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraWebView;

import app.social.ui.PanelView;
import app.social.ui.SocialTopBar;

/**
 * The authentication dialog view.
 *
 */
public final class AuthView extends PanelView {

    /** The custom top bar. **/
    public SocialTopBar topBar = null;

    /** The WebView with auth page contents. **/
    public GalveraWebView webView = null;

    /** The loading indicator. **/
    public ProgressBar progressBar = null;

    /**
     * Instantiates a new authentication dialog view.
     *
     * @param context the context
     */
    public AuthView(final Context context) {
        super(context);
        // The layout must be inflated and set first, because every lookup below searches
        // contentView.
        setContentView(inflateLayout(R.layout.galvera_auth_layout));
        topBar = new SocialTopBar(context);
        topBar.setContentView(contentView.findViewById(R.id.galveraAuthTopBar));
        webView = (GalveraWebView) contentView.findViewById(R.id.galveraAuthWebView);
        progressBar = (ProgressBar) contentView.findViewById(R.id.galveraAuthProgressBar);
    }

    /**
     * Shows the progress bar.
     */
    public void showProgress() {
        // Posting runs the change on the UI thread, so this can be called from any thread; the
        // visibility changes later, not before this returns.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the progress bar.
     */
    public void hideProgress() {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
