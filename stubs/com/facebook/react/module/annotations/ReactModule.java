/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.module.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a module for JavaScript. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactModule {
    String name();
}
