/*
 * Runs an authorization-code sign-in inside a web view and returns the outcome to the caller.
 * onCreate builds the authorize URL from the intent's client_id and redirect_uri, wires an
 * AuthView with a top bar, JavaScript bridges and a page client, then loads the page. When the
 * page navigates to a URL starting with redirect_uri, its code query parameter goes to
 * exchangeCode, which posts it to the token endpoint; TokenCallback then finishes with result 2
 * and the token JSON, or 1 and an error message. Top-bar updates, back-key handling and teardown
 * share the authView and authOptions fields, which onDestroy clears.
 */
package com.galvera.Galvera.view.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.GalveraWebView;

import app.model.TopBar;
import app.social.ui.AppOpenRequests;
import app.social.ui.ViewUtils;
import app.social.ui.WebViewInterfaceRegistry;
import view.auth.AuthView;
import app.device.DeviceInfo;
import app.upload.AbTestManager;
import app.upload.ActivityResultHandler;
import app.upload.AuthBridge;
import app.upload.GalveraRequest;
import app.upload.InputBridge;
import app.upload.PrefetchCache;
import app.upload.SessionRegistry;
import app.upload.TitleListener;
import app.upload.WebViewListener;
import app.upload.WebPageClient;
import app.webapp.WebAppConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AuthActivity extends GalveraBaseActivity implements AuthBridge.AuthListener, WebViewListener {
  public RelativeLayout container = null;
  public AuthView authView = null;
  public TopBar authOptions = null;
  public AuthBridge bridge = null;
  public static AuthView getAuthView(AuthActivity activity) { return activity.authView; }

  /**
   * Trades the code for a token with a form-encoded POST carrying the intent's client_id,
   * client_secret and redirect_uri plus grant_type authorization_code. A null code finishes at
   * once with result 1 and an "error" entry, so no request is sent.
   */
  public static void exchangeCode(AuthActivity activity, String code) {
    if (code == null) {
      Bundle bundle = new Bundle();
      bundle.putString("error", "no code returned");
      activity.finishWithResultCode(1, bundle);
      return;
    }
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("client_id", activity.getIntent().getStringExtra("client_id")));
    params.add(new BasicNameValuePair("client_secret", activity.getIntent().getStringExtra("client_secret")));
    params.add(new BasicNameValuePair("grant_type", "authorization_code"));
    params.add(new BasicNameValuePair("redirect_uri", activity.getIntent().getStringExtra("redirect_uri")));
    params.add(new BasicNameValuePair("code", code));
    // On an encoding exception the trace is printed and the send below goes ahead with body still
    // null.
    UrlEncodedFormEntity body = null;
    try {
      body = new UrlEncodedFormEntity(params);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // The callback keeps this activity and finishes it with whatever the exchange yields.
    GalveraRequest.send(GalveraRequest.HttpMethod.POST, WebAppConfig.getUrl("kGalveraAccessTokenURLKey"), body, new TokenCallback(activity));
  }

  public static AuthBridge getBridge(AuthActivity activity) {
    return activity.bridge;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Small devices get the no-title theme; other devices drop the title through the window
    // feature instead.
    if(DeviceInfo.isSmallDevice()){
      setTheme(android.R.style.Theme_NoTitleBar);
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // The container fills the window and is layered over existing content, hosting the auth
    // screen.
    this.container = new RelativeLayout(this);
    ViewUtils.setBackgroundCompat(this.container, new ColorDrawable(Color.TRANSPARENT));

    // Transparent view to prevent touch events to pass to views below
    this.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Do nothing
      }
    });
    this.addContentView(this.container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    // authView starts null on a new instance, so this whole setup runs on each create.
    if (this.authView == null) {
      HashMap<String,String> params = new HashMap<String,String>();
      params.put("response_type", "code");
      params.put("client_id", getIntent().getStringExtra("client_id"));
      params.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
      params.put("epkey", "html");
      // The authorize request asks for response_type code and uses the same redirect_uri extra
      // that exchangeCode sends and that shouldOverrideUrlLoading matches against.
      String url = GalveraRequest.buildUrl(WebAppConfig.getUrl("kGalveraAuthURLKey"), params);

      if (this.authOptions == null) {
        this.authOptions = new TopBar(null);
      }

      this.authOptions.centerType = TopBar.CenterType.LABEL;
      this.authOptions.centerText = getResources().getString(R.string.galvera_app_name);
      this.authOptions.showBackButton = true;
      this.authOptions.showActionButton = true;
      // The close action starts disabled; onTopBarChange can switch it from the page's
      // show_back_button flag.
      this.authOptions.actionButtonEnabled = false;
      this.authOptions.actionButtonId = "close";
      this.authOptions.actionButtonText = getResources().getString(R.string.galvera_close);

      this.authView = new AuthView(this);
      this.authView.topBar.applyContent(this.authOptions);
      this.authView.topBar.hideMenuButton();

      // The bridge reports back to this activity as its AuthListener and is exposed to page
      // scripts as "auth", the name onDestroy removes again.
      this.bridge = new AuthBridge(this.authView.webView);
      this.bridge.listener = this;
      WebViewInterfaceRegistry.addInterface(this.authView.webView, this.bridge, "auth");
      // The injected input scripts call the native inputs under this name.
      WebViewInterfaceRegistry.addInterface(this.authView.webView, new InputBridge(this.authView.webView), "everyplayinput");
      this.authView.webView.setWebViewClient(new WebPageClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // Interfaces are registered again on every page start and finish; the null check covers
          // callbacks that arrive after onDestroy cleared authView.
          WebViewInterfaceRegistry.addInterfaces(view);
          if (getAuthView(AuthActivity.this) != null) {
            getAuthView(AuthActivity.this).hideProgress();
          }
          super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          WebViewInterfaceRegistry.addInterfaces(view);
          // As in onPageStarted: a page may finish after onDestroy has cleared authView.
          if (getAuthView(AuthActivity.this) == null) {
            super.onPageFinished(view, url);
            return;
          }
          // On API level 18 (JELLY_BEAN_MR2) and below the InputBridge date picker script is
          // injected as well.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getAuthView(AuthActivity.this).webView.injectScript(InputBridge.datePickerScript);
          }
          
          // The auth bridge's script is injected into every page that finishes loading.
          getAuthView(AuthActivity.this).webView.injectScript(getBridge(AuthActivity.this).script);

          /*
           * Based on the 'native_inputs' selection enables native inputs.
           */
          if (DeviceInfo.isSmallDevice() && AbTestManager.getSelection("native_inputs").equalsIgnoreCase("on")) {
            // Injected only on small devices whose native_inputs selection is "on", compared
            // ignoring case, with the localized done label passed in.
            getAuthView(AuthActivity.this).webView.injectScript(InputBridge.wrapTextInputScript(AuthActivity.this.getResources().getString(R.string.galvera_done_text)));
          }
          
          super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
          // Each resource request goes to PrefetchCache first; a null return lets the WebView load
          // it normally.
          return PrefetchCache.interceptRequest(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Returning false lets the WebView load the URL itself.
          if (url == null) {
            return false;
          }
          Intent intent = getIntent();
          // The URL must start with redirect_uri: with redirect_uri "R", the URL "R?code=abc" is
          // caught, "abc" is exchanged and the page is never loaded.
          if (intent != null && intent.hasExtra("redirect_uri") && intent.getStringExtra("redirect_uri") != null && url.indexOf(intent.getStringExtra("redirect_uri")) == 0) {
            Uri uri = null;
            // A URL without a code parameter passes null to exchangeCode, which then finishes with
            // result 1.
            try { uri = Uri.parse(url); } catch (NullPointerException e) { return false; }
            exchangeCode(AuthActivity.this, uri.getQueryParameter("code"));
            return true;
          } else if (url.indexOf(WebAppConfig.getUrl("kGalveraPrivacyPolicyURLKey")) == 0
              || url.indexOf(WebAppConfig.getUrl("kGalveraTosURLKey")) == 0) {
            // Privacy policy and terms links open in a separate browser activity rather than the
            // auth view, and its result is ignored.
            AppOpenRequests.openBrowserWithDefaultClose(url, AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, new ActivityResultHandler() {
              @Override
              public void onResult(int resultCode, Intent intent, Bundle bundle) {

              }
            });
            return true;
          }

          return false;
        }
      });
      // Both the action button and the close button cancel the sign-in with RESULT_CANCELED and an
      // empty bundle.
      this.authView.topBar.actionListener = this.authView.topBar.closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishWithResultCode(Activity.RESULT_CANCELED, new Bundle());
        }
      };
      // This activity receives the web view's listener callbacks, such as title and top-bar
      // changes.
      this.authView.webView.setListener(this);
      this.authView.webView.setWebViewType(GalveraWebView.WebViewType.AUTH);
      
      // Replace stuff from user agent
      String userAgent = this.authView.webView.getSettings().getUserAgentString();
      // Trace: "(Linux; U; Android 5.0; wv) Version/4.0 Chrome" becomes "(Linux; Android 5.0; wv)
      // Version/4.0 Chrome", then "(Linux; Android 5.0;) Version/4.0 Chrome", then "(Linux;
      // Android 5.0;) Chrome"; the regex removes only a major.minor pair, so " Version/4.0.1"
      // would leave ".1".
      userAgent = userAgent.replace("U; ", "");
      // Removes Android WebView sign from user agent
      userAgent = userAgent.replace(" wv", "");
      userAgent = userAgent.replaceAll(" Version/(\\d+[.]\\d+)", "");
      this.authView.webView.getSettings().setUserAgentString(userAgent);
      
      // Loading starts before the content view is attached; it is then sized to fill the container
      // and raised above its siblings.
      this.authView.webView.loadUrl(url);
      this.authView.contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      this.container.addView(this.authView.contentView);
      this.authView.contentView.bringToFront();
    }
  }

  @Override
  public void onClose() {
    // Called through the auth bridge; the activity ends without a result being set here.
    this.finish();
  }

  /**
   * Shows the page title as the top bar label by updating authOptions and reapplying it; nothing
   * changes when authOptions is null.
   */
  @Override
  public void onTitleChanged(String title) {

    if (this.authView.topBar != null) {
      if (this.authOptions == null) {
        return;
      }
      this.authOptions.centerText = title;

      if (this.authOptions != null) {
        // Reapplying holds the authOptions monitor, so it cannot interleave with other blocks
        // synchronized on that object.
        synchronized (this.authOptions) {
          this.authView.topBar.applyContent(this.authOptions);
        }
      }
    }
  }


  /**
   * Assigns title, show_back_button (to actionButtonEnabled) and custom_back_button_behaviour in
   * that order; a missing or mistyped key stops at that field, leaving it and later ones
   * unchanged, and the bar is reapplied anyway.
   */
  @Override
  public void onTopBarChange(JSONObject content) {
    if (this.authView.topBar != null) {
      if (this.authOptions == null) {
        return;
      }
      try {
        this.authOptions.centerText = content.getString("title");
        this.authOptions.actionButtonEnabled = content.getBoolean("show_back_button");
        this.authOptions.customBackButtonBehaviour = content.getBoolean("custom_back_button_behaviour");
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (this.authOptions != null) {
        synchronized (this.authOptions) {
          this.authView.topBar.applyContent(this.authOptions);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // Views are detached, the "auth" interface removed and the web view destroyed before authView
    // is nulled; page callbacks after this see a null authView.
    SessionRegistry.removeListener(this.authView.topBar);
    ViewUtils.removeFromParent(this.authView.contentView);
    ViewUtils.removeFromParent(this.container);
    if (this.authView != null) {
      if (this.authView.webView != null) {
        WebViewInterfaceRegistry.removeInterface(this.authView.webView, "auth");
        this.authView.webView.destroy();
      }
    }
    this.authView = null;
    this.container.setOnClickListener(null);
    this.container = null;

    super.onDestroy();
  }

  @Override
  public void onError(String message) {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed by returning true; other keys return false so default handling
    // applies.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (this.authView != null) {
        if (this.authView.webView != null) {
          // Calls the page's goBack, or customGoBack when the page asked for custom back
          // behaviour, and yields 'true' if it returns a truthy value or throws, 'false' if it
          // returns a falsy one; only 'true' leads to native navigation below.
          this.authView.webView.evaluateScript(String.format("(function () { try { return %s() || false; } catch(e) { return true;} })() ? 'true' : 'false'", (this.authOptions != null && this.authOptions.customBackButtonBehaviour) ? "customGoBack" : "goBack"), (new TitleListener() {
            @Override
            public void onTitle(String onTop) {
              if (onTop.equalsIgnoreCase("true")) {
                // canGoBack and goBack are posted to the UI thread, where WebView calls must run;
                // with no history left the activity finishes instead.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (getAuthView(AuthActivity.this).webView.canGoBack()) {
                      getAuthView(AuthActivity.this).webView.goBack();
                    } else {
                      AuthActivity.this.finish();
                    }
                  }
                });
              }
            }
          }));
        }
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onPageLoaded(String href) {
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
