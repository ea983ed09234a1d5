/*
 * Receives the token endpoint response for AuthActivity and ends that activity: result 2 with the
 * JSON text under "data" on success, or result 1 with the exception message under "error" on
 * failure.
 */
package com.galvera.Galvera.view.auth;

import android.os.Bundle;

import app.upload.JsonObjectListener;

import org.json.JSONObject;

public final class TokenCallback implements JsonObjectListener {
  public final AuthActivity activity;

  public TokenCallback(final AuthActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgress(long progress) {
    // Do nothing
  }

  @Override
  public void onSuccess(Object result) {
    JSONObject response = (JSONObject) result;
    Bundle bundle = new Bundle();
    bundle.putString("data", response.toString());
    this.activity.finishWithResultCode(2, bundle);
  }

  @Override
  public void onFailure(Exception e) {
    e.printStackTrace();
    Bundle bundle = new Bundle();
    bundle.putString("error", e.getMessage());
    this.activity.finishWithResultCode(1, bundle);
  }
}
