/*
 * Drives a few native modules without a device. Under Robolectric it builds MainActivity, takes
 * its React context, prints every event emitted to JavaScript, and calls @ReactMethod methods by
 * reflection with the arguments a JavaScript caller would pass. The storage calls run first. The
 * REST client is then pointed at a loopback MockWebServer that already holds one queued JSON
 * reply, and get is issued. The GPS call comes last, and the server is shut down after it. call
 * finds a method by name and argument count, adds a printing Promise when the method has one, and
 * waits up to ten seconds for that promise to settle.
 */
package com.onemobiledriver;

import android.os.Environment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.valvora.APIHandler;
import com.zalvoTra.storageAPI;
import com.zendaNo.locationAPI;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example: plays React Native's host and a little JavaScript. Under Robolectric it starts
 * MainActivity, mounts external storage, serves a REST reply on loopback, calls a few module
 * methods and prints each promise's result and each event.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Marks external storage as mounted before the activity starts, so code that checks
        // Environment's storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MockWebServer server = new MockWebServer();
        // Only one reply is queued, so it answers the first request that reaches the server.
        server.enqueue(new MockResponse().setBody("{\"vehicle\":\"V7\",\"online\":true}"));
        server.start();

        // setup() runs the activity through its create, start and resume callbacks before the
        // context is taken from it.
        ReactApplicationContext context = Robolectric.buildActivity(MainActivity.class).setup().get().getReactApplicationContext();
        // Events sent through this emitter are printed as "event name: data" in place of a
        // JavaScript runtime.
        context.setJSEventEmitter((name, data) -> System.out.println("event " + name + ": " + data));

        // setItem runs before getItem, so the read can find the value "D-42" just stored under
        // "driver".
        call(context, storageAPI.class, "setItem", "driver", "D-42");
        call(context, storageAPI.class, "getItem", "driver");
        WritableMap options = Arguments.createMap();
        options.putString("baseURL", server.url("").toString().replaceAll("/$", ""));
        options.putString("authorization", "Bearer example");
        call(context, APIHandler.class, "setupRestClient", options);
        // Relies on setupRestClient having run just above; the empty map is get's second argument.
        call(context, APIHandler.class, "get", "/vehicles/V7", Arguments.createMap());
        call(context, locationAPI.class, "getGPSLocation");
        server.shutdown();
    }

    /** Calls a @ReactMethod as the bridge does; a trailing promise is printed once settled. */
    private static void call(ReactApplicationContext context, Class<?> module, String name, Object... args) throws Exception {
        // getDeclaredMethods lists only methods declared on the module class itself, in no fixed
        // order, so the first method that matches name, annotation and argument count is used.
        for (Method method : module.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method whose name matches but lacks @ReactMethod is skipped, as the bridge would
            // not expose it.
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            // A promise-taking method has exactly one parameter more than the supplied args, and
            // that last parameter is of type Promise; e.g. one argument passed to a two-parameter
            // method whose second parameter is Promise.
            boolean withPromise = types.length == args.length + 1 && types[args.length] == Promise.class;
            // Only the count is checked, not the types, so an argument of the wrong type fails
            // later in invoke with IllegalArgumentException.
            if (types.length != args.length && !withPromise) continue;
            // A fresh latch for each call; it reaches zero on the first resolve or reject.
            CountDownLatch settled = new CountDownLatch(1);
            Object[] all = args;
            if (withPromise) {
                // copyOf leaves a null slot at the end, which the printing promise fills.
                all = java.util.Arrays.copyOf(args, args.length + 1);
                all[args.length] = new Promise() {
                    public void resolve(Object value) {
                        // Prints the module's simple name and the method, e.g. "APIHandler.get
                        // resolved: ..." followed by the value.
                        System.out.println(module.getSimpleName() + "." + name + " resolved: " + value);
                        settled.countDown();
                    }

                    public void reject(String code, String message) {
                        System.out.println(module.getSimpleName() + "." + name + " rejected: " + code + " " + message);
                        settled.countDown();
                    }

                    public void reject(String message) {
                        // The one-argument form prints its code as null.
                        reject(null, message);
                    }
                };
            }
            // Lets private or package-private @ReactMethod methods be invoked as well.
            method.setAccessible(true);
            // The receiver is the module instance registered in the context, not a new one, so
            // state set by earlier calls, such as the REST client options, carries over to later
            // ones.
            method.invoke(context.getNativeModule(module), all);
            // The await result is ignored. After ten seconds without a settle the call returns and
            // prints nothing for it; methods without a promise return right after invoke.
            if (withPromise) settled.await(10, TimeUnit.SECONDS);
            return;
        }
        // Reached only when no declared method matched name, annotation and argument count.
        throw new NoSuchMethodException(name);
    }
}
