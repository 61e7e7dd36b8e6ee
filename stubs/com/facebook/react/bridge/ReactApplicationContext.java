/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the host hands to its modules: the application, the modules created for it, the
 * current activity, and the JavaScript side that events are emitted to.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** The host's JavaScript side, which receives every emitted event. */
    public void setJSEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        jsEventEmitter = emitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEventEmitter);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
