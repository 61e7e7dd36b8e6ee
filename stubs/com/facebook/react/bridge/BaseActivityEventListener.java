/* Stand-in for React Native's Android bridge (not served in a usable form): only what this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Does nothing; subclasses override what they need. */
public class BaseActivityEventListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
