package app.upload;

/**
 * Callback for an asynchronous request; onProgress receives the total bytes written so far, not
 * the increase.
 */
public interface ResponseListener<T> {

	void onSuccess(T response);

	void onProgress(long completed);

	void onFailure(Exception e);
}
