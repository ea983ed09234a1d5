/*
 * Response listener typed for Apache HttpResponse responses.
 */
package app.upload;

import org.apache.http.HttpResponse;

public interface HttpResponseListener extends ResponseListener<HttpResponse> {
}
