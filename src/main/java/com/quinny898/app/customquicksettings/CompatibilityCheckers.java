/*
 * Provides static probes that decide how the app can supply quick settings tiles. getTileType
 * tries, in order, the N tile API, the CM settings package, root through libsuperuser, and on M
 * the System UI tuner activity, returning one of five int codes. Other helpers read the
 * sysui_qs_tiles secure setting and a system property. Two near-identical methods ask
 * PackageManager whether a component exists or is enabled, scanning the package's declared
 * components when its state is left at default.
 */
package com.quinny898.app.customquicksettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompatibilityCheckers {

    /**
     * getTileType returns exactly one of these five codes, and callers compare against them.
     */
    public static int TILE_NATIVE = 0,
                        TILE_INTENT = 1,
                        TILE_ROOT = 2,
                        TILE_CM = 3,
                        UNSUPPORTED = 4;

    /**
     * Order sets priority: N and later always gives TILE_NATIVE even with CM settings or root
     * present. For example, a rooted M device that also has the tuner yields TILE_ROOT, not
     * TILE_INTENT. TILE_INTENT needs both M or later and the tuner activity.
     */
    public static int getTileType(Context c) {
        if (isNativeTile())
            return TILE_NATIVE;

        if (doesHaveCMSettings(c))
            return TILE_CM;

        if (isRooted())
            return TILE_ROOT;

        if (isAndroidM())
            if(doesHaveTuner(c))
                return TILE_INTENT;
        return UNSUPPORTED;
    }

    /**
     * Returns true when no tiles are listed, meaning the setting is null or empty. With
     * ONEPLUS_IS_SPECIAL set, an OTA value containing Oxygen_14 also returns true, whatever the
     * setting holds.
     */
    public static boolean areTilesNull(Context c, boolean ONEPLUS_IS_SPECIAL) {
        String enabledTiles = Settings.Secure.getString(c.getContentResolver(), "sysui_qs_tiles");
        String ota = getSystemProp(c, "ro.build.version.ota");
        if (ONEPLUS_IS_SPECIAL)//Treat OxygenOS 1.4.x as having no tiles
        {
            if (ota != null && ota.contains("Oxygen_14"))
                return true;//The tiles are "null"
        }
        // A non-empty value of any content counts as having tiles, and the raw list is only
        // logged, not parsed.
        if(enabledTiles != null && !enabledTiles.isEmpty()) {
            Log.d("CQS", "Tiles: " + enabledTiles);
            return false;//The tiles are not null
        }
        return true;//The tiles are null
    }

    /**
     * Yields null when the reflective lookup throws IllegalArgumentException, so callers must
     * allow for null, as areTilesNull does.
     */
    public static String getSystemProp(Context c, String key)
    {
        String value = null;
        try {
            value = SystemPropertiesReflection.get(c, key);
            Log.d("CQS", "OTA value " + value);
        } catch (IllegalArgumentException e) {
            Log.d("CQS", "Failed to get prop: " + key);
        }
        return value;
    }

    /**
     * Presence is judged only by getPackageInfo succeeding; the activity data it returns is never
     * read.
     */
    public static boolean doesHaveCMSettings(Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo("org.cyanogenmod.cmsettings", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public static boolean isRooted(){
        // Root is decided by whether libsuperuser can obtain a su shell.
        return Shell.SU.available();
    }

    public static boolean isNativeTile(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroidM(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean doesHaveTuner(Context c){
        return doesComponentExist(c.getPackageManager(), "com.android.systemui","com.android.systemui.tuner.TunerActivity");
    }

    public static boolean isTunerEnabled(Context c){
        return isComponentEnabled(c.getPackageManager(), "com.android.systemui","com.android.systemui.tuner.TunerActivity");
    }

    /**
     * An explicit enabled state gives true and an explicit disabled state counts as not existing.
     * For the default state, the package is loaded including disabled components and the class is
     * searched among its activities, services and providers. A missing package gives false.
     */
    public static boolean doesComponentExist(PackageManager pm, String pkg, String cls) {
        boolean exists = false;
        ComponentName ref = new ComponentName(pkg, cls);
        switch (pm.getComponentEnabledSetting(ref)) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                exists = true;
                break;

            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                break;

            default:
                try {
                    PackageInfo pi = pm.getPackageInfo(pkg,
                            PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_ACTIVITIES |
                                    PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
                    List<ComponentInfo> cis = new ArrayList<ComponentInfo>();
                    if (pi.activities != null) Collections.addAll(cis, pi.activities);
                    if (pi.services != null) Collections.addAll(cis, pi.services);
                    if (pi.providers != null) Collections.addAll(cis, pi.providers);
                    // Matching is by the exact fully qualified class name, for example
                    // com.android.systemui.tuner.TunerActivity.
                    for (ComponentInfo ci : cis) {
                        if (ci.name.equals(cls)) {
                            exists = true;
                            break;
                        }
                    }
                } catch(PackageManager.NameNotFoundException ignored) {
                    // Package missing: component does not exist
                }
                break;
        }
        return exists;
    }

    /**
     * Uses the same lookup as doesComponentExist, but in the default state the answer is the
     * matched component's declared enabled value rather than mere presence. An unmatched class or
     * missing package gives false.
     */
    public static boolean isComponentEnabled(PackageManager pm, String pkg, String cls) {
        boolean enabled = false;
        ComponentName ref = new ComponentName(pkg, cls);
        switch (pm.getComponentEnabledSetting(ref)) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                enabled = true;
                break;

            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                break;

            default:
                try {
                    PackageInfo pi = pm.getPackageInfo(pkg,
                            PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_ACTIVITIES |
                                    PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
                    List<ComponentInfo> cis = new ArrayList<ComponentInfo>();
                    if (pi.activities != null) Collections.addAll(cis, pi.activities);
                    if (pi.services != null) Collections.addAll(cis, pi.services);
                    if (pi.providers != null) Collections.addAll(cis, pi.providers);
                    for (ComponentInfo ci : cis) {
                        if (ci.name.equals(cls)) {
                            // ComponentInfo.isEnabled() is true only when both the component and
                            // its owning application are enabled.
                            enabled = ci.isEnabled();
                            break;
                        }
                    }
                } catch(PackageManager.NameNotFoundException ignored) {
                    // Package missing: component is not enabled
                }
                break;
        }
        return enabled;
    }
}
