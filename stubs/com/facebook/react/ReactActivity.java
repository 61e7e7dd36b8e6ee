/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Does the host's part on create: makes the ReactApplicationContext, sets itself as the current
 * activity and creates the modules of the app's packages.
 */
public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    protected abstract List<ReactPackage> getPackages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(this);
        reactContext.onHostResume(this);
        for (ReactPackage reactPackage : getPackages()) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
