/*
 * Tests GalveraRequest against a local ApiServer pointed at the production URL set, so relative
 * paths resolve to that server's base URL. URL building is checked directly. Sends complete
 * asynchronously, so send blocks until a listener stores an answer. The last test checks that an
 * AbTestManager selection not yet reported reaches the server.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.webapp.WebAppConfig;

import com.galvera.server.ApiServer;

import host.Wait;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalveraRequestTest {
    private ApiServer server;
    /**
     * Holds the latest answer so the proxy can write it. send resets it to null before each
     * request.
     */
    private final Object[] answer = new Object[1];

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The proxy implements the requested listener type. onSuccess and onFailure both store their
     * first argument, so a test tells a failure apart by the answer being an Exception.
     */
    private <T extends ResponseListener> T listener(Class<T> type) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("onSuccess")) answer[0] = args[0];
            if (method.getName().equals("onFailure")) answer[0] = args[0];
            return null;
        }));
    }

    private Object send(GalveraRequest.HttpMethod method, String url, Object body, Class<? extends ResponseListener> type) {
        answer[0] = null;
        GalveraRequest.send(method, url, body, listener(type));
        // Only a non-null answer ends the wait.
        Wait.until(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void urlsAreBuiltAndPathsResolveAgainstTheApi() {
        // A space in a value is encoded as %20.
        assertEquals("https://a.example/me?access_token=t%201", GalveraRequest.buildUrl("https://a.example/me", "access_token", "t 1"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("response_type", "code");
        params.put("epkey", "html");
        // Parameters are appended after an existing query with &, in map order; hence the
        // LinkedHashMap.
        assertEquals("https://a.example/x?y=1&response_type=code&epkey=html", GalveraRequest.buildUrl("https://a.example/x?y=1", params));
        // A single extra argument is appended as a path segment.
        assertEquals("https://a.example/connect/twitter", GalveraRequest.buildUrl("https://a.example/connect", "twitter"));
        assertEquals(server.baseUrl() + "/me", GalveraRequest.resolveUrl("/me"));
        // An absolute URL is returned unchanged, while a leading-slash path gets the server's
        // base.
        assertEquals("http://other.example/me", GalveraRequest.resolveUrl("http://other.example/me"));
    }

    @Test
    public void bodiesOfEachKindReachTheServerAndAnswersAreReadAsTheListenerAsks() throws Exception {
        JSONObject connection = (JSONObject) send(GalveraRequest.HttpMethod.POST, "/me/connections",
                new JSONObject().put("service", "twitter").put("redirect_uri", "x-galvera://done"), JsonObjectListener.class);
        assertTrue(connection.getString("authorize_url").endsWith("/connect/twitter?redirect_uri=x-galvera://done"));

        // A form-encoded body carries a code the server issued for the user "ann".
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("code", server.issueCode("ann"))));
        JSONObject token = (JSONObject) send(GalveraRequest.HttpMethod.POST, WebAppConfig.getUrl("kGalveraAccessTokenURLKey"), form, JsonObjectListener.class);

        String me = GalveraRequest.buildUrl("/me", "access_token", token.getString("access_token"));
        // StringListener receives the raw body text.
        assertEquals("ann", new JSONObject((String) send(GalveraRequest.HttpMethod.GET, me, null, StringListener.class)).getString("username"));
        // HttpResponseListener receives the response even for a 404, rather than a failure.
        assertEquals(404, ((HttpResponse) send(GalveraRequest.HttpMethod.GET, "/nothing", null, HttpResponseListener.class)).getStatusLine().getStatusCode());
        // JsonObjectListener receives an Exception whose message starts with "HTTP 401" when the
        // token is wrong.
        Exception refused = (Exception) send(GalveraRequest.HttpMethod.GET, "/me?access_token=wrong", null, JsonObjectListener.class);
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("HTTP 401"));
    }

    @Test
    public void anAbTestSelectionIsReportedToTheServer() {
        AbTestManager.identity = "player-1";
        AbTestManager.selections.put("confirm_close", "yes");
        // Marking the selection as not reported makes getSelection send it. An experiment with no
        // selection yields "control".
        AbTestManager.reported.put("confirm_close", false);
        assertEquals("yes", AbTestManager.getSelection("confirm_close"));
        assertEquals("control", AbTestManager.getSelection("native_inputs"));
        Wait.until(() -> "yes".equals(server.selection("confirm_close")));
    }
}
