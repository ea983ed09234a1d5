/*
 * Exercises the social web screens opened from the game: SocialActivity, SharingModalActivity and
 * BrowserActivity, along with prefetch caching, video sharing, store opening and action sheets.
 * Each test starts from a UnityPlayerActivity and a local ApiServer, and opens screens through
 * AppOpenRequests. The opened helper idles the main looper, takes the next intent the game
 * started, checks its target class and builds that activity from it. Closed screens report to the
 * shared handler, which stores the result code and extras in result, and tests poll that array
 * with Wait.until.
 */
package com.galvera.Galvera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;

import app.model.FileCache;
import app.social.ui.ActivityLauncher;
import app.social.ui.AppOpenRequests;
import app.social.ui.SocialLayout;
import app.upload.ActivityResultHandler;
import app.upload.ActivityTracker;
import app.upload.JsBridge;
import app.upload.PrefetchCache;
import app.webapp.WebAppConfig;

import com.elvitro.unity.UnityPlayerActivity;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.browser.BrowserActivity;
import com.galvera.server.ApiServer;

import host.Android;
import host.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    private ApiServer server;
    private UnityPlayerActivity game;
    /**
     * result[0] holds the result code and result[1] the extras Bundle; the data intent is not
     * kept.
     */
    private final Object[] result = new Object[2];
    private final ActivityResultHandler handler = new ActivityResultHandler() {
        @Override
        public void onResult(int resultCode, Intent data, Bundle extras) {
            result[0] = resultCode;
            result[1] = extras;
        }
    };

    @Before
    public void game() throws Exception {
        server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Android's part: the screen the app asked for. */
    private <T extends Activity> T opened(Class<T> type) {
        // Idling first lets queued open requests start their activity before the intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theSocialWebAppOpensBehindItsSplashAndTalksToThePage() {
        // Two requests before the first has run: each opens its own path.
        AppOpenRequests.openSocial("/store", AppOpenRequests.OpenType.NEW_ACTIVITY, handler);
        AppOpenRequests.openSocial("/feed", AppOpenRequests.OpenType.NEW_ACTIVITY, handler);
        // The screen built from the first started intent ends up on /feed, while the next started
        // intent still carries /store, so neither request replaces the other.
        SocialActivity social = opened(SocialActivity.class);
        assertEquals(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/store", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        ShadowWebView page = shadowOf(social.layout.webView);
        assertEquals(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/feed", page.getLastLoadedUrl());
        // A type with no screen of its own gives no intent.
        assertNull(ActivityLauncher.intentFor(ActivityLauncher.IntentType.VIEW));
        assertEquals(View.VISIBLE, social.layout.splashScreen.contentView.getVisibility());
        assertTrue(page.getJavascriptInterface(WebViewPanel.BRIDGE_NAME) instanceof JsBridge);
        // Finishing the page and letting 100 ms pass hides the splash.
        page.getWebViewClient().onPageFinished(social.layout.webView, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, social.layout.splashScreen.contentView.getVisibility());
        social.getWebViewPanel().sendWebEvent("store_open", new JSONObject());
        ShadowLooper.idleMainLooper();
        // sendWebEvent reaches the page as a window CustomEvent whose detail is the given JSON.
        assertEquals("window.dispatchEvent(new CustomEvent(\"store_open\", {detail: {}}));", page.getLastEvaluatedJavascript());
        // The game asks again while the screen is up: the screen opens the path itself.
        AppOpenRequests.openSocial("/profile", AppOpenRequests.OpenType.CURRENT_ACTIVITY, handler);
        ShadowLooper.idleMainLooper();
        // CURRENT_ACTIVITY starts no new screen; the open screen loads /profile in its own web
        // view.
        assertEquals(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/profile", page.getLastLoadedUrl());
        social.layout.splashScreen.retryButton.performClick();
        // Retry on the splash reloads the web view once.
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void aPageThatAnswersPingsStaysAndOneThatStopsTimesOut() {
        FileCache.prefetchReady = false; // as in a new process: a ping every 5 s
        AppOpenRequests.openSocial("/games/7/videos", AppOpenRequests.OpenType.NEW_ACTIVITY, handler);
        SocialLayout layout = opened(SocialActivity.class).layout;
        ShadowWebView page = shadowOf(layout.webView);
        page.getWebViewClient().onPageFinished(layout.webView, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        JsBridge bridge = (JsBridge) page.getJavascriptInterface(WebViewPanel.BRIDGE_NAME);
        // The third unanswered ping would time out.
        for (String answer : new String[] {null, "{}", null}) {
            Wait.until(() -> layout.pingPending);
            assertEquals(View.GONE, layout.splashScreen.contentView.getVisibility());
            assertTrue(bridge.trigger("pong", answer));
        }
        // After the loop no more pongs are sent, so the splash comes back with the
        // connection-timeout status text.
        Wait.until(() -> layout.splashScreen.contentView.getVisibility() == View.VISIBLE);
        assertEquals(layout.getString(R.string.galvera_connection_timeout), layout.splashScreen.statusText.getText().toString());
    }

    @Test
    public void theMenuOpensAndClosesAndThePageCanRefuseDrags() {
        AppOpenRequests.openSocial("/games/7/videos", AppOpenRequests.OpenType.NEW_ACTIVITY, handler);
        SocialActivity social = opened(SocialActivity.class);
        SocialLayout layout = social.layout;
        // The side menu's width, positive after layout, is the distance the bar and the page move
        // when the menu opens.
        float width = layout.sideMenu.contentView.getWidth();
        assertTrue(width > 0);
        layout.topBar.menuButton.performClick();
        // The menu button moves both the top bar and the web view right by the full menu width;
        // tapping the overlay returns the page to 0.
        assertEquals(width, layout.topBar.contentView.getTranslationX(), 0);
        assertEquals(width, layout.webView.getTranslationX(), 0);
        layout.topBar.overlayView.performClick();
        assertEquals(0, layout.webView.getTranslationX(), 0);
        // Dragging the top bar by the menu width also opens the menu; the button then closes it
        // and hides the overlay.
        Android.drag(layout.topBar.contentView, width);
        assertTrue(layout.isMenuOpen());
        layout.topBar.menuButton.performClick();
        assertEquals(View.GONE, layout.topBar.overlayView.getVisibility());
        ((JsBridge) shadowOf(layout.webView).getJavascriptInterface(WebViewPanel.BRIDGE_NAME)).setDisableMenuSwipe(true);
        Android.drag(layout.topBar.contentView, width);
        assertEquals(0, layout.webView.getTranslationX(), 0);
    }

    @Test
    public void theSharingModalOpensTheSharingPage() {
        AppOpenRequests.openSharingModal(AppOpenRequests.OpenType.NEW_ACTIVITY, handler);
        SharingModalActivity modal = opened(SharingModalActivity.class);
        assertEquals(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/sharing_modal", shadowOf(modal.layout.webView).getLastLoadedUrl());
        // The close listener is called directly with a null view; the handler then receives
        // RESULT_CANCELED.
        modal.layout.topBar.closeListener.onClick(null);
        Wait.until(() -> Integer.valueOf(Activity.RESULT_CANCELED).equals(result[0]));
    }

    @Test
    public void theBrowserClosesFromItsPageOrIsCancelled() {
        // Id 7 given here comes back as "id" in the result extras.
        AppOpenRequests.openBrowser("https://page.example/a", 7, "Done", AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, null, handler);
        BrowserActivity browser = opened(BrowserActivity.class);
        ShadowWebView page = shadowOf(browser.browserView.webView);
        assertEquals("https://page.example/a", page.getLastLoadedUrl());
        // canGoBack is forced true so the back button calls goBack, counted once below.
        page.setCanGoBack(true);
        browser.browserView.bottomBar.backButton.performClick();
        browser.browserView.bottomBar.refreshButton.performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getReloadInvocations());
        browser.browserView.bottomBar.shareButton.performClick();
        // Share starts a chooser from the browser screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());

        ((view.browser.BrowserBridge) page.getJavascriptInterface("browser")).close("{\"ok\":1}");
        Wait.until(() -> result[0] != null);
        assertEquals(50006, result[0]);
        assertEquals(7, ((Bundle) result[1]).getInt("id"));
        assertEquals("{\"ok\":1}", ((Bundle) result[1]).getString("data"));
        assertEquals("https://page.example/a", ((Bundle) result[1]).getString("end_url"));

        // Reset so the wait below sees only the second browser's result.
        result[0] = null;
        ActivityTracker.setCurrentActivity(game); // the game is in front again
        AppOpenRequests.openBrowserWithDefaultClose("https://page.example/b", AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, handler);
        // Leaving with back gives 50005 rather than the 50006 of a page close.
        opened(BrowserActivity.class).onBackPressed();
        Wait.until(() -> result[0] != null);
        assertEquals(50005, result[0]);
    }

    @Test
    public void prefetchedResourcesAreServedByTheirKey() throws Exception {
        // Served with a charset-qualified content type; the cached response's MIME type comes back
        // without the charset.
        server.serve("/bundle.js", "text/javascript; charset=utf-8", "var app = 1;".getBytes("UTF-8"));
        Robolectric.buildActivity(SocialActivity.class, new Intent().putExtra("url", "about:blank")).setup();
        // The cache key comes from the epkey parameter, here bundle.js.
        String url = WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/bundle.js?v=2&epkey=bundle.js";
        PrefetchCache.prefetch(url);
        // prefetches is keyed by that key, not by the URL; the wait ends when its entry is no
        // longer pending.
        Wait.until(() -> !PrefetchCache.prefetches.get("bundle.js").pending);
        // A different path on the same host with ep_key=bundle.js receives the prefetched bytes,
        // so lookup goes by key, and ep_key is accepted as well as epkey.
        WebResourceResponse served = PrefetchCache.interceptRequest(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/other.js?ep_key=bundle.js");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = served.getData()) {
            in.transferTo(bytes);
        }
        assertEquals("var app = 1;", bytes.toString("UTF-8"));
        assertEquals("text/javascript", served.getMimeType());
        // null comes back for another host, for a key never prefetched, and for an encoded ../
        // key.
        assertNull(PrefetchCache.interceptRequest("https://elsewhere.example/bundle.js?epkey=bundle.js"));
        assertNull(PrefetchCache.interceptRequest(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/x?epkey=missing.js"));
        assertNull(PrefetchCache.interceptRequest(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/x?epkey=..%2Fbundle.js"));
        // A key containing a slash is not extracted at all.
        assertSame(null, PrefetchCache.extractKey(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + "/x?epkey=a/b"));
    }

    @Test
    public void videosAreSharedStorePagesOpenAndActionSheetsAnswer() throws Exception {
        // Sharing a video starts a chooser from the game that wraps an intent of type video/mp4.
        app.share.VideoShare.shareVideo("content://videos/1");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        new app.social.ui.StoreOpener(new app.model.Game(new JSONObject().put("external_id", "x1").put("play_id", "com.example.game")
                .put("external_url", "https://store.example/game"))).run();
        // With a play_id, the store opener starts a market details URI for that id, then sends
        // store_open to the page with the game's external_id.
        assertEquals("market://details?id=com.example.game", shadowOf(social).getNextStartedActivity().getDataString());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(social.layout.webView).getLastEvaluatedJavascript().contains("\"store_open\", {detail: {\"external_id\":\"x1\""));
        // Without game data there is nothing to open.
        new app.social.ui.StoreOpener(null).run();
        // A null game starts no activity.
        assertNull(shadowOf(social).getNextStartedActivity());

        app.social.ui.ActionListDialog sheet = new app.social.ui.ActionListDialog(social);
        final int[] picked = {-1};
        sheet.listener = new app.social.ui.ActionListDialog.ActionListener() {
            public void onActionSelected(app.model.ActionSheetData action) { picked[0] = 99; }
            public void onItemSelected(int index) { picked[0] = index; }
        };
        // Three buttons with indexes 0 to 2; clicking the second child reports index 1 through
        // onItemSelected rather than onActionSelected and dismisses the sheet.
        sheet.addButton(0, "Save", false, false);
        sheet.addButton(1, "Delete", false, true);
        sheet.addButton(2, "Cancel", true, false);
        sheet.show();
        sheet.buttonContainer.getChildAt(1).performClick();
        assertEquals(1, picked[0]);
        assertTrue(!sheet.isShowing());
    }
}
