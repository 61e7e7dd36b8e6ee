/*
 * Reports network connectivity to React Native JavaScript, both as a repeated connectionChange
 * event and as one-off promise answers. Each check first tries a TCP connection to a probe host
 * and port read from Settings.Global. When that fails, HTTP and HTTPS probes against two
 * configurable URLs decide whether the active Android network is still reported. Both paths build
 * the same type, effectiveType and connected map through getConnectInfo. The periodic loop and the
 * single requests run on one shared scheduled pool and share the volatile connectionStatus, which
 * the single requests pass to the probes as the last known state. The probe URLs and user agent
 * are read once at construction, while the TCP host and port are read on every check.
 */
package com.torrilia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class NetInfoModule extends ReactContextBaseJavaModule {
    /**
     * Kept for the timer tasks and helpers, which read settings and system services through it.
     */
    ReactApplicationContext reactContext = null;

    private static final String TAG = "NetInfoModule";
    private static final String ERROR_CODE = "NetInfoModule_ERROR";
    private static final String CONNECTION_CHANGE = "connectionChange";

    /**
     * Last status computed by the periodic loop; volatile because timer threads write it while
     * bridge calls and single requests read it.
     */
    private volatile boolean connectionStatus = false;
    /**
     * Status from the previous loop run, used to spot a change; it lives on the module, so a
     * restarted loop compares against the old loop's last value.
     */
    private boolean prevConnectionStatus = false;

    /**
     * Number of initial loop runs that emit unconditionally: 150 runs at the 2-second period cover
     * about 300 seconds.
     */
    private static final int EMIT_COUNT_DOWN = 5 * 30;
    /**
     * Runs skipped between repeat emissions of an unchanged status; changeEmitInterval replaces it
     * at runtime.
     */
    private int EMIT_INTERVAL = 10;

    private Callback eventHandler = null;
    private String eventName = null;

    private static final String DEFAULT_HTTP_URL =
            "http://connectivitycheck.gstatic.com/generate_204";

    private static final String DEFAULT_HTTPS_URL =
            "https://www.google.com/generate_204";

    private static final String DEFAULT_OTHER_FALLBACK_URLS =
            "http://play.googleapis.com/generate_204";

    private static final String DEFAULT_FALLBACK_URL =
            "http://www.google.com/gen_204";

    private static final String DEFAULT_PROBE_HOST = "208.67.222.220";
    private static final int DEFAULT_PROBE_PORT = 53;
    private static final String PROBE_HOST_SETTING = "netinfo_probe_host";
    private static final String PROBE_PORT_SETTING = "netinfo_probe_port";

    private static final String DEFAULT_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.82 Safari/537.36";

    /**
     * Period of the connectionChange loop, and so the time unit of the emit counters.
     */
    private static int PING_DURATION_IN_SECONDS = 2;

    /**
     * Used for both the connect and the read timeout, so one HTTP probe can wait about 20 seconds
     * before counting as failed.
     */
    private static final int SOCKET_TIMEOUT_MS = 10000;
    /**
     * Response code kept when a probe throws; it is neither 200 nor 204, so a failed probe counts
     * as unreachable.
     */
    private static final int FAILED_CODE = 599;

    private final URL captivePortalHttpsUrl;
    private final URL captivePortalHttpUrl;
    private final String captivePortalUserAgent;

    private ScheduledExecutorService timer;
    private ScheduledFuture<?> pingTask = null;
    private ScheduledFuture<?> singlePingTask = null;
    private Promise singlePingPromise = null;
    // Shared by the single pings: only the first one reports the active network whatever the probes say.
    private boolean singlePingFirstTimeRun = true;

    private int poolSize = 11;

    /**
     * Daemon threads do not keep the JVM alive on their own.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    };

    public NetInfoModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;

        captivePortalUserAgent = getCaptivePortalUserAgent(context);
        captivePortalHttpsUrl = makeURL(getCaptivePortalServerHttpsUrl(context));
        captivePortalHttpUrl = makeURL(getCaptivePortalServerHttpUrl(context));
        // If pool creation throws, the error is only logged and timer stays null.
        try {
            timer = Executors.newScheduledThreadPool(poolSize, threadFactory);

        } catch (NullPointerException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return TAG;
    }

    /**
     * Periodic task behind connectionChange: each run computes the status and decides whether to
     * emit it. Its counters are per instance, so every startPingLoop begins a fresh count-down.
     */
    private class TimerHandler implements Runnable {
        private String eventName = null;
        private ReactApplicationContext context = null;
        private boolean firstTimeRun = true;
        private int emitCountDown = EMIT_COUNT_DOWN;
        private int emitCounter = 0;

        public TimerHandler(TimerParams params) {
            eventName = params.eventName;
            context = params.context;
            firstTimeRun = true;
        }

        public void run() {
            // Exceptions are caught here because the executor does not run a periodic task again
            // after it throws.
            try {
                boolean status = checkNetworkConnection();

                WritableMap connectionInfo = getConnectionStatus(status);

                // Only the connectionChange event proceeds; any other name returns before
                // connectionStatus is updated.
                if (connectionInfo == null || eventName == null ||
                        !eventName.equals(CONNECTION_CHANGE)) {
                    Log.e(TAG, "connectionInfo is null 1");
                    return;
                }

                connectionStatus = connectionInfo.getBoolean("connected");

                // A failed TCP check falls back to the HTTP probes. Here connectionStatus is
                // always false, so probeNetworks reports the active network when both probes
                // succeed, or on this loop's first fallback.
                if (status == false) {
                    connectionInfo = probeNetworks(context, firstTimeRun, connectionStatus);
                    if (connectionInfo == null || eventName == null ||
                            !eventName.equals(CONNECTION_CHANGE)) {
                        Log.e(TAG, "connectionInfo is null 2");
                        return;
                    }
                    connectionStatus = connectionInfo.getBoolean("connected");
                    // After the first fallback, later fallbacks need both probes to succeed.
                    firstTimeRun = false;
                }

                // Always emit during the initial count-down or on a status change;
                // otherwise emit only once every EMIT_INTERVAL runs.
                boolean sendEvent = false;
                // Worked example with defaults: after the count-down, a steady status emits every
                // 11th run. emitCounter climbs from 0 to 10 over ten silent runs, and the eleventh
                // emits and resets it, about every 22 seconds.
                if (emitCountDown > 0) {
                    emitCountDown --;
                    sendEvent = true;
                } else if (prevConnectionStatus != connectionStatus){
                    sendEvent = true;
                } else {
                    if (emitCounter < EMIT_INTERVAL){
                        emitCounter +=1;
                    } else {
                        sendEvent = true;
                        emitCounter = 0;
                    }
                }

                if (sendEvent == true){
                    sendEvent(context, eventName, connectionInfo);
                }

                // Recorded after every run, emitted or not, so the next run compares against the
                // latest status.
                prevConnectionStatus = connectionStatus;
            } catch (Exception ex) {
                Log.e(TAG, "Exception in run method: " + ex.getLocalizedMessage());
            }

        }

        /**
         * Delivers the map through React Native's device event emitter to JavaScript listeners of
         * eventName.
         */
        private void sendEvent(ReactApplicationContext reactContext,
                               String eventName,
                               WritableMap params) {

            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Carries the promise and context into a SingleTimerHandler.
     */
    private class SingleTimerParams {

        public Promise promise = null;
        public ReactApplicationContext context = null;

        public SingleTimerParams(ReactApplicationContext context, Promise promise) {
            this.promise = promise;
            this.context = context;
        }
    }

    /**
     * One-shot task behind getConnectionInfo: it resolves the promise with a status map computed
     * when it runs.
     */
    private class SingleTimerHandler implements Runnable {
        private Promise promise = null;
        private ReactApplicationContext context = null;
        private boolean singleConnectionStatus = false;

        public SingleTimerHandler(SingleTimerParams params) {
            promise = params.promise;
            context = params.context;
        }

        public void run() {
            try {
                boolean status = checkNetworkConnection();

                WritableMap connectionInfo = null;

                // A successful TCP check reads the active network directly; otherwise the probes
                // decide, comparing against the loop's last connectionStatus.
                if (status == true) {
                    connectionInfo = getConnectionStatus(status);
                } else {
                    // When connectionStatus is true, the result is always type none. When it is
                    // false, the active network is reported if both probes succeed or on the first
                    // single request.
                    connectionInfo = probeNetworks(context, singlePingFirstTimeRun, connectionStatus);
                }

                if (connectionInfo == null || promise == null) {
                    return;
                }

                // Cleared only once a map is produced, so a run that returns early leaves the
                // first-request case to the next request.
                singlePingFirstTimeRun = false;

                singleConnectionStatus = connectionInfo.getBoolean("connected");

                promise.resolve(connectionInfo);

            } catch (Exception ex) {
                Log.e(TAG, "Exception in run method: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Carries the context and event name into a TimerHandler.
     */
    private class TimerParams {
        public String eventName;
        public ReactApplicationContext context;

        public TimerParams(ReactApplicationContext context, String eventName) {
            this.eventName = eventName;
            this.context = context;
        }
    }

    @ReactMethod
    void getConnectionInfo(Promise promise) {
        startSinglePing(promise);
    }

    @ReactMethod
    void changeEmitInterval(String interval) {
        Log.e(TAG, "=========> changeEmitInterval " + interval);

        try {
            // A value that does not parse as an integer is logged and the previous interval kept.
            // A running TimerHandler reads the field on each run, so the change applies to the
            // loop in progress.
            EMIT_INTERVAL = Integer.parseInt(interval);

        } catch (Exception err) {
            Log.e(TAG, err.getLocalizedMessage());
        }
    }

    @ReactMethod
    void addEventListener(String eventName) {
        // Only connectionChange starts the loop; null, empty or other names return with no effect.
        // Calling it again restarts the loop with a fresh count-down.
        if (eventName == null || eventName.isEmpty() || eventName.equals(CONNECTION_CHANGE) != true) {
            return;
        }

        this.eventName = eventName;

        startPingLoop();
    }

    @ReactMethod
    void removeEventListener(String eventName) {
        if (this.eventName == null) {
            return;
        }

        // Stops the loop only for the name that started it; the stored name is kept.
        if (this.eventName.equals(eventName)) {
            stopPingLoop();
        }
    }

    @ReactMethod
    boolean isConnected() {
        // Stays false until the loop has run, since only TimerHandler writes it.
        return connectionStatus;
    }

    @ReactMethod
    void handleFirstConnectivityChange() {
    }


    private void startPingLoop() {

        try {
            // Cancelling any previous loop first keeps one periodic task running at a time.
            if (pingTask != null) {
                if (pingTask.isCancelled() != true) {
                    pingTask.cancel(true);
                }
            }

            TimerParams params = new TimerParams(reactContext, eventName);
            TimerHandler handler = new TimerHandler(params);

            // Starts at once and repeats every PING_DURATION_IN_SECONDS. A run slower than the
            // period, such as one waiting on probe timeouts, delays the next run instead of
            // overlapping it.
            pingTask = timer.scheduleAtFixedRate(handler, 0, PING_DURATION_IN_SECONDS, TimeUnit.SECONDS);

        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            if (pingTask != null & pingTask.isCancelled() != true) {
                pingTask.cancel(true);
            }
        }
    }

    private void stopPingLoop() {
        try {
            if (pingTask != null & pingTask.isCancelled() != true) {
                pingTask.cancel(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }

    }

    private void startSinglePing(Promise promise) {
        if (promise == null) {
            return;
        }

        try {
            if (singlePingTask != null) {
                if (singlePingTask.isCancelled() != true) {
                    // A request still pending is rejected, so that its promise settles.
                    if (singlePingTask.cancel(true)) {
                        singlePingPromise.reject(ERROR_CODE, "Replaced by a newer getConnectionInfo request");
                    }
                }
            }

            SingleTimerParams params = new SingleTimerParams(reactContext, promise);
            SingleTimerHandler handler = new SingleTimerHandler(params);

            // A new request cancels a still-pending one, whose promise is then rejected.
            singlePingPromise = promise;
            // Runs once, after a one-second delay, on the shared pool.
            singlePingTask = timer.schedule(handler, 1, TimeUnit.SECONDS);

        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            if (singlePingTask != null & singlePingTask.isCancelled() != true) {
                singlePingTask.cancel(true);
            }
        }
    }

    private void stopSinglePing() {
        try {
            if (singlePingTask != null & singlePingTask.isCancelled() != true) {
                singlePingTask.cancel(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }

    }

    // Checks reachability by opening a TCP connection to the probe host and port from
    // Settings.Global, by default a public DNS resolver on port 53.
    private boolean checkNetworkConnection() {

        Socket dnsSocket = null;
        try {
            String host = getSetting(reactContext, PROBE_HOST_SETTING, DEFAULT_PROBE_HOST);
            // getInt falls back to the default port when the setting is absent or not a valid
            // integer.
            int port = Settings.Global.getInt(reactContext.getContentResolver(), PROBE_PORT_SETTING, DEFAULT_PROBE_PORT);
            dnsSocket = new Socket();
            // Only a connect completing within 3000 ms counts as reachable. An unresolvable host,
            // a refused port or a timeout all lead to the false return.
            dnsSocket.connect(new InetSocketAddress(host, port), 3000);

            return true;

        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        } finally {
            // The socket is closed whether or not the connect succeeded, so no check leaves a
            // connection open.
            if (dnsSocket != null) {
                if (dnsSocket.isClosed() == false)
                    try {
                        dnsSocket.close();
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getLocalizedMessage());
                    }
            }
        }
        return false;
    }

    /**
     * A false argument maps straight to the none map. The result is null only if reading the
     * active network throws, and both callers then end the run.
     */
    private WritableMap getConnectionStatus(boolean connected) {

        WritableMap connectionInfo = null;

        try {
            if (connected) {

                ConnectivityManager cm = (ConnectivityManager) reactContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                // A successful TCP check can still yield type none when the system reports no
                // active network.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                connectionInfo = getConnectInfo(networkInfo);
            } else {
                connectionInfo = getConnectInfo(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return connectionInfo;
    }


    /**
     * Reports the active network only when state is false and either both probes succeed or
     * firstTimeCall is set. Every other case, including missing URLs, returns the none map, so the
     * result is never null.
     */
    private WritableMap probeNetworks(ReactApplicationContext context, boolean firstTimeCall, boolean state) {
        WritableMap connectionInfo = null;

        URL httpsURL = captivePortalHttpsUrl;
        URL httpURL = captivePortalHttpUrl;
        if (httpsURL == null || httpURL == null) {
            Log.e(TAG, "There is no server to ping. The URL is empty.");
            return getConnectInfo(null);
        }

        // The probes run one after the other, so a fallback can block its thread for the sum of
        // both timeouts.
        boolean httpState = sendHttpProbe(httpURL);
        boolean httpsState = sendHttpProbe(httpsURL);

        if (((httpState != state) && (httpsState != state)) || firstTimeCall) {

            if (state == false) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectionInfo = getConnectInfo(cm.getActiveNetworkInfo());

            } else {
                connectionInfo = getConnectInfo(null);
            }

        }

        if (connectionInfo == null) {
            connectionInfo = getConnectInfo(null);
        }

        return connectionInfo;
    }

    /**
     * Builds the map both JavaScript paths receive: null gives none, unknown and disconnected,
     * while any network counts as connected with effectiveType fixed at 4g.
     */
    private WritableMap getConnectInfo(NetworkInfo netInfo) {
        WritableMap connectionInfo = new WritableNativeMap();
        if (netInfo == null) {
            connectionInfo.putString("type", "none");
            connectionInfo.putString("effectiveType", "unknown");
            connectionInfo.putBoolean("connected", false);
        } else {
            connectionInfo.putString("type", typeToString(netInfo));
            connectionInfo.putString("effectiveType", "4g");
            connectionInfo.putBoolean("connected", true);
        }

        return connectionInfo;
    }

    private String typeToString(NetworkInfo info) {
        // Types outside these five map to unknown.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "bluetooth";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_WIMAX:
                return "wimax";
            default:
                return "unknown";
        }

    }

    private boolean sendHttpProbe(URL url) {
        if (url == null) return false;
        int httpResponseCode = FAILED_CODE;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            if (captivePortalUserAgent != null) {
                urlConnection.setRequestProperty("User-Agent", captivePortalUserAgent);
            }
            // getResponseCode sends the request; only 200 or 204 count as reachable, and any other
            // status counts as a failure.
            httpResponseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, "Probe failed with exception " + e.getLocalizedMessage());
        } finally {
            if (urlConnection != null) {
                // Disconnect runs after failed requests too, releasing the connection.
                urlConnection.disconnect();
            }
        }

        return (httpResponseCode == 200 || httpResponseCode == 204);
    }


    /**
     * Returns null for a null or malformed string, which makes probeNetworks skip probing and
     * report none.
     */
    private URL makeURL(String urlString) {
        URL url = null;
        if (urlString != null) {
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Bad URL: " + urlString);
                return null;
            }
        }
        return url;
    }


    private static String getCaptivePortalServerHttpUrl(ReactApplicationContext context) {
        return getSetting(context, "captive_portal_http_url", DEFAULT_HTTP_URL);
    }

    private static String getCaptivePortalServerHttpsUrl(ReactApplicationContext context) {
        return getSetting(context, "captive_portal_https_url", DEFAULT_HTTPS_URL);
    }

    private static String getCaptivePortalUserAgent(ReactApplicationContext context) {
        return getSetting(context, "captive_portal_user_agent", DEFAULT_USER_AGENT);
    }

    /**
     * Returns the Settings.Global string, or defaultValue when the setting is absent.
     */
    private static String getSetting(ReactApplicationContext context, String name, String defaultValue) {
        String value = Settings.Global.getString(context.getContentResolver(), name);
        return value != null ? value : defaultValue;
    }
}
