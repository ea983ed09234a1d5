/*
 * Implements MergeCallback to turn a finished merge into an upload. On success it fills a service
 * intent with the extras UploadService reads and starts the service from the stored activity. On
 * failure it forwards the exception to the callback. It also updates the item: totalSize comes
 * from the merged file's length, and the status becomes UPLOADING.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import app.auth.SessionManager;
import app.upload.GalveraRequest;
import app.upload.UploadItem;
import app.upload.UploadSession;
import app.video.trim.MediaKind;
import app.video.trim.MergeCallback;

import java.io.File;

public final class UploadStarter implements MergeCallback {
	public final UploadItem item;
	public final Activity activity;
	public final UploadService.UploadCallback callback;

	public UploadStarter(UploadService.UploadCallback callback, UploadItem item, Activity activity) {
		this.callback = callback;
		this.item = item;
		this.activity = activity;
	}

	@Override
	public void onMergeSucceeded(final MediaKind mediaKind, final String path) {
		final Intent intent = new Intent(activity.getBaseContext(), UploadService.class);
		// When logged out, no access_token extra is added.
		if (SessionManager.isLoggedIn()) {
			intent.putExtra("access_token", SessionManager.getSession().accessToken);
		}
		intent.putExtra("id", item.session.source.id);
		intent.putExtra("target", GalveraRequest.resolveUrl(item.getUploadUrl()));
		intent.putExtra("file", path);
		// new Handler() binds to the calling thread's Looper, so progress and results are
		// delivered on that thread, and the thread must have a Looper.
		intent.putExtra("result_receiver", new UploadService.ProgressReceiver(new Handler(), item, callback));
		// The size is taken from the merged file on disk, so a resumed upload uses the current
		// length.
		item.totalSize = new File(path).length();
		intent.putExtra("bytes_total", item.totalSize);
		intent.putExtra("bytes_completed", item.uploadedBytes);
		// The old status must be written before it is overwritten. Swapping these lines would send
		// UPLOADING, which selects no range header in the service.
		intent.putExtra("status", item.status.name());
		item.status = UploadSession.UploadStatus.UPLOADING;
		intent.putExtra("item_Identifier", item.item.fileName);
		activity.startService(intent);
	}

	@Override
	public void onMergeFailed(MediaKind mediaKind, Exception e) {
		this.callback.onError(e);
	}

}
