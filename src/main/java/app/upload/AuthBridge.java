/*
 * Lets JavaScript in a web view call the ai_* methods below and get answers back through numbered
 * callbacks. The constructor builds a script that defines window.auth helpers and one short-named
 * wrapper per ai_* method. Most ai_* calls pass through runIfAllowed, which moves to the web
 * view's thread and checks that the page's host matches the configured auth URL host. Results go
 * back through sendCallback, which calls window.auth.callback_<id> with a JSON object. Social
 * login either uses the Facebook SDK or opens a browser activity and reports its result.
 */
package app.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galvera.Galvera.communication.facebook.FacebookLoginActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.browser.BrowserActivity;

import app.model.RequestParams;
import app.social.LoginListener;
import app.social.SocialAuthCallback;
import app.social.SocialAuthCallback.SocialNetwork;
import app.social.ui.AppOpenRequests;
import app.webapp.WebAppConfig;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthBridge {
   /**
    * JavaScript text built once by the constructor; nothing in this class runs it, and it must run
    * in the page before the short names exist.
    */
   public String script;
   public GalveraWebView webView;
   /**
    * May be null; each use checks for null, so calls that arrive with no listener set do nothing.
    */
   public AuthListener listener;

   public AuthBridge(GalveraWebView webView) {
      this.webView = webView;
      // The || {} keeps any object already at window.auth, such as one carrying the ai_* methods,
      // instead of replacing it.
      this.script = "window.auth = window.auth || {};";
      this.script += "window.auth.cb_id = 0;";
      // Each wrapped function gets the next counter value, is stored as callback_<id> and deletes
      // itself after its first call, so each id answers exactly once.
      this.script += "window.auth.createCallback = function (fn) { var id = window.auth.cb_id++; window.auth['callback_' + id] = function () { var args = Array.prototype.slice.call(arguments); fn.apply(null, args); delete window.auth['callback_' + id]; }; return id; };";
      // Turns arguments into a list, turns objects into JSON strings and swaps a trailing function
      // for its callback id. For example ({a:1}, fn) becomes ('{"a":1}', 0) when the counter is at
      // 0.
      this.script += "window.auth.processArgs = function (argumentObject) { var args = Array.prototype.slice.call(argumentObject); for (var i = 0; i < args.length; i++) { if (typeof args[i] === 'object') { args[i] = JSON.stringify(args[i]); } } if (typeof args[args.length - 1] === 'function') { args[args.length - 1] = window.auth.createCallback(args[args.length - 1]); } return args; };";
      // Expose every ai_* method to JavaScript as window.auth.<name without prefix>
      Method[] methods = AuthBridge.class.getMethods();
      // getMethods also returns inherited public methods, but only names that start with ai_ are
      // wrapped below.
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         Method method = methods[i];
         if(method.getName().startsWith("ai_")) {
            // substring(3) drops the "ai_" prefix, so ai_changeTopBar becomes
            // window.auth.changeTopBar, which forwards the processed arguments to
            // window.auth.ai_changeTopBar.
            this.script += "window.auth." + method.getName().substring(3)
                  + " = function () { var args = window.auth.processArgs(arguments); window.auth."
                  + method.getName() + ".apply(window.auth, args); };";
         }
      }

   }

   @JavascriptInterface
   public final void ai_changeTopBar(final String json, String callbackId) {
      // Invalid JSON is only printed, and no reply is sent to callbackId in any case.
      runIfAllowed(callbackId, new AuthCallback() {
         @Override
         public void onAllowed() {
            try {
               JSONObject topbarObj = new JSONObject(json);
               if (listener != null) {
                  listener.onTopBarChange(topbarObj);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      });
   }

   @JavascriptInterface
   public final void ai_close(String callbackId) {
      // Does not go through runIfAllowed, and no reply is sent for callbackId.
      if(this.listener != null) {
         this.listener.onClose();
      }

   }

   @JavascriptInterface
   public final void ai_isAllowed(final String callbackId) {
      // JavaScript receives {"allowed":true} from here, or runIfAllowed's error object when the
      // host differs.
      runIfAllowed(callbackId, new AuthCallback() {
         @Override
         public void onAllowed() {
            JSONObject result = new JSONObject();

            try {
               result.put("allowed", true);
            } catch (JSONException ignored) {
            }

            sendCallback(AuthBridge.this, callbackId, result);
         }
      });
   }

   @JavascriptInterface
   public final void ai_sendAnalyticsEvent(final String json, final String callbackId) {
      runIfAllowed(callbackId, new AuthCallback() {
         @Override
         public void onAllowed() {
            try {
               new RequestParams(new JSONObject(json));
               AnalyticsSession.flushEvents();
            } catch (JSONException e) {
               e.printStackTrace();
            }

            // Sends an empty object even when the JSON failed to parse.
            sendCallback(AuthBridge.this, callbackId, new JSONObject());
         }
      });
   }

   @JavascriptInterface
   public final void ai_socialNetworkLogin(String networkName, String callbackId) {
      this.runIfAllowed(callbackId, new LoginAction(this, networkName, callbackId));
   }

   public final void loginWithNetwork(final SocialNetwork network, final String callbackId) {
      // The network name is added in lower case, so FACEBOOK becomes "facebook" in the URL built
      // from the configured social URL.
      AppOpenRequests.openBrowserWithDefaultClose(GalveraRequest.buildUrl(WebAppConfig.getUrl("kGalveraSocnetURLKey"), network.name().toLowerCase()), AppOpenRequests.OpenType.NEW_ACTIVITY, false, true, new ActivityResultHandler() {
         @Override
         public void onResult(int resultCode, Intent intent, Bundle bundle) {
            // Only these two result codes send a reply; any other code leaves the JavaScript
            // callback waiting.
            switch(resultCode) {
            case BrowserActivity.RESULT_CANCELLED:
               JSONObject json = new JSONObject();

               try {
                  json.put("error", "user cancelled");
               } catch (JSONException ignored) {
               }

               sendCallback(AuthBridge.this, callbackId, json);
               break;
            case BrowserActivity.RESULT_CLOSED:
               json = null;
               String data = bundle.getString("data");

               try {
               	  // Missing or empty data gives {}. Data that is not valid JSON throws before
               	  // sendCallback, so no reply is sent.
               	  if(data != null && data.length() > 0) {
               	  	 json = new JSONObject(data);
               	  } else {
               	  	json = new JSONObject();
               	  }
                  sendCallback(AuthBridge.this, callbackId, json);
               } catch (JSONException ignored) {
               }
            }

         }
      });
   }

   public final void runIfAllowed(final String callbackId, final AuthCallback callback) {
      // Calls from JavaScript arrive off the UI thread, and WebView methods such as getUrl must
      // run on it, so the check is posted.
      this.webView.post(new Runnable() {
         @Override
         public void run() {
            Uri authUri = Uri.parse(WebAppConfig.getUrl("kGalveraAuthURLKey"));
            Uri webViewUri = Uri.parse(AuthBridge.this.webView.getUrl());
            // Hosts are compared case-insensitively. A page on any other host gets an error object
            // naming its host, and callback is not run.
            if(!authUri.getHost().equalsIgnoreCase(webViewUri.getHost())) {
               JSONObject json = new JSONObject();

               try {
                  json.put("error", "accessing auth interfaces is not allowed from host " + webViewUri.getHost());
               } catch (JSONException ignored) {
               }

               sendCallback(AuthBridge.this, callbackId, json);
            } else {
               callback.onAllowed();
            }
         }
      });
   }

   public static void sendCallback(AuthBridge authBridge, String callbackId, JSONObject json) {
      // With callbackId "0" and {"allowed":true} this runs
      // window.auth.callback_0({"allowed":true}), which createCallback's wrapper removes after
      // use.
      authBridge.webView.executeJavascript(String.format("window.auth.callback_%s(%s)", callbackId, json));
   }

   public interface AuthCallback {
      void onAllowed();
   }

   public interface AuthListener {
      void onClose();

      void onTopBarChange(JSONObject topbar);
   }

   public final class LoginAction implements AuthCallback {
      private final AuthBridge authBridge;
      private final String networkName;
      private final String callbackId;

      public LoginAction(AuthBridge authBridge, String networkName, String callbackId) {
         this.authBridge = authBridge;
         this.networkName = networkName;
         this.callbackId = callbackId;
      }

      @Override
      public void onAllowed() {
         // The result starts as {"type": networkName}; the Facebook SDK path is taken only for
         // FACEBOOK when the SDK is available, and every other case uses the browser flow.
         SocialNetwork socialNetwork = SocialNetwork.fromString(this.networkName);
         JSONObject result = new JSONObject();

         try {
            result.put("type", this.networkName);
            // Only the Facebook SDK path uses this listener; the browser flow replies from
            // loginWithNetwork.
            LoginResultListener listener = new LoginResultListener(this, result);
            if(socialNetwork == SocialNetwork.FACEBOOK && FacebookLoginActivity.isFacebookSdkAvailable()) {
               FacebookLoginActivity.checkFacebookSdkEnabled(new FacebookCheckListener(this, listener, socialNetwork));
            } else {
               this.authBridge.loginWithNetwork(socialNetwork, this.callbackId);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }

      }

      public final class LoginResultListener implements SocialAuthCallback {
         /**
          * Shared with LoginAction, so the "type" field set there is sent together with the token
          * or error fields.
          */
         private final JSONObject result;
         private final LoginAction loginAction;

         public LoginResultListener(LoginAction loginAction, JSONObject result) {
            this.loginAction = loginAction;
            this.result = result;
         }

         @Override
         public void onLoginSuccess(SocialNetwork network, String accessToken, long expiresAt, String scopes) {
            try {
               this.result.put("access_token", accessToken);
               this.result.put("scopes", scopes);
               // expires_at is stored as the long passed in.
               this.result.put("expires_at", expiresAt);
            } catch (JSONException ignored) {
            }

            sendCallback(this.loginAction.authBridge, this.loginAction.callbackId, this.result);
         }

         @Override
         public void onLoginFailure(final SocialNetwork socialNetwork, final Exception exception) {
            try {
               // The exception's toString text, which includes its class name, is sent as "error".
               this.result.put("error", exception.toString());
            } catch (JSONException ignored) {
            }

            sendCallback(this.loginAction.authBridge, this.loginAction.callbackId, this.result);
         }
      }

      public final class FacebookCheckListener implements LoginListener {
         private final SocialAuthCallback callback;
         private final SocialNetwork network;
         private final LoginAction loginAction;

         public FacebookCheckListener(final LoginAction loginAction, final SocialAuthCallback callback, final SocialNetwork network) {
            this.loginAction = loginAction;
            this.callback = callback;
            this.network = network;
         }

         @Override
         public void onLoginResult(boolean loggedIn) {
            // If loggedIn is true, login runs through the Facebook SDK with LoginResultListener.
            // Otherwise it falls back to the same browser flow as other networks.
            if(loggedIn) {
               FacebookLoginActivity.startLogin(this.callback);
            } else {
               this.loginAction.authBridge.loginWithNetwork(this.network, this.loginAction.callbackId);
            }

         }
      }
   }
}
