/*
 * Wraps an HttpEntity so that sending its body reports upload progress to a ResponseListener.
 * Every entity method delegates to the wrapped entity except writeTo. writeTo routes the bytes
 * through ProgressOutputStream, which counts them and calls onProgress with the running total.
 */
package app.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class ProgressHttpEntity implements HttpEntity {

	public HttpEntity wrapped;

	public ResponseListener<?> listener;

	public <T> ProgressHttpEntity(HttpEntity wrapped, ResponseListener<T> listener) {
		this.wrapped = wrapped;
		this.listener = listener;
	}

	@Override
	public final void consumeContent() throws IOException {
		wrapped.consumeContent();
	}

	@Override
	public final InputStream getContent() throws IOException {
		return wrapped.getContent();
	}

	@Override
	public final Header getContentEncoding() {
		return wrapped.getContentEncoding();
	}

	@Override
	public final long getContentLength() {
		return wrapped.getContentLength();
	}

	@Override
	public final Header getContentType() {
		return wrapped.getContentType();
	}

	@Override
	public final boolean isChunked() {
		return wrapped.isChunked();
	}

	@Override
	public final boolean isRepeatable() {
		return wrapped.isRepeatable();
	}

	@Override
	public final boolean isStreaming() {
		return wrapped.isStreaming();
	}

	@Override
	public final void writeTo(OutputStream outputStream) throws IOException {
		// Each call makes a new counting stream, so a repeatable entity that is written twice
		// counts from zero each time.
		wrapped.writeTo(new ProgressOutputStream(outputStream, listener));
	}

	public final class ProgressOutputStream extends OutputStream {

		public OutputStream out;

		/**
		 * Running total of bytes handed to out; this is the value passed to onProgress.
		 */
		public long bytesWritten;

		/**
		 * Total at the last report; it starts at zero, so the first report needs more than 1000
		 * bytes.
		 */
		public long lastReported;

		public ResponseListener<?> listener;

		public <T> ProgressOutputStream(OutputStream out, ResponseListener<T> listener) {
			this.out = out;
			this.listener = listener;
		}

		@Override
		public final void close() throws IOException {
			out.close();
		}

		public final void notifyProgress() {
			if (listener != null) {
				// Reports once more than 1000 bytes have passed since the last report. For
				// example, 600-byte writes report at 1200 and 2400 but not at 600 or 1800. A final
				// stretch of 1000 bytes or fewer is never reported.
				if (bytesWritten - lastReported > 1000) {
					lastReported = bytesWritten;
					listener.onProgress(bytesWritten);
				}
			}
		}

		@Override
		public final void flush() throws IOException {
			out.flush();
		}

		@Override
		public final void write(int oneByte) throws IOException {
			out.write(oneByte);
			bytesWritten += 1;
			notifyProgress();
		}

		@Override
		public final void write(byte[] buffer) throws IOException {
			out.write(buffer);
			bytesWritten += buffer.length;
			notifyProgress();
		}

		@Override
		public final void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
			bytesWritten += count;
			notifyProgress();
		}
	}
}
