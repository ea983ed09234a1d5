/*
 * Builds the social screen from one inflated layout and hands its parts to their panel wrappers,
 * then starts in normal mode behind the loading splash. The page-load callbacks update the splash
 * on the main thread after 100 ms and restart a repeating ping timer. Each tick sends a ping event
 * and advances two flags; when both are already set, the tick treats the page as unresponsive and
 * brings the splash back in its timeout state. Menu clicks, overlay clicks and drags all end in
 * slideTo, which shifts the top bar and web view sideways.
 */
package app.social.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraWebView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.device.GalveraLog;
import app.model.FileCache;
import app.model.WebviewTheme;

/**
 * Root social panel holding the top bar, side menu, splash screen, web view and its cover. A ping
 * timer shows the splash again when pings go unanswered. The top bar's menu button and drags slide
 * the top bar and web view aside to uncover the side menu beneath them.
 */
public final class SocialLayout extends PanelView implements SocialTopBar.Listener {
    /**
     * Starts true; the first ping timeout turns it off, and nothing in this class sets it back, so
     * later timers keep the 5000 ms period.
     */
    public boolean autoRefresh;
    public SocialDialog dialog;
    public SideMenu sideMenu;
    public SplashScreen splashScreen;
    /**
     * Last value given to applyState; it is 0 only until the constructor applies SPLASH.
     */
    public int state;
    public Timer pingTimer;
    /**
     * Set by every tick that reaches the send branch; cleared by stopPing and resetSplash.
     */
    public boolean pingPending;
    /**
     * Set when a tick finds pingPending still set; with pingPending it makes the next tick a
     * timeout.
     */
    public boolean pingSent;
    public int mode;
    public SocialTopBar topBar;
    public GalveraWebView webView;
    public View webViewCover;
    /** Set by the page (JsBridge.setDisableMenuSwipe): drags leave the side menu as it is. */
    public boolean disableMenuSwipe;

    public static final class LayoutMode
    {
        public static final int NORMAL     = 1;
        public static final int FULLSCREEN = 2;

        protected LayoutMode()
        {}
    }

    /**
     * Values for applyState; any other value is stored but changes no view.
     */
    public static final class OverlayState
    {
        public static final int HIDDEN   = 1;
        public static final int COVERED  = 2;
        public static final int SPLASH   = 3;

        protected OverlayState()
        {}
    }


    public SocialLayout(Context context) {
        super(context);
        webView = null;
        webViewCover = null;
        sideMenu = null;
        dialog = null;
        splashScreen = null;
        topBar = null;
        state = 0;
        mode = LayoutMode.NORMAL;
        pingPending = false;
        pingSent = false;
        autoRefresh = true;
        setContentView(inflateLayout(R.layout.galvera_social_layout));
        topBar = new SocialTopBar(context);
        topBar.setContentView(contentView.findViewById(R.id.galveraSocialLayoutTopBar));
        // Routes the top bar's menu, overlay and drag callbacks to the handlers at the end of this
        // class.
        topBar.listener = this;
        sideMenu = new SideMenu(context);
        sideMenu.setContentView(contentView.findViewById(R.id.galveraSocialLayoutSideMenu));
        splashScreen = new SplashScreen(context);
        splashScreen.setContentView(contentView.findViewById(R.id.galveraSocialLayoutSplashScreen));
        webView = (GalveraWebView)contentView.findViewById(R.id.galveraSocialLayoutWebView);
        webViewCover = contentView.findViewById(R.id.galveraSocialLayoutWebViewCover);
        // Color.parseColor throws IllegalArgumentException for an unreadable theme value, which
        // would abort construction.
        Drawable cover = new ColorDrawable(Color.parseColor(WebviewTheme.getColor("splashscreen-bgcolor")));
        ViewUtils.setBackgroundCompat(this.splashScreen.contentView, cover);
        // Both calls read the top bar, web view, cover and splash wrappers, so they run only after
        // all of them are built.
        this.applyMode(this.mode);
        this.applyState(OverlayState.SPLASH);
    }

    /**
     * The mode is stored even when contentView is null, but layout parameters change only when it
     * exists; an unknown mode is stored with no layout change. In both known modes the web view
     * and its cover share one parameter object, so they keep the same bounds.
     */
    public final void applyMode(int mode) {

        this.mode = mode;
        if (this.contentView != null) {
            switch (mode) {
                case LayoutMode.NORMAL: {
                    // NORMAL clears the top bar's close-confirmation flag; FULLSCREEN sets it.
                    this.topBar.closeConfirmPending = false;
                    RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    // Place the web view below the top bar
                    layoutParams.addRule(3, this.topBar.contentView.getId());
                    this.webView.setLayoutParams(layoutParams);
                    this.webViewCover.setLayoutParams(layoutParams);
                    break;
                }
                case LayoutMode.FULLSCREEN: {
                    this.topBar.closeConfirmPending = true;
                    // Without the BELOW rule the web view and cover fill the whole layout,
                    // including the area the top bar occupies.
                    RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    this.webView.setLayoutParams(layoutParams);
                    this.webViewCover.setLayoutParams(layoutParams);
                    break;
                }
            }
        }
    }
    /**
     * HIDDEN and COVERED differ only in the cover's visibility and both go on to hide the splash;
     * SPLASH returns early so the splash stays up; an unknown state is recorded and changes
     * nothing.
     */
    public final void applyState(int state) {
        this.state = state;
        switch (state) {
            case OverlayState.HIDDEN: {
                this.topBar.contentView.setVisibility(View.VISIBLE);
                this.sideMenu.contentView.setVisibility(View.VISIBLE);
                this.webView.setVisibility(View.VISIBLE);
                this.webViewCover.setVisibility(View.GONE);
                break;
            }
            case OverlayState.COVERED: {
                this.topBar.contentView.setVisibility(View.VISIBLE);
                this.sideMenu.contentView.setVisibility(View.VISIBLE);
                this.webView.setVisibility(View.VISIBLE);
                this.webViewCover.setVisibility(View.VISIBLE);
                break;
            }
            case OverlayState.SPLASH: {
                this.topBar.contentView.setVisibility(View.VISIBLE);
                this.sideMenu.contentView.setVisibility(View.VISIBLE);
                this.webView.setVisibility(View.VISIBLE);
                this.webViewCover.setVisibility(View.GONE);
                // Resets the splash to LOADING, so a caller wanting another splash state must set
                // it after this call.
                this.splashScreen.showState(SplashScreen.SplashState.LOADING);
                this.splashScreen.contentView.setVisibility(View.VISIBLE);
                return;
            }
            default:
                return;
        }
        this.splashScreen.contentView.setVisibility(View.GONE);
    }

    public final boolean isCoverState() {
        return this.state == OverlayState.COVERED;
    }
    public final boolean isDialogShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }
    /**
     * Begins from a fresh timer with both flags cleared. Example: with the prefetch ready and auto
     * refresh on, the first tick comes 15000 ms after this call and then every 15000 ms; otherwise
     * every 5000 ms.
     */
    public final synchronized void startPing() {
        this.stopPing();
        int period = 5000;
        if (FileCache.isPrefetchReady() && isAutoRefresh(this)) {
            period = 15000;
        }
        this.pingTimer = new Timer();
        this.pingTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // Second tick in a row without a reset: stop waiting and show the splash screen
                if (SocialLayout.this.pingPending && SocialLayout.this.pingSent) {
                    // Only on the first timeout: auto refresh goes off and the timer is rebuilt,
                    // clearing both flags and dropping to 5000 ms. Cancelling the timer from its
                    // own task lets this run finish while the new timer takes over.
                    if (SocialLayout.isAutoRefresh(SocialLayout.this)) {
                        SocialLayout.disableAutoRefresh(SocialLayout.this);
                        SocialLayout.this.stopPing();
                        SocialLayout.this.startPing();
                    }
                    // Later timeouts keep the running timer, and resetSplash clears only
                    // pingPending while pingSent stays set, so the next timeout comes two ticks
                    // later.
                    SocialLayout.resetSplash(SocialLayout.this);
                } else {
                    // With no outside change to the flags, the first tick sets pingPending, the
                    // second also sets pingSent, and the third takes the timeout branch; at 5000
                    // ms that is 15000 ms after start.
                    if (SocialLayout.this.pingPending) {
                        SocialLayout.this.pingSent = true;
                    }
                    SocialLayout.this.pingPending = true;
                    if (SocialLayout.this.webView != null) {
                        // Without a web view no ping goes out, yet the flags still advance toward
                        // a timeout.
                        SocialLayout.this.webView.sendWebEvent("ping", new JSONObject());
                    }
                }
            }
        }, (long) period, (long) period);
    }

    /**
     * Leaves the timer alone when none exists, but clears the flags either way.
     */
    public final synchronized void stopPing() {
        this.pingPending = false;
        this.pingSent = false;
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
    }

    public final void  dismissDialog() {
        if (this.dialog != null) {
            this.dialog.cancel();
        }
    }

    public static boolean isAutoRefresh(SocialLayout layout) {
        return layout.autoRefresh;
    }

    public static void resetSplash(SocialLayout layout) {
        // Ticks run on the timer's own thread, so the view changes are posted to the UI thread;
        // pingPending is cleared at once, before the posted task runs.
        layout.contentView.post(new SplashCompleteTask(layout));
        layout.pingPending = false;
    }

    /**
     * Always returns false.
     */
    public static boolean disableAutoRefresh(SocialLayout layout) {
        layout.autoRefresh = false;
        return false;
    }

    /**
     * Apart from the log line, does nothing and starts no ping when the splash screen or the url
     * is null. The main-looper handler changes the splash on the UI thread 100 ms later, whatever
     * thread calls this.
     */
    public final void onPageLoadFailed(final String url) {
        GalveraLog.logInfo("Page load failed: " + url);
        Handler losPolloHandler = new Handler(Looper.getMainLooper());
        if (this.splashScreen != null && url != null) {
            losPolloHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashScreen.showState(SplashScreen.SplashState.FAILED);
                    splashScreen.show();
                }
            }, 100);
            this.startPing();
        }

    }

    /**
     * Same pattern as onPageLoadFailed, but the splash ends CONNECTED and hidden.
     */
    public final void onPageLoaded(final String url) {
        Handler losPolloHandler = new Handler(Looper.getMainLooper());
        if (this.splashScreen != null && url != null) {
            losPolloHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashScreen.showState(SplashScreen.SplashState.CONNECTED);
                    splashScreen.hide();
                }}, 100);
            this.startPing();
        }
    }

    public final boolean isMenuOpen() {
        // Any positive shift of the top bar counts as open, including part way through a drag.
        return topBar.contentView.getTranslationX() > 0;
    }

    /** Moves the top bar and the web view (with its cover) x pixels aside; the overlay closes an open menu. */
    private void slideTo(float x) {
        topBar.contentView.setTranslationX(x);
        webView.setTranslationX(x);
        webViewCover.setTranslationX(x);
        topBar.overlayView.setVisibility(x > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMenuClick() {
        // Toggles between 0 and the side menu's full width; for a 300 px menu the top bar and web
        // view move to x = 300.
        slideTo(isMenuOpen() ? 0 : sideMenu.contentView.getWidth());
    }

    @Override
    public void onCloseClick() {
    }

    @Override
    public void onActionClick(String actionId) {
    }

    @Override
    public void onOverlayClick() {
        slideTo(0);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragMove(float xPosition) {
        if (!disableMenuSwipe && topBar.visible) {
            // Example: with a 300 px menu a drag at 450 stays at 300; only the upper end is
            // limited, so a negative position is applied unchanged.
            slideTo(Math.min(xPosition, sideMenu.contentView.getWidth()));
        }
    }

    /** A drag past half the side menu's width opens it, a shorter one closes it. */
    @Override
    public void onDragEnd(float xPosition) {
        if (!disableMenuSwipe && topBar.visible) {
            // Example: with a 300 px menu, a release at 160 opens to 300 and a release at 150
            // closes, since exactly half does not count.
            slideTo(xPosition > sideMenu.contentView.getWidth() / 2f ? sideMenu.contentView.getWidth() : 0);
        }
    }
}
