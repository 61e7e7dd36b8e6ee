/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
    String getName();
}
