/*
 * Builds Apache request objects for the API server, then carries them out itself over
 * HttpURLConnection on a shared worker pool. execute() runs perform(), which sends the method,
 * headers and any entity, buffers the full reply and wraps it back into an HttpResponse. read()
 * then turns that response into the object the listener's type asks for. The result or the
 * exception is posted once to the main handler. readAll() posts its progress calls before the
 * result, so every onProgress arrives before onSuccess.
 */
package app.upload;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.webapp.WebAppConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client for its API server. A relative path resolves against kGalveraAPIURLKey.
 * Requests run off the main thread and the answer reaches the listener on it, read in the form
 * the listener's type asks for: JsonObjectListener, JsonArrayListener, StringListener,
 * StreamListener (the whole body, buffered) or HttpResponseListener (the response, any status).
 * For the other forms a status of 400 or more is a failure. Requests go out through the
 * platform's HttpURLConnection: the platform's own legacy org.apache.http.conn classes stand in
 * the way of HttpClient's connection layer.
 */
public final class GalveraRequest {

    public enum HttpMethod {
        GET, POST, PUT
    }

    /**
     * Grows a thread for each concurrent request and reuses idle ones; all requests share these
     * threads.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    /**
     * All listener calls go through this handler, in the order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GalveraRequest() {
    }

    /** The URL with key=value added to its query. */
    public static String buildUrl(String url, String key, String value) {
        // Uri.Builder percent-encodes the key and value; an existing query keeps its parameters,
        // and this one is added after them.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    /** The URL with each parameter added to its query. */
    public static String buildUrl(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /** The URL with one more path segment, e.g. (".../connect", "twitter") → ".../connect/twitter". */
    public static String buildUrl(String url, String segment) {
        return Uri.parse(url).buildUpon().appendPath(segment).build().toString();
    }

    /** An absolute URL as it is; a path under the API server's URL. */
    public static String resolveUrl(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        String api = WebAppConfig.getUrl("kGalveraAPIURLKey");
        // Avoids a double slash: a base ending in "/v1/" with "/me" gives ".../v1/me". In every
        // other case the two are joined as they are, so "/v1" and "me" give "/v1me".
        if (api.endsWith("/") && pathOrUrl.startsWith("/")) {
            return api + pathOrUrl.substring(1);
        }
        return api + pathOrUrl;
    }

    public static HttpUriRequest createRequest(HttpMethod method, String pathOrUrl) {
        String url = resolveUrl(pathOrUrl);
        switch (method) {
            case POST:
                return new HttpPost(url);
            case PUT:
                return new HttpPut(url);
            // Any method other than POST and PUT becomes a GET.
            default:
                return new HttpGet(url);
        }
    }

    /** body: null, a JSONObject (sent as JSON) or an HttpEntity. */
    public static void send(HttpMethod method, String pathOrUrl, Object body, ResponseListener listener) {
        HttpUriRequest request = createRequest(method, pathOrUrl);
        // A GET cannot carry an entity, so a body given with GET is dropped; anything that is not
        // an HttpEntity is sent as its toString() with a JSON content type.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity entity = body instanceof HttpEntity ? (HttpEntity) body
                    : new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        execute(request, listener);
    }

    public static void execute(final HttpUriRequest request, final ResponseListener listener) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = read(perform(request), listener);
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                    return;
                }
                // A final copy so the posted runnable can capture it.
                final Object answer = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(answer);
                    }
                });
            }
        });
    }

    public static String readResponseBody(HttpResponse response) throws IOException {
        // An absent entity reads as ""; otherwise the body is decoded as UTF-8 unless the entity's
        // content type names a charset.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /** Sends the request and reads the whole answer, whatever its status. */
    public static HttpResponse perform(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        // Redirects are not followed, so a 3xx comes back as it is and read() counts it as a
        // success.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(request.getMethod());
        for (Header header : request.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        // Only POST and PUT requests can carry a body here.
        HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        if (entity != null) {
            connection.setDoOutput(true);
            if (entity.getContentType() != null) {
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            // A known length is streamed with a Content-Length; an unknown (negative) length goes
            // chunked with the default chunk size.
            if (entity.getContentLength() >= 0) {
                connection.setFixedLengthStreamingMode(entity.getContentLength());
            } else {
                connection.setChunkedStreamingMode(0);
            }
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
        }
        int status = connection.getResponseCode();
        // For 400 and above the body is on the error stream, which can be null; the body is then
        // left empty.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end, which ends the loop; the whole body is held in
                // memory.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line appears in the header map under a null key and is skipped.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    response.addHeader(field.getKey(), value);
                }
            }
        }
        // The copied body becomes a byte entity, so readResponseBody() and readAll() read it from
        // memory without the connection.
        ByteArrayEntity content = new ByteArrayEntity(body.toByteArray());
        content.setContentType(connection.getContentType());
        response.setEntity(content);
        // The connection is closed only after the body has been copied in full.
        connection.disconnect();
        return response;
    }

    private static Object read(HttpResponse response, final ResponseListener listener) throws Exception {
        // This listener type gets the response before the status check, so it sees 4xx and 5xx
        // answers too.
        if (listener instanceof HttpResponseListener) {
            return response;
        }
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
            // The error text carries the status and the body, e.g. "HTTP 404: not found".
            throw new IOException("HTTP " + status + ": " + readResponseBody(response));
        }
        if (listener instanceof StreamListener) {
            return new ByteArrayInputStream(readAll(response, listener));
        }
        String body = readResponseBody(response);
        // The types are checked in this order; a listener that is none of these gets the body as a
        // String.
        if (listener instanceof JsonObjectListener) {
            return new JSONObject(body);
        }
        if (listener instanceof JsonArrayListener) {
            return new JSONArray(body);
        }
        return body;
    }

    /** The body's bytes, telling the listener how many have arrived. */
    private static byte[] readAll(HttpResponse response, final ResponseListener listener) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (response.getEntity() != null) {
            try (InputStream in = response.getEntity().getContent()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                    // Totals are cumulative: reads of 8192 and then 100 bytes post 8192 and then
                    // 8292.
                    final long total = bytes.size();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(total);
                        }
                    });
                }
            }
        }
        return bytes.toByteArray();
    }
}
