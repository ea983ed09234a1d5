/*
 * Downloads one resource to a file named by cacheKey in the prefetch folder and serves it to a web
 * view afterward. The HTTP response arrives in onSuccess, which keeps the body's MIME type and
 * posts its stream to the main thread, where a SaveStreamTask copies it to the file in the
 * background. The pending flag links the two sides: buildResponse returns null until the copy has
 * finished, then wraps the file. cacheKey must be set before getFile is first called, because the
 * file path is fixed at that point.
 */
package app.upload;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebResourceResponse;

import app.device.GalveraLog;
import app.model.FileCache;
import app.webapp.WebAppConfig;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Prefetch implements HttpResponseListener {
	/**
	 * Locked by notifyReady and notifyError while they walk it.
	 */
	public ArrayList<Object> callbacks = new ArrayList();
	public String cacheKey;
	public File file;
	public String mimeType;
	/**
	 * Cleared only after a full copy to the file, so a failed download keeps buildResponse
	 * returning null.
	 */
	public boolean pending;

	public File getFile() {
		if (file == null) {
			// The path is built once and cached, so a later change to cacheKey does not move the
			// file.
			file = new File(FileCache.ensurePrefetchDir() + "/" + cacheKey);
		}
		return file;
	}

	@Override
	public void onProgress(long l) {
	}

	/** Keeps the fetched body, served later with the fetch's Content-Type. */
	@Override
	public void onSuccess(Object obj) {
		HttpResponse response = (HttpResponse) obj;
		int status = response.getStatusLine().getStatusCode();
		// Statuses of 400 and above go to onFailure; for example 404 is logged as "HTTP 404".
		if (status >= 400) {
			onFailure(new IOException("HTTP " + status));
			return;
		}
		Header contentType = response.getFirstHeader("Content-Type");
		// Drops parameters, so "text/html; charset=utf-8" becomes "text/html".
		mimeType = contentType == null ? null : contentType.getValue().split(";")[0].trim();
		try {
			// AsyncTask.execute must be called on the main thread, which is why starting the copy
			// is posted through this handler.
			WebAppConfig.createMainHandler().post(new PrefetchStarter(response.getEntity().getContent()));
		} catch (IOException e) {
			onFailure(e);
		}
	}

	public void notifyReady() {
		synchronized (this.callbacks) {
			for (Object object : this.callbacks) {
			}
		}
	}

	public WebResourceResponse buildResponse() {
		if (this.pending) {
			return null;
		}
		try {
			// A missing file gives null through the catch below, the same result as pending.
			WebResourceResponse webResourceResponse = new WebResourceResponse(this.mimeType, "UTF-8", new FileInputStream(getFile()));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Looked up reflectively; on failure the invoke below throws and is logged
				Method responseHeadersMethod = null;
				try {
					responseHeadersMethod = WebResourceResponse.class.getMethod("setResponseHeaders", Map.class);
				} catch (Exception ignored) {
				}
				try {
					Map hashMap = new HashMap();
					// The wildcard origin header allows scripts from other origins to read this
					// response.
					hashMap.put("Access-Control-Allow-Origin", "*");
					responseHeadersMethod.invoke(webResourceResponse, hashMap);
				} catch (Exception e) {
					GalveraLog.logError("Could not set headers for webresource");
					e.printStackTrace();
				}
			}
			return webResourceResponse;

		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public void onFailure(Exception e) {
		GalveraLog.logInfo("Prefetch for " + cacheKey + " received an error " + e.getMessage());
		notifyError();
	}

	public void notifyError() {
		synchronized (callbacks) {
			for (Object callback : callbacks) {
			}
		}
	}

	public final class PrefetchStarter implements Runnable {
		public InputStream inputStream;

		public PrefetchStarter(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public void run() {
			new SaveStreamTask(this.inputStream).execute();
		}
	}

	public final class SaveStreamTask extends AsyncTask<Void, Void, Void> {
		public InputStream input;

		public SaveStreamTask(InputStream inputStream) {
			this.input = inputStream;
		}

		@Override
		public final Void doInBackground(Void[] args) {
			return saveToFile();
		}

		public Void saveToFile() {
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(getFile());

				// Copies 1024 bytes at a time until read returns -1 at end of stream.
				final byte[] bytes = new byte[1024];
				while (true) {
					final int length = this.input.read(bytes);

					if (length != -1) {
						outputStream.write(bytes, 0, length);
					} else {
						break;
					}
				}

				// Set only after the last write, so buildResponse never serves a file that is
				// still being written.
				pending = false;
				notifyReady();
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				// Both streams are closed even after an IOException, and errors during closing are
				// ignored.
				if (this.input != null) {
					try {
						this.input.close();
					} catch (IOException ignore) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
	}
}
