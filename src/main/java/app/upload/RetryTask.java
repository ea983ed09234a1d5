/*
 * When run, resends the test id and alternative held by a failed SelectionCallback.
 */
package app.upload;

import java.util.TimerTask;

public final class RetryTask extends TimerTask {
	public final SelectionCallback callback;

	public RetryTask(SelectionCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		AbTestManager.sendSelection(callback.testId, callback.alternative);
	}
}
