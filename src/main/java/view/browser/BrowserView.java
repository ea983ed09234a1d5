package view.browser;

import android.content.Context;
import android.widget.ProgressBar;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraWebView;

import app.social.ui.PanelView;
import app.social.ui.SocialTopBar;

/**
 * The BrowserDialog view.
 *
 */
public final class BrowserView extends PanelView {

    /** The custom top bar. **/
    public SocialTopBar topBar = null;

    /** The bottom bar. **/
    public BrowserControls bottomBar = null;

    /** The WebView with browser page contents. **/
    public GalveraWebView webView = null;

    /** A loading indicator. **/
    public ProgressBar progressBar = null;

    /**
     * Instantiates a new browser view.
     *
     * @param context the context
     */
    public BrowserView(final Context context) {
        super(context);
        // Inflate and set the layout first, because every findViewById below searches contentView.
        setContentView(inflateLayout(R.layout.galvera_browser_layout));
        topBar = new SocialTopBar(context);
        topBar.setContentView(contentView.findViewById(R.id.galveraBrowserTopBar));

        // The bottom bar wraps a row that is already inflated in this layout. Its own
        // setContentView then binds the four buttons.
        bottomBar = new BrowserControls(context);
        bottomBar.setContentView(contentView.findViewById(R.id.galveraBrowserBottomBar));

        webView = (GalveraWebView) contentView.findViewById(R.id.galveraBrowserWebView);
        progressBar = (ProgressBar) contentView.findViewById(R.id.galveraBrowserProgressBar);
    }
}
