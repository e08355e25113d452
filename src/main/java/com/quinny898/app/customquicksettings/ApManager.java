/*
 * Reports whether the Wi-Fi hotspot is on, holding no state: isApOn asks the application-wide
 * Wi-Fi service and answers from a reflective call.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/** Wi-Fi hotspot (access point) state, read through WifiManager's hidden isWifiApEnabled. */
public class ApManager {

    public static boolean isApOn(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {
        }
        // Any failure, such as a missing method or a denied call, reports the hotspot as off.
        return false;
    }
}
