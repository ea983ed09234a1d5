package app.upload;

import app.webapp.WebAppConfig;


public final class SelectionCallback implements JsonObjectListener {

	public final String testId;

	public final String alternative;

	public SelectionCallback(String testId, String selection) {
		this.testId = testId;
		this.alternative = selection;
	}

	@Override
	public final void onSuccess(Object object) {
	}

	@Override
	public final void onProgress(long completed) {
	}

	@Override
	public final void onFailure(Exception e) {

		// Retries after 5000 ms with no limit, on the main thread rather than a Timer thread of
		// its own that would outlive the retry.
		WebAppConfig.createMainHandler().postDelayed(new RetryTask(this), 5000);
	}
}
