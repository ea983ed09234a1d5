/*
 * Splash panel that shows loading, success, failure or timeout through one progress bar, status
 * text, close button and retry button. setContentView looks up those four views and resets to
 * LOADING, and showState then sets visibilities and the message for each state. Close calls
 * AppCloser.close; retry calls retryListener if one is set.
 */
package app.social.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvera.Galvera.R;

import app.util.AppCloser;

public final class SplashScreen extends PanelView implements View.OnClickListener {
	public static final class SplashState {
		public static final int LOADING = 1;
		public static final int CONNECTED = 2;
		public static final int FAILED = 3;
		public static final int TIMEOUT = 4;

		protected SplashState() {}

		public static final int[] STATES = { LOADING, CONNECTED, FAILED, TIMEOUT };

		/**
		 * Returns a copy, so callers can change it without altering STATES.
		 */
		public static int[] copyStates() {
			return STATES.clone();
		}
	}

	public Button closeButton = null;
	public ProgressBar progressBar = null;
	public TextView statusText = null;
	public Button retryButton = null;
	public SplashRetryListener retryListener = null;

	public SplashScreen(Context base) {
		super(base);
		setContentView(inflateLayout(R.layout.galvera_splashscreen));
	}

	@Override
	public final void setContentView(View view) {
		super.setContentView(view);
		// Views are looked up in the new content view, so the layout must contain all four ids or
		// the listener setup below fails.
		closeButton = (Button) contentView.findViewById(R.id.splashScreenCloseButton);
		progressBar = (ProgressBar) contentView.findViewById(R.id.splashScreenProgressBar);
		statusText = (TextView) contentView.findViewById(R.id.splashScreenStatusText);
		retryButton = (Button) contentView.findViewById(R.id.splashScreenRetryButton);

		closeButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		// Every new content view starts in the loading state.
		showState(SplashState.LOADING);
	}

	public final void setStatusMessage(String message) {
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * A code outside 1 to 4 returns without touching any view or the message.
	 */
	public final void showState(int state) {
		int messageStringResId = 0;
		switch (state) {
		case SplashState.LOADING:
			progressBar.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the retry button's space in the layout while it is hidden.
			retryButton.setVisibility(View.INVISIBLE);
			messageStringResId = R.string.galvera_loading_text;
			break;
		case SplashState.CONNECTED:
			progressBar.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.INVISIBLE);
			messageStringResId = R.string.galvera_connection_success;
			break;
		case SplashState.TIMEOUT:
		// Timeout and failure share one layout and differ only in the message.
		case SplashState.FAILED:
			progressBar.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.VISIBLE);
			messageStringResId = (state == SplashState.FAILED ? R.string.galvera_connection_failed : R.string.galvera_connection_timeout);
			break;
		default:
			return;
		}

		setStatusMessage(getString(messageStringResId));
	}

	@Override
	public final void onClick(View view) {
		if (view == closeButton) {
			AppCloser.close();
		} else if (view == retryButton && retryListener != null) {
			retryListener.onRetry();
		}
	}

}
