/*
 * Exposes a React Native module that sends GET, POST, PATCH, PUT and DELETE calls through an HTTP
 * client and settles each JavaScript promise from the client's callbacks. setupRestClient must run
 * first. It builds the client from the stored base URL, timeout, authorization and logging
 * settings. Each request method copies the current client, timeout and cancel token into a
 * SingleTimerParams at call time. invokeThread schedules a SingleTimerHandler with that snapshot
 * on a pool of daemon threads, and the handler converts any body with Utils and dispatches by
 * method. A ResponseListener then resolves with the parsed JSON or rejects with a code derived
 * from the failure text.
 */
package com.valvora;

import android.util.Log;

import com.dalsanor.onemobile.httpclientlib.HttpClient;
import com.dalsanor.onemobile.httpclientlib.IHttpClient;
import com.dalsanor.onemobile.httpclientlib.IHttpResponseListener;
import com.dalsanor.onemobile.httpclientlib.data.HttpHeader;
import com.dalsanor.onemobile.httpclientlib.data.HttpOptions;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class APIHandler extends ReactContextBaseJavaModule {

    private static final String TAG = APIHandler.class.getName();

    private ReactApplicationContext reactContext = null;

    private IHttpClient client = null;
    /**
     * Sent as the Authorization header. It is kept across setupRestClient calls that omit the key.
     */
    private String authorization = "";
    /**
     * In milliseconds, so 35000 is 35 seconds. It is also the starting value in listeners and
     * params objects.
     */
    private int DEFAULT_TIMEOUT = 35000;
    /**
     * Replaced by the "timeout" option. It is passed to the client and also to each
     * ResponseListener, which uses it to word the timeout error.
     */
    private int timeout = DEFAULT_TIMEOUT;

    private String path = "";
    private String baseURL = "";

    /**
     * Core size of the scheduled pool, so at most 11 handlers run at the same time and later ones
     * wait in its queue.
     */
    private int poolSize = 11;
    /**
     * Shared by every new request as its cancel token until setupRestClient clears it or
     * getCancelToken replaces it.
     */
    private Object cancelToken = null;
    private boolean logging = false;

    /**
     * Daemon threads, so idle pool threads do not keep the process from exiting.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);

            return thread;
        }
    };

    private ScheduledExecutorService timer;

    public APIHandler(ReactApplicationContext reactContext) {
        super(reactContext);
        // Pool creation errors are logged, not rethrown, so the module is still constructed.
        try {
            timer = Executors.newScheduledThreadPool(poolSize, threadFactory);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Only keys present in options overwrite the stored settings, and absent keys keep earlier
     * values. A second call with just {timeout: 5000} keeps the previous base URL and
     * authorization. A new client is built on every call, and requests already queued keep the
     * client they captured.
     */
    @ReactMethod
    void setupRestClient(ReadableMap options) {
        // A null map leaves the client and all settings unchanged.
        if(options == null) {
            return;
        }

        try {
            if (options.hasKey("authorization")) {
                this.authorization = options.getString("authorization");
            }
            if (options.hasKey("timeout")) {
                this.timeout = options.getInt("timeout");
            }
            if (options.hasKey("baseURL")) {
                this.baseURL = options.getString("baseURL");
            }
            if (options.hasKey("path")) {
                this.path = options.getString("path");
            }
            if (options.hasKey("logging")) {
                this.logging = options.getBoolean("logging");
            }

            HttpHeader httpHeader = new HttpHeader.Builder()
                    .whthXApiKey("")
                    .withAuthorization(authorization)
                    .build();
            HttpOptions httpOptions = new HttpOptions.Builder()
                    .withBaseURL(baseURL)
                    .withTimeout(timeout)
                    .withHttpHeader(httpHeader)
                    .withInterceptorStatus(logging)
                    .build();
            this.client = HttpClient.create(httpOptions);

            // Clearing the shared token makes invokeThread create a fresh one for the next
            // request.
            this.cancelToken = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in setupRestClient: " + e.getLocalizedMessage());
        }
    }

    /**
     * Creates a new token object, which all following requests share, and returns its toString
     * text to JavaScript for a later cancelRequest.
     */
    @ReactMethod
    void getCancelToken(Promise promise) {
        this.cancelToken = new Object();
        promise.resolve(this.cancelToken.toString());
    }

    /**
     * Before setupRestClient there is no client and nothing to cancel.
     */
    @ReactMethod
    void cancelRequest(String cancelToken, Promise promise) {
        if (client != null) client.cancelRequestWithId(cancelToken);
        promise.resolve(null);
    }

    /**
     * Each request method snapshots the client, timeout and current token when it is called, so a
     * later setupRestClient does not change a request that is already queued.
     */
    @ReactMethod
    void get(String path, ReadableMap createOptions, Promise promise) {
        invokeThread(new SingleTimerParams(promise, MethodType.GET, path, createOptions, client, timeout, this.cancelToken));
    }
    @ReactMethod
    void post(String path, ReadableMap data, ReadableMap createOptions, Promise promise) {
        invokeThread(new SingleTimerParams(promise, MethodType.POST, path, data, createOptions, client, timeout, this.cancelToken));
    }
    @ReactMethod
    void patch(String path, ReadableMap data, ReadableMap createOptions, Promise promise) {
        invokeThread(new SingleTimerParams(promise, MethodType.PATCH, path, data, createOptions, client, timeout, this.cancelToken));
    }
    @ReactMethod
    void put(String path, ReadableMap data, ReadableMap createOptions, Promise promise) {
        invokeThread(new SingleTimerParams(promise, MethodType.PUT, path, data, createOptions, client, timeout, this.cancelToken));
    }
    @ReactMethod
    void delete(String path, ReadableMap createOptions, Promise promise) {
        invokeThread(new SingleTimerParams(promise, MethodType.DELETE, path, createOptions, client, timeout, this.cancelToken));
    }

    /**
     * A request without a token gets a new one, which is also stored in the shared field so later
     * requests reuse it. For example, after setupRestClient the first get creates token A, and the
     * next post also carries A.
     */
    void invokeThread(SingleTimerParams params) {
        try {
            if(params != null && params.cancelToken == null) {
                this.cancelToken = new Object();
                params.cancelToken = this.cancelToken;
            }
            SingleTimerHandler task = new SingleTimerHandler(params);
            // Every request waits one second before its handler runs on the pool.
            timer.schedule(task, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public String getName() {
        return "APIHandler";
    }

    /**
     * Settles one request's promise from the client callbacks. The timeout is kept only to word
     * the timeout error message.
     */
    private class ResponseListener  implements IHttpResponseListener{

        Promise promise = null;
        int timeout = DEFAULT_TIMEOUT;

        public ResponseListener(Promise promise, int timeout){
            this.promise = promise;
            this.timeout = timeout;
        }

        @Override
        public void onHttpResponse(String data) {
            try {
                Log.e(TAG, "onHttpResponse" + data);
                // Parsing fails for a body that is not a JSON object, such as plain text or a JSON
                // array, and the catch then wraps that body.
                JSONObject jsonObject = new JSONObject(data);
                WritableMap valueMap = Utils.jsonToReact(jsonObject);
                promise.resolve(valueMap);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                // The fallback {status: 200, data: raw text} makes sure a success still resolves.
                WritableMap valueMap = new WritableNativeMap();
                valueMap.putInt("status", 200);
                valueMap.putString("data", data);
                promise.resolve(valueMap);
            }
        }

        @Override
        public void onHttpFailed(String data) {
            try {
                Log.e(TAG, "onHttpFailed" + data);
                // Failure text carrying a JSON status other than 100 rejects with that status as
                // the code. For example, {"status":"404",...} rejects with code "404" and the raw
                // text.
                String errorStatus = getStatusFromMessage(data);
                if (!errorStatus.equalsIgnoreCase("100")) {
                    promise.reject(errorStatus, data);
                } else {
                    if (checkTimeoutError(data)){
                        promise.reject("101","timeout of "+timeout+"ms exceeded");
                    }else if(checkGatewayTimeout(data)){
                        promise.reject("101","API gateway timeout");
                    } else {
                        promise.reject("102", "Network Error");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                // An error during classification still rejects, with code 100 and the raw text.
                promise.reject("100", data);
            }
        }

        /**
         * Returns the "status" field of the failure text read as JSON, or "100" when the text is
         * not a JSON object or has no status. The text first goes through
         * Utils.convertMessageFieldValToSingleDoubleQuotes.
         */
        public String getStatusFromMessage(String message) {
            String status = "100";
            try {
                message = Utils.convertMessageFieldValToSingleDoubleQuotes(message);
                // A key with no value, as in {"status":"500","apiResponse":}, is not valid JSON.
                // Every ":}" is turned into ":\"\"}", which gives "apiResponse":"" so the status
                // can still be read.
                if(message.replace("\"", "").contains("apiResponse:}") && message.contains("status")) {
                    Log.e(TAG, "Special handling for missing apiResponse value");
                    message = message.replace(":}", ":\"\"}");
                }
                JSONObject jsonObject = new JSONObject(message);
                status = jsonObject.getString("status");
            } catch (Exception e) {
                Log.e(TAG, "Method getStatusFromMessage catch: " + message +", message: "+ e.getLocalizedMessage());
            }
            return status;
        }

        /**
         * True only for text that starts with lowercase "failed to connect to" and ends in "ms",
         * such as "failed to connect to host after 35000ms". The prefix test is case-sensitive.
         */
        public boolean checkTimeoutError(String message){
            boolean status = false;
            try {
                if(message != null && !message.equalsIgnoreCase("")){
                    if (message.startsWith("failed to connect to")&& message.endsWith("ms")){
                        status = true;
                    }
                }
            } catch (Exception e) {

            }
            return status;
        }

        /**
         * True only when the whole text is "timeout", ignoring case. Text that merely contains the
         * word does not match.
         */
        public boolean checkGatewayTimeout(String message){
            boolean status = false;
            try {
                if(message != null){
                    if (message.equalsIgnoreCase("timeout")){
                        status = true;
                    }
                }
            } catch (Exception e) {

            }
            return status;
        }

        public boolean checkNetworkError(String message){
            boolean status = false;
            try {
                if(message != null && !message.equalsIgnoreCase("")){
                    if (message.startsWith("Unable to resolve host")&& message.endsWith("No address associated with hostname")){
                        status = true;
                    }else if(message.startsWith("Failed to connect to")){
                        status = true;
                    }
                }
            } catch (Exception e) {
            }
            return status;
        }
    }

    /**
     * Runs one queued request. A request that is not sent, or whose dispatch throws, rejects with "100".
     */
    private class SingleTimerHandler implements Runnable {
        public SingleTimerParams params = null;

        public SingleTimerHandler(SingleTimerParams params){
            this.params = params;
        }

        void getMethod() {
            // Not sent when there is no client, for example before setupRestClient has been called.
            // GET and DELETE send an empty body.
            if(params != null && params.promise != null && params.client != null) {
                ResponseListener responseListener = new ResponseListener(params.promise, params.timeout);
                params.client.get(params.path, "", null, responseListener, params.cancelToken);
            } else {
                rejectNotSent();
            }
        }

        /**
         * POST, PATCH and PUT also need a body. A null data map rejects as not sent rather than
         * sending an empty body.
         */
        void postMethod() {
            if(params != null && params.promise != null && params.client != null && params.data != null) {
                ResponseListener responseListener = new ResponseListener(params.promise, params.timeout);
                try {
                    // If conversion fails, the error is logged, no request is sent and the promise rejects.
                    JSONObject jsonObject = Utils.reactToJSON(params.data);
                    // Nested maps and arrays in data are converted recursively, so the body is a
                    // single JSON object string.
                    params.client.post(params.path, jsonObject.toString(), null, responseListener, params.cancelToken);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    params.promise.reject("100", e.getLocalizedMessage());
                }
            } else {
                rejectNotSent();
            }
        }

        void patchMethod() {
            if(params != null && params.promise != null && params.client != null && params.data != null) {
                ResponseListener responseListener = new ResponseListener(params.promise, params.timeout);
                try {
                    JSONObject jsonObject = Utils.reactToJSON(params.data);
                    params.client.patch(params.path, jsonObject.toString(), null, responseListener, params.cancelToken);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    params.promise.reject("100", e.getLocalizedMessage());
                }
            } else {
                rejectNotSent();
            }
        }

        void putMethod() {
            if(params != null && params.promise != null && params.client != null && params.data != null) {
                try {
                    JSONObject json = Utils.reactToJSON(params.data);
                    ResponseListener responseListener = new ResponseListener(params.promise, params.timeout);
                    params.client.put(params.path, json.toString(), null, responseListener, params.cancelToken);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    params.promise.reject("100", e.getLocalizedMessage());
                }
            } else {
                rejectNotSent();
            }
        }

        void deleteMethod() {
            if(params != null && params.promise != null && params.client != null) {
                ResponseListener responseListener = new ResponseListener(params.promise, params.timeout);
                params.client.delete(params.path, "", null, responseListener, params.cancelToken);
            } else {
                rejectNotSent();
            }
        }

        /**
         * Does nothing when there is no promise to settle.
         */
        void rejectNotSent() {
            if (params != null && params.promise != null) {
                params.promise.reject("100", "Request not sent: no REST client or no data");
            }
        }

        @Override
        public void run(){
            try {
                if(params != null) {
                    Log.e(TAG, "Request" + params.methodType + ", " + params.path);
                    switch (this.params.methodType) {
                        case GET:
                            getMethod();
                            break;
                        case POST:
                            postMethod();
                            break;
                        case PATCH:
                            patchMethod();
                            break;
                        case PUT:
                            putMethod();
                            break;
                        case DELETE:
                            deleteMethod();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                params.promise.reject("100", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Holds one request's inputs as the module saw them at call time. Only invokeThread fills in
     * cancelToken afterwards.
     */
    private class SingleTimerParams {
        public Promise promise = null;
        public MethodType methodType = MethodType.GET;
        public String path = "";
        ReadableMap data = null;
        public ReadableMap config = null;
        public IHttpClient client = null;
        public int timeout = DEFAULT_TIMEOUT;
        public Object cancelToken = null;

        /**
         * Used for GET and DELETE, which send no body, so data stays null.
         */
        public SingleTimerParams( Promise promise, MethodType methodType,
                                  String path, ReadableMap createOptions, IHttpClient client,
                                  int timeout, Object cancelToken) {
            this.promise = promise;
            this.methodType = methodType;
            this.path = path;
            this.config = createOptions;
            this.client = client;
            this.timeout = timeout;
            this.cancelToken = cancelToken;
        }

        /**
         * Used for POST, PATCH and PUT, which carry a body map.
         */
        public SingleTimerParams( Promise promise, MethodType methodType,
                                  String path, ReadableMap data, ReadableMap createOptions,
                                  IHttpClient client, int timeout, Object cancelToken) {
            this.promise = promise;
            this.methodType = methodType;
            this.path = path;
            this.config = createOptions;
            this.client = client;
            this.data = data;
            this.timeout = timeout;
            this.cancelToken = cancelToken;
        }
    }

    enum MethodType {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }
}
