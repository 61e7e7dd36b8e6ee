/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side of events; the host sets it on its ReactApplicationContext. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
