/*
 * Runs one resumable file upload as an HTTP PUT on the IntentService worker thread and reports
 * back through a ResultReceiver. startUpload passes an UploadStarter to the item, and
 * UploadStarter builds the intent that onHandleIntent reads. onHandleIntent skips the bytes
 * already sent and streams the rest through a progress-counting entity. It sends result codes 1,
 * 3, 2 or 4, which ProgressReceiver turns into UploadCallback calls on its handler's thread. The
 * progress listener and the timer thread share one bundle, and each locks it before touching it.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.upload.GalveraRequest;
import app.upload.UploadSession;
import app.upload.ActivityTracker;
import app.upload.ProgressHttpEntity;
import app.upload.ResponseListener;
import app.upload.UploadItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends IntentService {
	
	public static interface UploadCallback {
		void onProgress(long bytes);
		void onError(Exception e);
		/** range: the answer's Range header (what the server holds), or null. */
		void onResponse(int statusCode, String response, String range);
	}
	
	/**
	 * Parcelled into the service intent so the worker thread can send codes back. Because it has a
	 * Handler, onReceiveResult runs on that handler's thread.
	 */
	public static final class ProgressReceiver extends ResultReceiver {

		public UploadCallback callback;
		
		public ProgressReceiver(Handler handler, UploadItem item, UploadCallback callback) {
			super(handler);
			this.callback = callback;
		}

		// Result codes: 1 started, 2 finished, 3 progress, 4 error
		@Override
		public final void onReceiveResult(int resultCode, Bundle resultData) {
			// With a null callback every result is dropped, errors included.
			if (callback == null) return;
			// Code 1 (started) has no case, so it is ignored here.
			switch(resultCode) {
			case 3:
				// This is an absolute count from the start of the file (resume offset plus bytes
				// sent in this request), not a delta.
				long bytesCompleted = resultData.getLong("bytes_completed");
				callback.onProgress(bytesCompleted);
				break;
			case 4:
				callback.onError(new Exception(resultData.getString("error")));
				break;
			case 2:
				int statusCode = resultData.getInt("status_code");
				String response = resultData.getString("response");
				// range is null when the answer carried no Range header.
				callback.onResponse(statusCode, response, resultData.getString("range"));
				break;
			}
		}
		
	}

	/**
	 * Captures whichever activity is current at call time, because UploadStarter later starts the
	 * service from it.
	 */
	public static void startUpload(UploadItem item, UploadCallback callback) {
		Activity activity = ActivityTracker.getCurrentActivity();
		item.submitResult(new UploadStarter(callback, item, activity));
	}

	public UploadService() {
		super("GalveraUploadService");
	}


	@Override
	public void onHandleIntent(Intent intent) {
		// These keys must match the extras written by UploadStarter.onMergeSucceeded.
		final String accessToken = intent.getStringExtra("access_token");
		final String file = intent.getStringExtra("file");
		final String etag = intent.getStringExtra("id");
		final String filename = intent.getStringExtra("item_Identifier");
		final String targetUrl = intent.getStringExtra("target");
		final ResultReceiver callback = (ResultReceiver)intent.getParcelableExtra("result_receiver");
		// Missing sizes default to 0. endBytes is the index of the last byte, so a total of 1000
		// gives 999.
		final long bytesTotal = intent.getLongExtra("bytes_total", 0);
		final long bytesCompleted = intent.getLongExtra("bytes_completed", 0);
		final long endBytes = bytesTotal-1;
		final Bundle bundle = new Bundle();
		bundle.putLong("bytes_total", bytesTotal);
		// This runs outside the try. A missing or unknown status throws from valueOf before any
		// code is sent.
		final UploadSession.UploadStatus status = UploadSession.UploadStatus.valueOf(intent.getStringExtra("status"));
		Timer progressTimer = null;
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(file);
			// Resumes at the offset, so only the remaining bytes go out. For example, a total of
			// 1000 with 400 completed sends bytes 400 to 999, a 600-byte body.
			fis.skip(bytesCompleted);
			long remainingSize = bytesTotal - bytesCompleted;
			InputStreamEntity ise = new InputStreamEntity(fis, remainingSize);
			ProgressHttpEntity entity = new ProgressHttpEntity(ise, new ResponseListener() {

				@Override
				public void onSuccess(final Object result) {

				}

				@Override
				public void onFailure(final Exception e) {

				}

				@Override
				public void onProgress(long bytes) {
					// Only updates the shared bundle; the timer sends it, so progress goes out at
					// most every 300 ms. The bundle is shared with the timer's thread.
					synchronized (bundle) {
						bundle.putLong("bytes_completed", bytesCompleted + bytes);
					}

				}
			});

			HttpPut put = new HttpPut(targetUrl);
			put.setHeader("Authorization", "Bearer " + accessToken);
			put.setHeader("ETag", etag);
			put.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", filename));

			String contentRange;

			switch (status) {
			case INTIAL:
				put.setHeader("Content-Type", "application/octet-stream");
				break;
			case STARTED:
				contentRange = String.format("bytes */%d", bytesTotal);
				put.setHeader("Content-Range", contentRange);
				break;
			case RESUMED:
				contentRange = String.format("bytes %d-%d/%d", bytesCompleted, endBytes, bytesTotal);
				put.setHeader("Content-Range", contentRange);
				break;
			}
			put.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			// Code 1 goes out before the timer starts, and ProgressReceiver ignores it.
			callback.send(1, new Bundle());
			progressTimer = new Timer();
			// Report the progress every 300 ms while the upload runs
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (bundle) {
						callback.send(3, new Bundle(bundle));
					}
				}
			}, 300, 300);
			// Blocks this worker thread for the whole transfer; the body is read before the timer
			// is stopped.
			HttpResponse response = client.execute(put);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			String responseBody = GalveraRequest.readResponseBody(response);
			// Stops further ticks before the final code 2 is sent; purge drops the cancelled task
			// from the queue.
			progressTimer.cancel();
			progressTimer.purge();
			Bundle result = new Bundle();
			result.putInt("status_code", statusCode);
			result.putString("response", responseBody);
			// If the answer has several Range headers, the last one wins.
			Header range = response.getLastHeader("Range");
			result.putString("range", range == null ? null : range.getValue());
			callback.send(2, result);
		}
		catch (Exception exc) {
			// The timer is still null if the failure came before it was created, e.g. when the
			// file cannot be opened.
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer.purge();
			}
			exc.printStackTrace();
			Bundle error = new Bundle();
			// getMessage may be null, and the receiver then builds an Exception with a null
			// message.
			error.putString("error", exc.getMessage());
			callback.send(4, error);
		}
		finally {
			// Closed on both the success path and the error path.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
