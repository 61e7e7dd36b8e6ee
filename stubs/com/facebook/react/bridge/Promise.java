/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.bridge;

/** Settles the JavaScript promise of one call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String message);
}
