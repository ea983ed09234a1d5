/*
 * Handles the answer to the /me/connections POST made by OAuthActivity. If the JSON has an
 * authorize_url, that page is loaded into the activity's web view in AUTH mode. A missing key, a
 * JSON read error or a request failure finishes the activity with result code 1 and an error
 * string. Progress reports are ignored.
 */
package com.galvera.Galvera.view.auth;

import android.os.Bundle;

import com.galvera.Galvera.view.GalveraWebView;

import app.upload.JsonObjectListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionCallback implements JsonObjectListener {
	public final OAuthActivity activity;

	public ConnectionCallback(OAuthActivity oauthActivity) {
		this.activity = oauthActivity;
	}

	@Override
	public void onSuccess(Object result) {
		// Assumes the listener always gets a JSONObject; any other type throws ClassCastException
		// here.
		JSONObject json = (JSONObject)result;
		if (json.has("authorize_url")) {
			try {
				// The client is installed before loadUrl, so the redirect back to x-galvera is
				// intercepted.
				activity.installWebViewClient(activity);
				activity.getWebViewHolder(activity).webView.setWebViewType(GalveraWebView.WebViewType.AUTH);
				activity.getWebViewHolder(activity).webView.loadUrl(json.getString("authorize_url"));
			} catch (JSONException e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putString("error", e.getMessage());
				activity.finishWithResultCode(1, bundle);
			}
		}
		else {
			Bundle bundle = new Bundle();
			bundle.putString("error", "No authorize_url received");
			activity.finishWithResultCode(1, bundle);
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		Bundle bundle = new Bundle();
		bundle.putString("error", e.getMessage());
		activity.finishWithResultCode(1, bundle);
	}

	@Override
	public void onProgress(long l) {

	}
}
