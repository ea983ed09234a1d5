package app.upload;

/**
 * Callback for an asynchronous request; onProgress receives the total bytes written so far, not
 * the increase. T is the form the response is read in (see GalveraRequest); onSuccess receives
 * it as an Object.
 */
public interface ResponseListener<T> {

	void onSuccess(Object response);

	void onProgress(long completed);

	void onFailure(Exception e);
}
