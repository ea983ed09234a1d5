/*
 * Hosts an OAuth connection flow in a full-screen web view. onCreate builds a transparent
 * container, creates the AuthView once and registers the input bridge on its web view. It then
 * posts the service and redirect_uri extras to /me/connections with a ConnectionCallback, which
 * loads the authorize page. From then on, OAuthWebViewClient watches navigation and finishes the
 * activity with a result code. The static helpers give that callback and client access to the view
 * holder and the load flag.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.view.GalveraBaseActivity;

import app.device.DeviceInfo;
import app.social.ui.ViewUtils;
import view.auth.AuthView;
import app.upload.GalveraRequest;
import app.social.ui.WebViewInterfaceRegistry;
import app.upload.InputBridge;
import app.upload.TitleListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthActivity extends GalveraBaseActivity {

	public RelativeLayout container = null;
	public AuthView webViewHolder = null;

	/**
	 * Nothing here sets this to true, so isPageLoaded stays false and the client hides the
	 * progress on every page finish.
	 */
	public boolean pageLoaded = false;

	public static AuthView getWebViewHolder(OAuthActivity activity) {
		return activity.webViewHolder;
	}

	public static boolean isPageLoaded(OAuthActivity activity) {
		return activity.pageLoaded;
	}

	public static void installWebViewClient(OAuthActivity activity) {
		activity.webViewHolder.webView.setWebViewClient(new OAuthWebViewClient(activity));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before content is added, which is why this comes
		// before addContentView.
		if (DeviceInfo.isSmallDevice()) {
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		this.container = new RelativeLayout(this);
		ViewUtils.setBackgroundCompat(container, new ColorDrawable(Color.TRANSPARENT));
		// An empty listener still makes the container clickable, so touches on it are consumed
		// instead of passing to views beneath.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		this.addContentView(container, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Null on a fresh creation, which keeps a single AuthView per activity.
		if (webViewHolder == null) {
			webViewHolder = new AuthView(this);
			// The injected input scripts call the native inputs under this name.
			WebViewInterfaceRegistry.addInterface(webViewHolder.webView, new InputBridge(webViewHolder.webView), "everyplayinput");
			webViewHolder.topBar.closeListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle resultData = new Bundle();
					// Result code 0: closed by the user
					OAuthActivity.this.finishWithResultCode(0, resultData);
				}
			};
			LayoutParams params = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			webViewHolder.contentView.setLayoutParams(params);
			container.addView(webViewHolder.contentView);
			webViewHolder.contentView.bringToFront();
		}
		// A missing extra puts null, which leaves that key out. A JSONException is only logged,
		// and the request is still sent.
		JSONObject p = new JSONObject();
		try {
			p.put("service", getIntent().getStringExtra("service"));
			p.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The spinner stays until OAuthWebViewClient hides it when a page finishes.
		webViewHolder.showProgress();
		GalveraRequest.send(GalveraRequest.HttpMethod.POST, "/me/connections", p, new ConnectionCallback(this));
	}

	@Override
	public void onDestroy() {
		// The views are detached from their parents before the web view is destroyed.
		ViewUtils.removeFromParent(webViewHolder.contentView);
		ViewUtils.removeFromParent(container);
		if (webViewHolder != null) {
			if (webViewHolder.webView != null) {
				webViewHolder.webView.destroy();
			}
		}
		webViewHolder = null;
		container.setOnClickListener(null);
		container = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here. The page's goBack() decides: a truthy result, or a throw
		// when it is missing, yields 'true' and triggers native back or finish. A falsy result
		// yields 'false' and does nothing natively.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webViewHolder != null && webViewHolder.webView != null) {
				webViewHolder.webView.evaluateScript("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new TitleListener() {

					@Override
					public void onTitle(String title) {
						if (title.equalsIgnoreCase("true")) {
							// The script result may arrive off the main thread, and web view
							// navigation must run on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (webViewHolder.webView.canGoBack()) {
										webViewHolder.webView.goBack();
									}
									else {
										OAuthActivity.this.finish();
									}
								}
							});
						}
					}
				});
			}
			return true;
		}
		// Other keys return false without calling super.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
