/*
 * Tests for the paths used before Android N. The first covers the legacy per-tile services, which
 * answer TILE_CLICK and TILE_LONG_CLICK broadcasts. The rest cover QuickTileService, which
 * publishes each tile as a broadcast whose action is CUSTOMTILE plus the tile number, and, on
 * CyanogenMod, as a CustomTile handed to the cmstatusbar binder. A CM device is simulated with a
 * system property, an in-test CMStatusBar binder and reconnectCMStatusBar. Legacy services reach
 * the pre-N code by forcing Build.VERSION.SDK_INT to M inside try/finally. Receivers and
 * broadcasts are counted through the shadow application to check live tiles, including battery,
 * RAM and CPU, and how they refresh.
 */
package com.quinny898.app.customquicksettings.tileservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.R;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import cyanogenmod.app.ICMStatusBarManager;
import cyanogenmod.app.ICustomTileListener;

import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Pre-N engines: the per-tile legacy service and QuickTileService's SystemUI intent tiles. */
@RunWith(RobolectricTestRunner.class)
public class PreNTilesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void legacyServiceAnswersTileClicks() throws Exception {
        NativeTileServiceTest.writeTile(app, 5, NativeTileServiceTest.action("One", false, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "", 0),
                NativeTileServiceTest.action("Two", false, "android.settings.SOUND_SETTINGS", "android.settings.DISPLAY_SETTINGS", "", 0));
        // Fully qualified because the native CQSTileService5 in this package has the same simple
        // name.
        com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService5 s =
                Robolectric.buildService(com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService5.class).create().get();
        // A non-zero id shows the service put itself in the foreground with a notification as it
        // was created.
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());

        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TILE_CLICK").putExtra("tileId", "5"));
        // A short click waits 300 ms, as on native tiles.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // The long click names the tile as CUSTOMTILE5 rather than 5; the test expects both forms
        // to be accepted. The short click has already moved the tile on to Two, so Two's long
        // extra, DISPLAY_SETTINGS, is expected.
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK").putExtra("tileId", "CUSTOMTILE5"));
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.DISPLAY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void quickTileServicePublishesIntentTiles() throws Exception {
        NativeTileServiceTest.writeTile(app, 6, NativeTileServiceTest.action("Torch", false, "android.settings.WIFI_SETTINGS", "", "", 0));
        QuickTileService s = Robolectric.buildService(QuickTileService.class).create().get();
        // Lets the work QuickTileService posted from onCreate run before its broadcasts are read.
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
        Intent published = null;
        // Keeps the last broadcast whose action is CUSTOMTILE6, which is the tile's current
        // published state.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("CUSTOMTILE6".equals(i.getAction())) published = i;
        }
        assertNotNull(published);
        assertEquals("Torch", published.getStringExtra("label"));
    }

    /** The CM status bar service: keeps the tiles published to it. */
    public static class CMStatusBar extends ICMStatusBarManager.Stub {
        /**
         * Each tile created through the binder is stored under its id, so publishing the same id
         * again replaces the entry and tests always read the latest version. The remove and
         * listener calls do nothing.
         */
        final Map<Integer, CustomTile> tiles = new HashMap<>();
        /**
         * Writes the requested id back into idOut[0], so the caller gets the same id it asked for.
         */
        @Override public void createCustomTileWithTag(String pkg, String opPkg, String tag, int id, CustomTile tile, int[] idOut, int userId) { tiles.put(id, tile); idOut[0] = id; }
        @Override public void removeCustomTileWithTag(String pkg, String tag, int id, int userId) {}
        @Override public void registerListener(ICustomTileListener l, ComponentName c, int userId) {}
        @Override public void unregisterListener(ICustomTileListener l, int userId) {}
        @Override public void removeCustomTileFromListener(ICustomTileListener l, String pkg, String tag, int id) {}
    }

    /**
     * Clears the singleton and binder that CMStatusBarManager caches. Without this the next lookup
     * would reuse the old connection instead of asking ServiceManager again, and the binder
     * registered afterwards would never be found.
     */
    private static void reconnectCMStatusBar() {
        ReflectionHelpers.setStaticField(CMStatusBarManager.class, "sCMStatusBarManagerInstance", null);
        ReflectionHelpers.setStaticField(CMStatusBarManager.class, "sService", null);
    }

    @Test
    public void cmCustomTilesArePublishedAndAnswerTheirIntents() throws Exception {
        // Reports a CM platform SDK of 5; the CustomTile assertions in this test rely on the app
        // seeing a CyanogenMod platform.
        ShadowSystemProperties.override("ro.cm.build.version.plat.sdk", "5");
        NativeTileServiceTest.writeTile(app, 6, NativeTileServiceTest.action("Torch", false, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "", 0));
        NativeTileServiceTest.writeTile(app, 9, NativeTileServiceTest.action("Nine", false, "android.settings.DATE_SETTINGS", "android.settings.LOCALE_SETTINGS", "", 0));
        // No CM status bar service to reach: QuickTileService still starts
        reconnectCMStatusBar();
        // The caches are clear and nothing is registered yet, so the service must start even
        // though the status bar lookup finds nothing.
        Robolectric.buildService(QuickTileService.class).create();
        ShadowLooper.idleMainLooper();

        CMStatusBar bar = new CMStatusBar();
        ShadowServiceManager.addBinderService("cmstatusbar", ICMStatusBarManager.class, bar);
        // Registering the binder is not enough on its own: the caches must be cleared again so the
        // next lookup returns bar.
        reconnectCMStatusBar();
        // TILE_ADDED with a CUSTOMTILE spec makes the tile publish. The test expects each tile to
        // land in bar.tiles under its tile number, 6 and 9 here.
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE6"));
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE9"));
        ShadowLooper.idleMainLooper();
        CustomTile torch = bar.tiles.get(6);
        assertEquals("Torch", torch.label);
        assertNotNull(torch.remoteIcon);
        // Fires the tile's click PendingIntent. As with native tiles, the first action's short
        // extra only starts after 300 ms.
        torch.onClick.send();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // The long click runs the same action's long extra, BLUETOOTH_SETTINGS, with no delay.
        torch.onLongClick.send();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // A legacy tile service on a pre-N CM device publishes its tile through CustomTileService
        NativeTileServiceTest.writeTile(app, 7, NativeTileServiceTest.action("Seven", false, "android.settings.SOUND_SETTINGS", "android.settings.DISPLAY_SETTINGS", "", 0));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so the M value would reach later code in the same JVM. The
        // finally block restores it even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            Robolectric.buildService(com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService7.class).create();
            // Tile 9 starts as well, but only tile 7 is checked.
            Robolectric.buildService(com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService9.class).create();
            CustomTile seven = bar.tiles.get(7);
            assertEquals("Seven", seven.label);
            assertNotNull(seven.remoteIcon);
            seven.onClick.send();
            ShadowLooper.idleMainLooper();
            assertEquals("android.settings.SOUND_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
            seven.onLongClick.send();
            ShadowLooper.idleMainLooper();
            assertEquals("android.settings.DISPLAY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void cmLiveBatteryTileCarriesExpandedViewsThatFollowBatteryChanges() throws Exception {
        ShadowSystemProperties.override("ro.cm.build.version.plat.sdk", "5");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // A sticky broadcast is kept, so a tile created afterwards can read level 42 and the
        // discharging status at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // A live battery tile: switchList "live" with shortClickType battery.
        NativeTileServiceTest.writeTile(app, 8, NativeTileServiceTest.action("Battery", false, "", "", "live", 0).put("shortClickType", "battery"));
        CMStatusBar bar = new CMStatusBar();
        ShadowServiceManager.addBinderService("cmstatusbar", ICMStatusBarManager.class, bar);
        // This time the binder is registered before QuickTileService starts, so the first publish
        // already reaches bar.
        reconnectCMStatusBar();
        Robolectric.buildService(QuickTileService.class).create();
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE8"));
        ShadowLooper.idleMainLooper();
        RemoteViews views = bar.tiles.get(8).expandedStyle.getContentViews();
        assertEquals(R.layout.remote_view_battery, views.getLayoutId());
        // Inflates the RemoteViews into real views so their contents can be read. The FrameLayout
        // only serves as the parent.
        View v = views.apply(app, new FrameLayout(app));
        assertNotNull(((ImageView) v.findViewById(R.id.graph)).getDrawable());
        assertEquals("42%", ((TextView) v.findViewById(R.id.percentage)).getText().toString());
        assertEquals(app.getString(R.string.discharging), ((TextView) v.findViewById(R.id.state)).getText().toString());

        // The new level, 43, should reach the published tile without another TILE_ADDED.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 43)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowLooper.idleMainLooper();
        // Read from bar again because the republished tile replaces the entry stored under id 8.
        v = bar.tiles.get(8).expandedStyle.getContentViews().apply(app, new FrameLayout(app));
        assertEquals("43%", ((TextView) v.findViewById(R.id.percentage)).getText().toString());

        // Refreshing the tiles again replaces their receivers rather than adding more
        int updates = receiversFor(REMOTE_VIEW_UPDATE), battery = receiversFor(Intent.ACTION_BATTERY_CHANGED);
        for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE8"));
        ShadowLooper.idleMainLooper();
        // Unchanged counts after two more refreshes mean each refresh drops its earlier receivers
        // before registering new ones.
        assertEquals(updates, receiversFor(REMOTE_VIEW_UPDATE));
        assertEquals(battery, receiversFor(Intent.ACTION_BATTERY_CHANGED));

        NativeTileServiceTest.writeTile(app, 9, NativeTileServiceTest.action("Battery", false, "", "", "live", 0).put("shortClickType", "battery"));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            Robolectric.buildService(com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService9.class).create();
            updates = receiversFor(REMOTE_VIEW_UPDATE);
            // Two TASKER broadcasts for tile 9, with an int tileId and action 0, must not leave
            // extra REMOTE_VIEW_UPDATE receivers behind.
            for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TASKER").putExtra("tileId", 9).putExtra("action", 0));
            ShadowLooper.idleMainLooper();
            assertEquals(updates, receiversFor(REMOTE_VIEW_UPDATE));
            // Level 44 must still reach the legacy tile's views after the TASKER refreshes.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 44)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            ShadowLooper.idleMainLooper();
            v = bar.tiles.get(9).expandedStyle.getContentViews().apply(app, new FrameLayout(app));
            assertEquals("44%", ((TextView) v.findViewById(R.id.percentage)).getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static final String REMOTE_VIEW_UPDATE = "com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_UPDATE";

    /**
     * Counts receivers whose filter lists the action; a receiver registered twice counts twice.
     */
    private int receiversFor(String action) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) if (w.getIntentFilter().hasAction(action)) n++;
        return n;
    }

    @Test
    public void liveIntentTilesShowFreeMemoryAndRestartTheirUpdates() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1048576 bytes make one MiB, so 512 MiB of 2048 are free. The RAM tile is then expected
        // to show mb_free formatted with 512.
        mi.availMem = 512L * 1048576L;
        mi.totalMem = 2048L * 1048576L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        NativeTileServiceTest.writeTile(app, 6, NativeTileServiceTest.action("Cpu", false, "", "", "live", 0).put("shortClickType", "cpu").put("switchExtraName", "cpu"));
        NativeTileServiceTest.writeTile(app, 7, NativeTileServiceTest.action("Ram", false, "", "", "live", 0).put("shortClickType", "ram").put("switchExtraName", "ram"));
        Robolectric.buildService(QuickTileService.class).create();
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE7"));
        // A second of looper time gives the RAM tile time to publish its first label.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.mb_free, 512), lastPublished("CUSTOMTILE7").getStringExtra("label"));

        // The cpu tile starts its updates again after the ram tile's start stopped them
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", "CUSTOMTILE6"));
        ShadowLooper.idleMainLooper();
        // The count is taken before five seconds of looper time pass. More CUSTOMTILE6 broadcasts
        // afterwards prove the CPU tile's updates are running again.
        int sent = published("CUSTOMTILE6");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(published("CUSTOMTILE6") > sent);
    }

    private int published(String tile) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (tile.equals(i.getAction())) n++;
        return n;
    }

    /**
     * Returns the most recent broadcast for the tile, or null if none was sent.
     */
    private Intent lastPublished(String tile) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (tile.equals(i.getAction())) last = i;
        return last;
    }
}
