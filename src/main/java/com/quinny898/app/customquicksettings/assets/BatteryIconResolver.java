/*
 * All members are static and keep no state beyond one prefix constant; they read system services
 * and settings as needed. Hidden platform calls go through reflection, and their failures become
 * -1, false or a debug log line. getSwitchId reads a switch's state, and runSwitchAction writes
 * one. To write, runSwitchAction turns data into a target value with target and then calls a
 * platform API, hands off to SystemToggles, or queues a setting write through
 * TileUtils.launchAction.
 */
package com.quinny898.app.customquicksettings.assets;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;

import java.util.List;

/**
 * Static helpers the tiles share: battery icons, SIM count, hotspot and tethering state, raw
 * setting reads, the state of a switch-list action (the same value CQSListenerService broadcasts as
 * "state") and running a toggle action (a toggle_click_actions.json / preset_triggers.json type).
 */
public class BatteryIconResolver {
    /**
     * getSwitchId strips this prefix before its switch; an action without it is unknown and gives
     * -1.
     */
    private static final String PREFIX = "com.quinny898.app.customquicksettings.action.";

    /**
     * init does nothing, and the two-argument form only forwards, ignoring mode.
     */
    public static void init(Context context) {
    }

    public static void init(Context context, int mode) {
        init(context);
    }

    /** Network modes per SIM are not known here: null, so callers list every mode. */
    public static List<String>[] getNetworkModes(Context context, int mode) {
        return null;
    }

    /** The battery drawable for a level (0-100), the charging set while charging. */
    public static int resolve(Context context, int level, boolean charging) {
        // Charging levels map to the highest step they reach: 72 gives charging_80, and anything
        // under 25, negative levels included, gives charging_20.
        if (charging) {
            if (level >= 95) return R.drawable.battery_charging_100;
            if (level >= 85) return R.drawable.battery_charging_90;
            if (level >= 70) return R.drawable.battery_charging_80;
            if (level >= 55) return R.drawable.battery_charging_60;
            if (level >= 45) return R.drawable.battery_charging_50;
            if (level >= 35) return R.drawable.battery_charging_40;
            if (level >= 25) return R.drawable.battery_charging_30;
            return R.drawable.battery_charging_20;
        }
        // Only the non-charging path has an unknown icon for negative levels.
        if (level < 0) return R.drawable.battery_unknown;
        if (level >= 95) return R.drawable.battery_full;
        int[] steps = {R.drawable.battery_alert, R.drawable.battery_10, R.drawable.battery_20, R.drawable.battery_30,
                R.drawable.battery_40, R.drawable.battery_50, R.drawable.battery_60, R.drawable.battery_70,
                R.drawable.battery_80, R.drawable.battery_90};
        // (level + 5) / 10 rounds to the nearest tenth: 44 gives 4 (battery_40), 45 gives 5
        // (battery_50), and 0 to 4 give 0 (battery_alert). After the 95 check the highest index
        // reached is 9 (level 94), so the clamp only guards.
        return steps[(level + 5) / 10 >= steps.length ? steps.length - 1 : (level + 5) / 10];
    }

    public static Bitmap getBatteryIcon(Context context, int percent, boolean charging) {
        // percent goes straight into resolve, so -1 gives the unknown icon unless charging is
        // true.
        return TileUtils.loadIconBitmap(context, resolve(context, percent, charging));
    }

    public static int getSimCount(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns 0 when there is no telephony service. getPhoneCount only exists from M, so
        // earlier releases count one SIM.
        if (tm == null) return 0;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tm.getPhoneCount() : 1;
    }

    /** The Wi-Fi hotspot state (WifiManager.WIFI_AP_STATE_*, 13 = enabled), or -1. */
    public static int getWifiApState(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // getMethod finds only public methods, unlike ApManager's getDeclaredMethod with
            // setAccessible; any failure gives -1.
            return (Integer) wm.getClass().getMethod("getWifiApState").invoke(wm);
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Turns the Wi-Fi hotspot on or off. */
    public static void setWifiApEnabled(boolean enabled, Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wm.getClass().getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class)
                    .invoke(wm, null, enabled);
        } catch (Throwable e) {
            // Failures are only logged, and only when debug logging is on, so the caller learns
            // nothing of them.
            DebugLog.log("CQSD", "Hotspot: " + e);
        }
    }

    private static boolean isTethering(Context context, String ifacePrefix) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // An interface counts when its name starts with the prefix. A failed reflective call,
            // or a null array from it, ends in false.
            for (String iface : (String[]) cm.getClass().getMethod("getTetheredIfaces").invoke(cm)) {
                if (iface.startsWith(ifacePrefix)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isBluetoothTethering(Context context) {
        return isTethering(context, "bt-pan");
    }

    public static boolean isUsbTethering(Context context) {
        return isTethering(context, "rndis");
    }

    /**
     * These raw reads return the stored string, or null when unset, typed as Object for
     * matchesSetting.
     */
    public static Object getSystemSetting(String name, Context context) {
        return Settings.System.getString(context.getContentResolver(), name);
    }

    public static Object getGlobalSetting(String name, Context context) {
        return Settings.Global.getString(context.getContentResolver(), name);
    }

    public static Object getSecureSetting(String name, Context context) {
        return Settings.Secure.getString(context.getContentResolver(), name);
    }

    /** "name;value": true when the setting of the action's table (SYSTEM/GLOBAL/SECURESETTING) holds value. */
    public static boolean matchesSetting(String nameValue, String action, Context context) {
        // Any action not ending in SYSTEMSETTING or GLOBALSETTING reads the secure table. Through
        // String.valueOf an unset setting compares as "null". With no ';' in nameValue the result
        // is false, though the read still runs.
        String[] split = nameValue.split(";");
        Object current = action.endsWith("SYSTEMSETTING") ? getSystemSetting(split[0], context)
                : action.endsWith("GLOBALSETTING") ? getGlobalSetting(split[0], context) : getSecureSetting(split[0], context);
        return split.length > 1 && split[1].equals(String.valueOf(current));
    }

    /** The current state of a switch-list action, as CQSListenerService broadcasts it; -1 when unknown. */
    public static int getSwitchId(String action, Context context) throws Settings.SettingNotFoundException {
        // getInt without a default throws SettingNotFoundException for a missing setting, and that
        // goes to the caller. Only an action that is not recognised gives -1.
        ContentResolver cr = context.getContentResolver();
        if (!action.startsWith(PREFIX)) return -1;
        switch (action.substring(PREFIX.length())) {
            case "INVERT_COLORS": return Settings.Secure.getInt(cr, "accessibility_display_inversion_enabled");
            // Reported in seconds, so 30000 ms gives 30; runSwitchAction's screen_timeout
            // multiplies by 1000 again.
            case "SCREEN_TIMEOUT": return Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
            case "AUTO_BRIGHTNESS": return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
            case "BATTERY_SAVER": return Settings.Global.getInt(cr, "low_power");
            case "WIFI": return Settings.Global.getInt(cr, Settings.Global.WIFI_ON);
            case "BLUETOOTH": return Settings.Global.getInt(cr, Settings.Global.BLUETOOTH_ON);
            case "BRIGHTNESS": return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            case "AMBIENT": return Settings.Secure.getInt(cr, "doze_enabled");
            case "NIGHT_MODE": return Settings.Secure.getInt(cr, "twilight_mode");
            case "AIRPLANE_MODE": return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON);
            case "SYNC": return ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
            // LTE always reads as 1.
            case "LTE": return 1;
            // All three network-mode actions read the same global setting.
            case "NETWORK_MODE": case "NETWORK_MODE2": case "NETWORK_MODE3":
                return Settings.Global.getInt(cr, "preferred_network_mode");
            case "RINGER_MODE": return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            case "BT_HOTSPOT": return isBluetoothTethering(context) ? 1 : 0;
            case "USB_HOTSPOT": return isUsbTethering(context) ? 1 : 0;
            // 1 only when policy_control holds the wildcard entry itself; an entry naming
            // particular apps does not match the pattern.
            case "IMMERSIVE": return policyContains(cr, "immersive.full=*");
            case "IMMERSIVE_STAT": return policyContains(cr, "immersive.status=*");
            case "IMMERSIVE_NAV": return policyContains(cr, "immersive.navigation=*");
        }
        return -1;
    }

    private static int policyContains(ContentResolver cr, String pattern) {
        String policy = Settings.Global.getString(cr, "policy_control");
        return policy != null && policy.contains(pattern) ? 1 : 0;
    }

    /**
     * An alias of getSwitchId.
     */
    public static int getSwitchState(String switchList, Context context) throws Settings.SettingNotFoundException {
        return getSwitchId(switchList, context);
    }

    /**
     * Only logs, and only when debug logging is on.
     */
    public static void checkSwitch(String switchList, Context context) {
        DebugLog.log("CQSD", "checkSwitch " + switchList);
    }

    /**
     * An alias of runSwitchAction.
     */
    public static boolean performAction(String type, String data, Context context) {
        return runSwitchAction(type, data, context);
    }

    /**
     * Runs a toggle action. data is the value to set (preset_triggers.json short_extra), or "" to
     * flip the current state. Settings are written through TileUtils' setting actions, which fall
     * back to a root shell. Returns false for an unknown type.
     */
    public static boolean runSwitchAction(String type, String data, Context context) {
        DebugLog.log("CQSD", "runSwitchAction " + type + " " + data);
        ContentResolver cr = context.getContentResolver();
        // A new SystemToggles is made on each call; the numbers passed to it select its actions
        // and are not interpreted here.
        SystemToggles toggles = new SystemToggles();
        try {
            // Each handled case returns true once its call is made, without checking that the
            // change took hold. Any exception, such as a non-number where a number is parsed, a
            // device with no Bluetooth adapter or a refused permission, is printed and gives
            // false, and so does an unknown type.
            switch (type) {
                case "wifi": {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // With data "" and Wi-Fi on, target gives 0 and Wi-Fi is turned off; data "1"
                    // turns it on whatever its state.
                    wm.setWifiEnabled(target(data, wm.isWifiEnabled() ? 1 : 0) == 1);
                    return true;
                }
                case "bluetooth": {
                    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                    if (target(data, ba.isEnabled() ? 1 : 0) == 1) ba.enable(); else ba.disable();
                    return true;
                }
                case "sync":
                    ContentResolver.setMasterSyncAutomatically(target(data, ContentResolver.getMasterSyncAutomatically() ? 1 : 0) == 1);
                    return true;
                case "hotspot":
                    // A failed state read (-1) counts as off, so data "" then turns the hotspot
                    // on.
                    setWifiApEnabled(target(data, getWifiApState(context) == 13 ? 1 : 0) == 1, context);
                    return true;
                case "ringer_mode":
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(Integer.parseInt(data));
                    return true;
                case "flashlight": toggles.runTileAction(3, context); return true;
                case "volume_panel": toggles.runTileAction(5, context); return true;
                case "nfc": toggles.runSecondaryAction(2, context); return true;
                case "screenshot": toggles.runSecondaryAction(8, context); return true;
                case "network_mode": case "network_mode2": case "network_mode3":
                    toggles.setPreferredNetworkMode(context, Integer.parseInt(data));
                    return true;
                // The current value is read, with a default of 0, only to work out the flip.
                // brightness passes 0, so data "" writes 1.
                case "auto_brightness": return putSetting(context, "settingSystem", Settings.System.SCREEN_BRIGHTNESS_MODE, data, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
                case "brightness": return putSetting(context, "settingSystem", Settings.System.SCREEN_BRIGHTNESS, data, 0);
                // Takes seconds: "30" is written as 30000. Empty data fails the parse and returns
                // false.
                case "screen_timeout": return putSetting(context, "settingSystem", Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(Integer.parseInt(data) * 1000), 0);
                case "airplane_mode": return putSetting(context, "settingGlobal", Settings.Global.AIRPLANE_MODE_ON, data, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0));
                case "battery_saver": return putSetting(context, "settingGlobal", "low_power", data, Settings.Global.getInt(cr, "low_power", 0));
                case "mobile_data": return putSetting(context, "settingGlobal", "mobile_data", data, Settings.Global.getInt(cr, "mobile_data", 0));
                case "adb": return putSetting(context, "settingGlobal", Settings.Global.ADB_ENABLED, data, Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0));
                case "invert_colors": return putSetting(context, "settingSecure", "accessibility_display_inversion_enabled", data, Settings.Secure.getInt(cr, "accessibility_display_inversion_enabled", 0));
                case "night_mode": return putSetting(context, "settingSecure", "twilight_mode", data, Settings.Secure.getInt(cr, "twilight_mode", 0));
                case "ambient": return putSetting(context, "settingSecure", "doze_enabled", data, Settings.Secure.getInt(cr, "doze_enabled", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** The value to set: data when it is a number, else the flip of current. */
    private static int target(String data, int current) {
        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {
            return current == 1 ? 0 : 1;
        }
    }

    private static boolean putSetting(Context context, String action, String name, String data, int current) {
        // The write is passed as "name;1;value", such as "low_power;1;0". The outcome of
        // launchAction is not checked, and true is returned.
        TileUtils.launchAction(context, action, name + ";1;" + target(data, current), "");
        return true;
    }
}
