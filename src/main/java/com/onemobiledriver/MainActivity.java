package com.onemobiledriver;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The launcher activity; React Native creates the modules of MainPackage for it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected List<ReactPackage> getPackages() {
        return Collections.<ReactPackage>singletonList(new MainPackage());
    }
}
