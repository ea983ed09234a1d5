/*
 * Tests the auth flows against a local ApiServer with a UnityPlayerActivity running.
 * SessionManager.login opens AuthActivity, and the web view's redirect with a code ends in a saved
 * session. Closing that screen ends in an error. The page's auth bridge answers only while the web
 * view is on the auth host, and OAuthActivity finishes once its redirect URI is reached. Before
 * each test, setup sets the static ClientKeys and clears the session, so nothing carries over
 * between tests.
 */
package com.galvera.Galvera.view.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.auth.AccessSession;
import app.auth.SessionListener;
import app.auth.SessionManager;
import app.model.TopBar;
import app.upload.ActivityTracker;
import app.upload.InputBridge;
import app.webapp.ClientKeys;
import app.webapp.WebAppConfig;
import app.webapp.WebAppSettings;

import com.elvitro.unity.UnityPlayerActivity;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.server.ApiServer;

import host.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private ApiServer server;
    private UnityPlayerActivity game;

    @Before
    public void gameWithItsKeys() throws Exception {
        server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        // clientKey is the prefix of the redirect URL used below, which the auth screen's web view
        // client takes over.
        ClientKeys.clientId = "game-1";
        ClientKeys.clientSecret = "secret";
        ClientKeys.clientKey = "x-galvera://auth-done";
        // Clearing the session makes each test start logged out.
        SessionManager.replaceSession(null);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Android's part: the screen the app asked for. */
    private <T extends Activity> T opened(Class<T> type) {
        // Takes the next started intent without idling, so login must have started AuthActivity by
        // the time it returns.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void loginExchangesTheCodeFetchesTheUserAndSavesTheSession() throws Exception {
        final Object[] outcome = new Object[1];
        // Whichever arrives, session or error, is stored in outcome for the test to poll.
        SessionManager.login(new SessionListener() {
            public boolean onSession(AccessSession session) { outcome[0] = session; return true; }
            public boolean onError(Exception error) { outcome[0] = error; return true; }
        });
        AuthActivity auth = opened(AuthActivity.class);
        ShadowWebView page = shadowOf(auth.authView.webView);
        // The auth page is loaded from the auth URL with a query that carries client_id from
        // ClientKeys.
        assertTrue(page.getLastLoadedUrl().startsWith(WebAppConfig.getUrl("kGalveraAuthURLKey") + "?"));
        assertTrue(page.getLastLoadedUrl().contains("client_id=game-1"));
        // The sign-in page redirects with a code, as the web view's client sees it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(auth.authView.webView, "x-galvera://auth-done?code=" + server.issueCode("ann")));
        Wait.until(() -> outcome[0] != null);
        AccessSession session = (AccessSession) outcome[0];
        assertEquals("ann", session.user.username);
        // Scopes basic and upload are the ones the server grants.
        assertEquals(Arrays.asList("basic", "upload"), session.scopes);
        assertTrue(auth.isFinishing());
        // The session is saved as JSON under "data" in EpAccountPrefsFile, holding the same access
        // token.
        JSONObject saved = new JSONObject(game.getSharedPreferences("EpAccountPrefsFile", 0).getString("data", ""));
        assertEquals(session.accessToken, saved.getString("access_token"));
    }

    @Test
    public void aCancelledLoginComesBackAsAnError() {
        final Object[] outcome = new Object[1];
        SessionManager.login(new SessionListener() {
            public boolean onSession(AccessSession session) { outcome[0] = session; return true; }
            public boolean onError(Exception error) { outcome[0] = error; return true; }
        });
        AuthActivity auth = opened(AuthActivity.class);
        // Closing from the top bar ends the login with an "Auth canceled" error.
        auth.authView.topBar.closeListener.onClick(null);
        Wait.until(() -> outcome[0] != null);
        assertEquals("Auth canceled", ((Exception) outcome[0]).getMessage());
    }

    @Test
    public void thePagesAuthBridgeAnswersOnlyTheAuthHost() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("client_id", "game-1")).setup().get();
        ShadowWebView page = shadowOf(auth.authView.webView);
        // The answer goes to window.auth.callback_ followed by the id, so id 7 gives
        // callback_7({"allowed":true}).
        auth.bridge.ai_isAllowed("7");
        Wait.until(() -> "window.auth.callback_7({\"allowed\":true})".equals(page.getLastEvaluatedJavascript()));
        // The top bar JSON sets the label to its title.
        auth.bridge.ai_changeTopBar("{\"title\":\"Sign in\",\"show_back_button\":true,\"custom_back_button_behaviour\":false}", "8");
        Wait.until(() -> "Sign in".equals(auth.authView.topBar.labelView.getText().toString()));
        // After the web view moves to another host, the same call answers with an error that names
        // that host.
        auth.authView.webView.loadUrl("https://elsewhere.example/page");
        auth.bridge.ai_isAllowed("9");
        Wait.until(() -> String.valueOf(page.getLastEvaluatedJavascript())
                .equals("window.auth.callback_9({\"error\":\"accessing auth interfaces is not allowed from host elsewhere.example\"})"));
    }

    @Test
    public void theAuthPageKeepsItsBarAnswersTheDatePickerAndOutlivesLateLoads() throws Exception {
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("client_id", "game-1")).setup();
        AuthActivity auth = screen.get();
        ShadowWebView page = shadowOf(auth.authView.webView);
        // A page with no title keeps the label shown.
        auth.onTitleChanged(null);
        ShadowLooper.idleMainLooper();
        assertEquals(auth.getString(R.string.galvera_app_name), auth.authView.topBar.labelView.getText().toString());
        // The bar's JSON copy keeps its buttons.
        auth.onTopBarChange(new JSONObject("{\"title\":\"Sign in\",\"show_back_button\":true,\"custom_back_button_behaviour\":false}"));
        // A TopBar rebuilt from toJson keeps showBackButton and actionButtonEnabled true.
        TopBar copy = new TopBar(auth.authOptions.toJson());
        assertTrue(copy.showBackButton);
        assertTrue(copy.actionButtonEnabled);
        // The web app is told the game's client id.
        assertEquals("game-1", WebAppSettings.buildSettingsJson().getString("clientId"));
        // A cancelled date picker still answers the page, so the field can open it again.
        InputBridge inputs = (InputBridge) page.getJavascriptInterface("everyplayinput");
        // The callback name is built from the id, datepicker_cb_7, and a cancel calls it with no
        // arguments.
        inputs.datePicker("7", 2026, 11, 24);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("window[\"datepicker_cb_7\"]();", page.getLastEvaluatedJavascript());
        // The web view may finish a page after the screen has gone.
        WebView view = auth.authView.webView;
        screen.destroy();
        // onPageFinished runs after destroy; the test passes as long as it does not throw.
        page.getWebViewClient().onPageFinished(view, WebAppConfig.getUrl("kGalveraAuthURLKey"));
    }

    @Test
    public void aServiceIsConnectedThroughTheApi() {
        OAuthActivity connect = Robolectric.buildActivity(OAuthActivity.class, new Intent()
                .putExtra("service", "twitter").putExtra("redirect_uri", "x-galvera://connected")).setup().get();
        ShadowWebView page = shadowOf(connect.webViewHolder.webView);
        // The connect screen loads the API's /connect/twitter path with the given redirect_uri.
        Wait.until(() -> String.valueOf(page.getLastLoadedUrl()).endsWith("/connect/twitter?redirect_uri=x-galvera://connected"));
        // Reaching the redirect URI with success=1 finishes the screen with result code 2.
        page.getWebViewClient().shouldOverrideUrlLoading(connect.webViewHolder.webView, "x-galvera://connected?success=1");
        assertTrue(connect.isFinishing());
        assertEquals(2, shadowOf(connect).getResultCode());
    }
}
