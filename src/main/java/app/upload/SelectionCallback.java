package app.upload;

import java.util.Timer;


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

		Timer timer = new Timer();
		// Retries after 5000 ms with no limit, and each failure starts a new Timer thread.
		timer.schedule(new RetryTask(this), 5000);
	}
}
