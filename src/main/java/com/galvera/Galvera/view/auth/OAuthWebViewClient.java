/*
 * Controls navigation in the auth web view. Requests are first offered to PrefetchCache, and an
 * x-galvera redirect ends the flow with a result code. Privacy policy and terms links open in a
 * separate browser activity. On each page start and finish the JavaScript interfaces are
 * re-registered and the progress spinner is toggled. Input helper scripts are injected after load
 * on older platforms and on small devices.
 */
package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;

import app.device.DeviceInfo;
import app.social.ui.AppOpenRequests;
import app.social.ui.WebViewInterfaceRegistry;
import app.upload.AbTestManager;
import app.upload.ActivityResultHandler;
import app.upload.InputBridge;
import app.upload.PrefetchCache;
import app.webapp.WebAppConfig;

public final class OAuthWebViewClient extends WebViewClient {

	public final OAuthActivity activity;

	public OAuthWebViewClient(OAuthActivity oauthActivity) {
		this.activity = oauthActivity;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
		// A null result makes the web view fetch the URL itself.
		return PrefetchCache.interceptRequest(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (url == null) {
			return false;
		}
		Uri uri = null;
		// If parsing throws, uri stays null and only the prefix checks below apply.
		try {
			uri = Uri.parse(url);
		} catch (NullPointerException e) {

		}
		if (uri != null && uri.getScheme() != null) {
			// The x-galvera scheme ends the flow. success=1 gives code 2; any other value, or
			// none, gives code 1. Returning true keeps the web view from loading it.
			if (uri.getScheme().equalsIgnoreCase("x-galvera")) {
				Bundle bundle = new Bundle();
				String success = uri.getQueryParameter("success");
				// Result code 2: connected, 1: error
				if (success != null && success.equalsIgnoreCase("1")) {
					activity.finishWithResultCode(2, bundle);
				}
				else {
					bundle.putString("error", "success != 0");
					activity.finishWithResultCode(1, bundle);
				}
				return true;
			}
		}
		// indexOf of 0 is a prefix test, so the policy URL with a suffix such as "#terms" also
		// matches. Returning true keeps the page out of the auth view.
		if (url.indexOf(WebAppConfig.getUrl("kGalveraPrivacyPolicyURLKey")) == 0 || url.indexOf(WebAppConfig.getUrl("kGalveraTosURLKey")) == 0) {
			AppOpenRequests.openBrowserWithDefaultClose(url, AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, new ActivityResultHandler() {
				@Override
				public void onResult(int resultCode, Intent data, Bundle info) {

				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		WebViewInterfaceRegistry.addInterfaces(view);

		// The date picker script goes only to API 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			activity.getWebViewHolder(activity).webView.injectScript(InputBridge.datePickerScript);
		}

		if (DeviceInfo.isSmallDevice()) {
			if (AbTestManager.getSelection("native_inputs").equalsIgnoreCase("on")) {
				// The wrapped text inputs get the localized done label from resources.
				activity.getWebViewHolder(activity).webView.injectScript(InputBridge.wrapTextInputScript(activity.getResources().getString(R.string.galvera_done_text)));
			}
		}

		if (!activity.isPageLoaded(activity)) {
			activity.getWebViewHolder(activity).hideProgress();
		}

		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The interfaces are added on start as well as on finish, so they exist both while a page
		// loads and after it finishes.
		WebViewInterfaceRegistry.addInterfaces(view);
		activity.getWebViewHolder(activity).showProgress();
		super.onPageStarted(view, url, favicon);
	}
}
