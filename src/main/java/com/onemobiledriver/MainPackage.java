/*
 * Gives React Native the app's native modules. createNativeModules builds one instance of each,
 * all sharing the given application context, and React Native registers them under their getName
 * values. A module has to be in this list for context.getNativeModule to return it, which is how
 * the example and the test hosts reach the modules.
 */
package com.onemobiledriver;

import com.cylaZa.osUpgradeAPI;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garnoVik.monitorAPI;
import com.garroto.AVLPosterModule;
import com.melvitro.dds.SimulatorModule;
import com.ralrirel.ralveTroAPI;
import com.ralvetro.ralveTroSDKAPI;
import com.torrilia.NetInfoModule;
import com.tortetia.systemInfoAPI;
import com.valviren.upgradeAPI;
import com.valvora.APIHandler;
import com.zalvoTra.storageAPI;
import com.zendaNo.locationAPI;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the app's twelve native modules for React Native.
 */
public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The constructors run in this order during package setup, so AVLPosterModule opens its
        // database here, before any JavaScript call.
        return Arrays.<NativeModule>asList(
                new APIHandler(reactContext),
                new NetInfoModule(reactContext),
                new locationAPI(reactContext),
                new AVLPosterModule(reactContext),
                new storageAPI(reactContext),
                new monitorAPI(reactContext),
                new upgradeAPI(reactContext),
                new osUpgradeAPI(reactContext),
                new ralveTroAPI(reactContext),
                new ralveTroSDKAPI(reactContext),
                new SimulatorModule(reactContext),
                new systemInfoAPI(reactContext));
    }
}
