package app.upload;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.webapp.WebAppConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client for its API server. A relative path resolves against kGalveraAPIURLKey.
 * Requests run off the main thread and the answer reaches the listener on it, read in the form
 * the listener's type asks for: JsonObjectListener, JsonArrayListener, StringListener,
 * StreamListener (the whole body, buffered) or HttpResponseListener (the response, any status).
 * For the other forms a status of 400 or more is a failure.
 */
public final class GalveraRequest {

    public enum HttpMethod {
        GET, POST, PUT
    }

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static CloseableHttpClient client;

    private GalveraRequest() {
    }

    /** The URL with key=value added to its query. */
    public static String buildUrl(String url, String key, String value) {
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
            default:
                return new HttpGet(url);
        }
    }

    /** body: null, a JSONObject (sent as JSON) or an HttpEntity. */
    public static void send(HttpMethod method, String pathOrUrl, Object body, ResponseListener listener) {
        HttpUriRequest request = createRequest(method, pathOrUrl);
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
                    HttpResponse response = client().execute(request);
                    result = read(response, listener);
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                    return;
                }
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
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    private static synchronized CloseableHttpClient client() {
        if (client == null) {
            client = HttpClients.createDefault();
        }
        return client;
    }

    private static Object read(HttpResponse response, final ResponseListener listener) throws Exception {
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        if (listener instanceof HttpResponseListener) {
            return response;
        }
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
            throw new IOException("HTTP " + status + ": " + readResponseBody(response));
        }
        if (listener instanceof StreamListener) {
            return new ByteArrayInputStream(readAll(response, listener));
        }
        String body = readResponseBody(response);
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
