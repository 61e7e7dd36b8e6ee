/*
 * Exposes two promise-based methods to React Native JavaScript: one returns a device identifier
 * and the other an IPv4 address. Each call reads platform state afresh, logs what it finds and
 * resolves the promise. The only shared state is the application context saved in the constructor,
 * which the identifier lookup uses to reach the telephony service.
 */
package com.tortetia;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class systemInfoAPI extends ReactContextBaseJavaModule {

    private static final String TAG = systemInfoAPI.class.getName();
    /**
     * Set in the constructor so that the telephony fallback can call getSystemService.
     */
    protected ReactApplicationContext _context = null;

    public systemInfoAPI(ReactApplicationContext context) {
        super(context);
        _context = context;
    }

    @ReactMethod
    public void getIMEINumber(Promise promise) {
        // A null promise has nothing to resolve, so the call returns before reading anything.
        if(promise == null)
            return;

        String imei;
        String androidId = Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "getIMEINumber =============== ANDROID_ID " + androidId);

        // A non-null ANDROID_ID is resolved as is; the fallbacks below run only when it is null,
        // not when it is empty.
        imei = androidId;

        if(androidId == null){
            try{
                final TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
                // On API 26 and up, getImei(0) reads slot 0; older versions use getDeviceId. Any
                // exception is logged and swallowed, leaving imei null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = tm.getImei(0);
                } else {
                    imei = tm.getDeviceId();
                }
                Log.d(TAG, "getIMEINumber =============== " + imei);
            }
            catch (Exception e){
                Log.d(TAG, "getIMEINumber TelephonyManager Exception =============== " + e.getLocalizedMessage());
            }

            // fall back to the wlan0 MAC address
            if(imei == null || imei.isEmpty()){
                try{
                    // Each interface named wlan0 is examined. One with no hardware address sets
                    // the placeholder mac_not_found, which a later wlan0 with an address would
                    // overwrite.
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : interfaces) {
                        if(nif.getName().equals("wlan0")){
                            byte[] macBytes = nif.getHardwareAddress();
                            if(macBytes == null) {
                                imei = "mac_not_found";
                                continue;
                            }

                            StringBuilder mac = new StringBuilder();
                            for (byte b : macBytes) {
                                // Each byte becomes two uppercase hex digits and a colon. For
                                // bytes 0x0A and 0x1B this builds 0A:1B:, the trailing colon is
                                // then dropped, and the replace below yields 0A1B.
                                mac.append(String.format("%02X:",b));
                            }

                            if (mac.length() > 0) {
                                mac.deleteCharAt(mac.length() - 1);
                            }

                            imei = mac.toString();
                            imei = imei.replace(":", "");

                            Log.d(TAG, "getIMEINumber imei MAC: " + imei);
                        }
                    }
                }
                catch (Exception e){
                    Log.d(TAG, "getIMEINumber NetworkInterface Exception =============== " + e.getLocalizedMessage());
                }
            }
        }

        // Resolves null when ANDROID_ID is null and neither telephony nor a wlan0 interface
        // produced a value, for example when no wlan0 exists or the interface scan threw.
        promise.resolve(imei);
    }

    @ReactMethod
    public void getIPAddress(Promise promise) {
        if(promise == null)
            return;

        String ip = null;
        try {
            // Every non-loopback IPv4 address overwrites ip, so the result is the last one found
            // across all interfaces; with none found it resolves null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.e(TAG, "IPAddress inetAddress.getHostAddress() =============== " + inetAddress.getHostAddress());
                        ip = inetAddress.getHostAddress();
                    }
                }
            }

            promise.resolve(ip);
        } catch (Exception ex) {
            Log.e(TAG, "IPAddress Exception =============== " + ex.getLocalizedMessage());
            // Only a failure while enumerating interfaces rejects; an empty result still resolves.
            promise.reject("exception: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches the module by this string, so changing it breaks callers.
        return "systemInfoAPI";
    }
}
