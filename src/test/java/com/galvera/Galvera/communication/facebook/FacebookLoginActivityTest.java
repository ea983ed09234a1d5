/*
 * Runs the Facebook login that starts from the auth page's JavaScript bridge, with a local
 * ApiServer pointed at the production URLs. The facebookLogin helper calls ai_socialNetworkLogin
 * and captures the activity the auth screen starts for a result. It builds FacebookLoginActivity
 * from that intent, lets its dialog time pass, hands the result back to the auth screen, and
 * parses the JSON the page's callback receives. The tests cover the SDK enabled, with a cancel, a
 * success and a request for more permissions, and the SDK disabled, where a browser screen is
 * started instead.
 */
package com.galvera.Galvera.communication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.webapp.WebAppConfig;

import com.galvera.Galvera.view.auth.AuthActivity;
import com.galvera.Galvera.view.browser.BrowserActivity;
import com.facebook.Session;
import com.galvera.server.ApiServer;

import host.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {
    /**
     * Created fresh for each test in authPage and stopped in stopServer.
     */
    private ApiServer server;
    private AuthActivity auth;
    private ShadowWebView page;

    @Before
    public void authPage() throws Exception {
        server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        auth = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("client_id", "game-1")).setup().get();
        // The web view's shadow records the JavaScript evaluated on it, which is where callback
        // results are read.
        page = shadowOf(auth.authView.webView);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Android's part: the login screen the auth page started, and its result handed back. */
    private JSONObject facebookLogin(boolean cancel) throws Exception {
        // The second argument is the callback id, so the answer arrives as
        // window.auth.callback_4(...).
        auth.bridge.ai_socialNetworkLogin("facebook", "4");
        Wait.until(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, started.intent).setup().get();
        if (cancel) {
            // For a cancel, a cancelled result for request code 64206 is delivered before any time
            // passes.
            login.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        }
        // Advancing the looper by Session.LOGIN_DIALOG_MILLIS lets the login complete; the screen
        // must then be finishing.
        ShadowLooper.idleMainLooper(Session.LOGIN_DIALOG_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(login.isFinishing());
        // The login's result code and intent are handed to the auth screen by hand, as Android
        // would do when the login screen returns.
        shadowOf(auth).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Wait.until(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith("window.auth.callback_4("));
        String js = page.getLastEvaluatedJavascript();
        // Strips the callback prefix and the closing parenthesis to leave the JSON argument:
        // window.auth.callback_4({"type":"facebook"}) gives {"type":"facebook"}.
        return new JSONObject(js.substring("window.auth.callback_4(".length(), js.length() - 1));
    }

    @Test
    public void aGameWithTheSdkEnabledLogsInThroughFacebook() throws Exception {
        server.setFacebookSdkEnabled(true);
        // The same helper runs twice on one auth screen: first cancelled, then completed.
        JSONObject cancelled = facebookLogin(true);
        assertTrue(cancelled.getString("error"), cancelled.getString("error").contains("User cancelled"));

        JSONObject answer = facebookLogin(false);
        assertEquals("facebook", answer.getString("type"));
        assertEquals("public_profile", answer.getString("scopes"));
        // Only the token's length of 36 and an expiry later than now are checked.
        assertEquals(36, answer.getString("access_token").length());
        assertTrue(answer.getLong("expires_at") > System.currentTimeMillis());

        // Asking for more permissions works on the SDK's open session, whose dialog then answers.
        FacebookLoginActivity more = Robolectric.buildActivity(FacebookLoginActivity.class, new Intent().putExtra("type", "permissions")
                .putExtra("permissions", new String[]{"publish_actions"})).setup().get();
        more.onActivityResult(64206, Activity.RESULT_OK, null);
        assertTrue(more.isFinishing());
        // The result's scopes join the existing public_profile with the requested publish_actions,
        // comma-separated.
        assertEquals("public_profile,publish_actions", shadowOf(more).getResultIntent().getStringExtra("scopes"));
    }

    @Test
    public void withTheSdkOffTheLoginGoesThroughTheWebFlow() {
        server.setFacebookSdkEnabled(false);
        // With the SDK off, the same bridge call starts BrowserActivity on the social URL followed
        // by /facebook.
        auth.bridge.ai_socialNetworkLogin("facebook", "5");
        Wait.until(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent browser = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(WebAppConfig.getUrl("kGalveraSocnetURLKey") + "/facebook", browser.getStringExtra("url"));
    }
}
