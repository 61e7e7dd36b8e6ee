/*
 * Implements the HTTP client on OkHttp. The constructor fixes default headers, base URL and
 * timeouts. Each verb method runs createRequestBuilder, which may overwrite the shared headers and
 * base URL from the call's options, then attaches a JSON body, derives a client with its own
 * connect timeout if asked, and hands off to sendRequest. sendRequest enqueues the call and
 * reports the outcome through the listener. Calls carry the caller's tag, so cancelRequestWithId
 * can find them in the dispatcher's queued and running lists.
 */
package com.dalsanor.onemobile.httpclientlib;

import android.util.Log;

import com.dalsanor.onemobile.httpclientlib.data.HttpHeader;
import com.dalsanor.onemobile.httpclientlib.data.HttpOptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OKClient extends HttpClient {

    private static final String TAG = HttpClient.class.getName();
    private final OkHttpClient client;
    /**
     * In milliseconds. 35000 (35 s) applies only when the constructor gets no options.
     */
    private int timeout = 35000;
    private String baseURL;
    /**
     * Default headers set on every request. Null when no HttpHeader was supplied, and then no
     * default headers are set.
     */
    private Headers headers = null;
    private boolean interceptorStatus = false;

    public static final MediaType MEDIA_TYPE_JSON
            = MediaType.parse("application/json; charset=utf-8");


    /**
     * When options are present, every setting is copied as given. A timeout of 0, the
     * HttpOptions.Builder default, therefore reaches OkHttp, which treats 0 as no timeout.
     */
    protected OKClient(HttpOptions options) {
        if (options != null) {
            headers = convertHeaders(options.getHeader());
            baseURL = options.getBaseURL();
            timeout = options.getTimeout();
            interceptorStatus = options.getInterceptorStatus();
        }
        // Both branches set the same four timeouts and differ only in the logging interceptor. It
        // is added as an application interceptor, so it runs once per call even across retries and
        // redirects.
        if (interceptorStatus) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingInterceptor())
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .callTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .callTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    /**
     * Builds the fixed three-header set with Content-Type always application/json. OkHttp's
     * Headers.Builder.add throws on a null value, so an HttpHeader missing its API key or
     * authorization fails here rather than at send time.
     */
    private Headers convertHeaders(HttpHeader header) {
        if (header == null) {
            return null;
        }
        return new Headers.Builder()
                .add("x-api-keys", header.getXApiKey())
                .add("Content-Type", "application/json")
                .add("Authorization", header.getAuthorization())
                .build();
    }

    @Override
    public void get(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag) {

        // A null builder means there is no base URL or no path. The method then returns without
        // ever calling the listener.
        Request.Builder requestBuilder = createRequestBuilder(url, options, tag);
        if (requestBuilder == null) return;
        Request request = requestBuilder.get().build();

        // Stays null unless the options carry a positive timeout, and then sendRequest uses the
        // shared client. The derived client overrides only the connect timeout and keeps the other
        // three. It shares the parent's dispatcher, so cancelRequestWithId still finds its calls.
        OkHttpClient okHttpClient = null;
        if (options != null) {
            int timeout = options.getTimeout();
            if (timeout > 0) {
                okHttpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();

            }
        }
        sendRequest(okHttpClient, request, responseListener);
    }

    @Override
    public void patch(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag) {

        Request.Builder requestBuilder = createRequestBuilder(url, options, tag);
        if (requestBuilder == null) return;

        // Bodies are always sent as UTF-8 application/json, whatever the options say; a null body is sent empty.
        Request request = requestBuilder
                .patch(RequestBody.create(MEDIA_TYPE_JSON, body == null ? "" : body))
                .build();

        OkHttpClient okHttpClient = null;
        if (options != null) {
            int timeout = options.getTimeout();
            if (timeout > 0) {
                okHttpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
            }
        }
        sendRequest(okHttpClient, request, responseListener);
    }


    @Override
    public void post(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag) {

        Request.Builder requestBuilder = createRequestBuilder(url, options, tag);
        if (requestBuilder == null) return;

        // Same flow as patch: a JSON body, empty when body is null, then the optional per-call
        // client.
        Request request = requestBuilder
                .post(RequestBody.create(MEDIA_TYPE_JSON, body == null ? "" : body))
                .build();

        OkHttpClient okHttpClient = null;
        if (options != null) {
            int timeout = options.getTimeout();
            if (timeout > 0) {
                okHttpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
            }
        }
        sendRequest(okHttpClient, request, responseListener);
    }

    @Override
    public void put(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag) {

        Request.Builder requestBuilder = createRequestBuilder(url, options, tag);
        if (requestBuilder == null) return;

        Request request = requestBuilder
                .put(RequestBody.create(MEDIA_TYPE_JSON, body == null ? "" : body))
                .build();

        OkHttpClient okHttpClient = null;
        if (options != null) {
            int timeout = options.getTimeout();
            if (timeout > 0) {
                okHttpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
            }
        }
        sendRequest(okHttpClient, request, responseListener);
    }

    @Override
    public void delete(String url, String body, HttpOptions options, final IHttpResponseListener responseListener, Object tag) {
        Request.Builder requestBuilder = createRequestBuilder(url, options, tag);
        if (requestBuilder == null) return;
        // DELETE also carries a JSON body here, empty when body is null.
        Request request = requestBuilder
                .delete(RequestBody.create(MEDIA_TYPE_JSON, body == null ? "" : body))
                .build();
        OkHttpClient okHttpClient = null;
        if (options != null) {
            int timeout = options.getTimeout();
            if (timeout > 0) {
                okHttpClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
            }
        }
        sendRequest(okHttpClient, request, responseListener);
    }

    /**
     * Applies per-call options before building. A non-null header or a non-empty base URL replaces
     * the instance fields, so it stays in force for later calls on this shared client, including
     * calls without options.
     */
    private Request.Builder createRequestBuilder(String url, HttpOptions options, Object tag) {

        if (options != null) {
            HttpHeader httpHeader = options.getHeader();
            if (httpHeader != null) {
                headers = convertHeaders(httpHeader);
            }
            String baseURL = options.getBaseURL();
            if (baseURL != null && !baseURL.isEmpty()) {
                this.baseURL = baseURL;
            }
            int timeOut = options.getTimeout();
            if (timeOut > 0) {
                timeout = timeOut;
            }
        }

        if (baseURL == null || baseURL.isEmpty() || url == null)
            return null;

        Request.Builder builder = new Request.Builder().tag(tag);

        // Plain concatenation with no slash added. A base ending in "/v1" with url "/items" gives
        // ".../v1/items", while url "items" gives ".../v1items".
        builder.url(baseURL + url);

        // headers() replaces the builder's whole header set with the shared defaults.
        if (headers != null)
            builder.headers(headers);

        return builder;
    }

    /**
     * Uses the derived client if one was passed, otherwise the shared one, and enqueues the call.
     * OkHttp runs the callback on its own background threads, not the caller's, so listeners must
     * hand UI work back themselves.
     */
    private void sendRequest(OkHttpClient okHttpClient, Request request, final IHttpResponseListener responseListener) {

        OkHttpClient callClient;
        if (okHttpClient == null) {
            callClient = client;
        } else {
            callClient = okHttpClient;
        }
        callClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellations land here. The listener receives only
                // the exception's localized message.
                if (responseListener != null) {
                    responseListener.onHttpFailed(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body, releasing the connection, after string() has
                // read it once.
                try (ResponseBody responseBody = response.body()) {
                    // isSuccessful is true only for status codes 200 to 299.
                    if (!response.isSuccessful()) {
                        if (responseListener != null) {
                            String error = "";
                            if (responseBody != null) {
                                error = responseBody.string();
                            }
                            // Wraps the status and raw body in a JSON-shaped string with the body
                            // inserted unquoted, as is. Code 404 with body {"msg":"x"} gives
                            // {"status": "404", "apiResponse":{"msg":"x"}}.
                            responseListener.onHttpFailed("{\"status\": " + "\"" + response.code() + "\", \"apiResponse\":" + error + "}");
                        }
                    } else {
                        if (responseListener != null) {
                            responseListener.onHttpResponse(responseBody.string());
                        }
                    }
                }
            }
        });
    }


    /**
     * Matches on tag.toString() ignoring case, so "Login" cancels a call tagged "login". Both
     * queued and running calls are checked. Cancelled calls finish through onFailure.
     */
    @Override
    public void cancelRequestWithId(String requestTAG) {
        for (Call call : client.dispatcher().queuedCalls()) {
            cancelCall(call, requestTAG);
        }
        for (Call call : client.dispatcher().runningCalls()) {
            cancelCall(call, requestTAG);
        }
    }
    private void cancelCall(Call call, String reqTAG) {
        if (call != null) {
            Request request = call.request();
            if (request != null) {
                // Calls with a null tag are skipped.
                if (request.tag() != null && request.tag().toString().equalsIgnoreCase(reqTAG))
                    call.cancel();
            }
        }
    }


    /**
     * Logs at error level before and after each call. The response line shows the final URL after
     * any redirects. Elapsed time is nanoseconds divided by 1e6, so 250,000,000 ns prints 250.0
     * milliseconds.
     */
    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long t1 = System.nanoTime();
            Log.e(TAG, "Request URL: " + request.url().toString());
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            Log.e(TAG, "Response URL: " + response.request().url().toString() + ", Time taken: " + ((t2 - t1) / 1e6));
            return response;
        }
    }
}
