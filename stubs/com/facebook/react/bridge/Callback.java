/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.bridge;

/** A JavaScript function handed to native code. */
public interface Callback {
    void invoke(Object... args);
}
