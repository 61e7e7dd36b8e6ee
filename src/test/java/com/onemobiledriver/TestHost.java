/*
 * Builds and sets up MainActivity under Robolectric, takes its ReactApplicationContext and records
 * each JavaScript event into a list. Tests fetch native modules from that context, call annotated
 * methods by name as the bridge would, filter recorded events by name, and poll conditions while
 * idling the main looper. The nested Result is a Promise that stores how it settled, so a test can
 * read a resolved value or a reject code, or wait for one with await.
 */
package com.onemobiledriver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays React Native and JavaScript for the tests: starts MainActivity and records events. */
public final class TestHost {
    public final MainActivity activity;
    public final ReactApplicationContext context;
    /**
     * Each entry is {event name, payload}; copy-on-write, so emitters on other threads can add
     * while a test iterates.
     */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    private TestHost() {
        // Set before the activity is built, so storage reads as mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getReactApplicationContext();
        // Events are only recorded here, never delivered to a JavaScript runtime.
        context.setJSEventEmitter((name, data) -> events.add(new Object[]{name, data}));
    }

    public static TestHost start() {
        return new TestHost();
    }

    public <T> T module(Class<T> moduleClass) {
        return context.getNativeModule(moduleClass);
    }

    /** Calls a @ReactMethod by name, as the bridge does for JavaScript. */
    public Object call(Class<?> moduleClass, String name, Object... args) throws Exception {
        // Takes the first declared method with that name, the @ReactMethod annotation and the same
        // argument count; overloads with equal counts are not told apart, and inherited methods
        // are not searched.
        for (Method method : moduleClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                // Allows non-public methods; an exception thrown by the method arrives wrapped in
                // InvocationTargetException.
                method.setAccessible(true);
                return method.invoke(module(moduleClass), args);
            }
        }
        // Reached when no method matches the name, the annotation and the arity.
        throw new NoSuchMethodException(name);
    }

    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] event : events) {
            // Payloads come back in recorded order; an unknown name gives an empty list.
            if (event[0].equals(name)) found.add(event[1]);
        }
        return found;
    }

    /** Runs the main looper until the condition holds, at most timeoutMs. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked before the deadline, so one already true returns true even with
        // a timeout of 0; otherwise each round idles the main looper and sleeps 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // false means the time ran out; callers assert on it.
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** A JavaScript promise: records how it settled. */
    public static final class Result implements Promise {
        /**
         * volatile because resolve or reject may run on a worker thread while await polls from the
         * test thread.
         */
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            // settled is written after value, so a reader that sees settled also sees the value.
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }

        @Override
        public void reject(String message) {
            // The one-argument reject leaves code null.
            reject(null, message);
        }

        /** The value a call resolves its promise with, when it settles at once. */
        public static Object settle(java.util.function.Consumer<Result> call) {
            Result result = new Result();
            call.accept(result);
            return result.value;
        }

        public Result await(long timeoutMs) throws InterruptedException {
            // The timeout result is dropped: callers check settled or the fields themselves.
            TestHost.await(() -> settled, timeoutMs);
            return this;
        }
    }
}
