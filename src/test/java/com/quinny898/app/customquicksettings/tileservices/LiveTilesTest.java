/*
 * Tests live tiles, whose label shows a current system value. Each case writes a tile file with
 * the NativeTileServiceTest helpers, creates the CQSTileService class with the same number, calls
 * onStartListening and reads the Quick Settings tile label. The values are set up first: through
 * Robolectric shadows, a sticky battery broadcast, a calendar provider and a netstats binder
 * service, so each label can be compared with a known string. The second test checks that the RAM
 * label follows memory changes as looper time passes, and that repeated onStartListening calls do
 * not add wifi receivers.
 */
package com.quinny898.app.customquicksettings.tileservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.CalendarContract;
import android.service.quicksettings.TileService;
import android.text.format.DateFormat;

import com.quinny898.app.customquicksettings.R;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Live tiles read their values from the system services. */
@RunWith(RobolectricTestRunner.class)
public class LiveTilesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One hour after class load; both calendar rows are placed relative to this time.
     */
    static final long EVENT = System.currentTimeMillis() + 3600000L;

    /**
     * Answers any query with two rows whose values follow the caller's projection order. Standup
     * runs from ten minutes before EVENT until EVENT, and Dentist starts at EVENT. MatrixCursor
     * rejects a row whose length differs from the column count, so the tile's projection must have
     * seven columns.
     */
    public static class Events extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1, "Standup", "", EVENT - 600000L, EVENT, 0, ""});
            c.addRow(new Object[]{1, "Dentist", "", EVENT, EVENT + 600000L, 0, ""});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The netstats service Robolectric lacks: one app moved 1 MB in and 512 KB out. */
    public static class NetStats extends INetworkStatsService.Default {
        /**
         * The session reports one uid, 10001. Its history is a single bucket covering the whole
         * requested interval, with 1048576 bytes received and 524288 bytes sent.
         */
        @Override public INetworkStatsSession openSessionForUsageStats(int flags, String pkg) {
            return new INetworkStatsSession.Default() {
                @Override public int[] getRelevantUids() { return new int[]{10001}; }
                @Override public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate t, int uid, int set, int tag, int fields, long start, long end) {
                    return new NetworkStatsHistory.Builder(end - start, 1).addEntry(new NetworkStatsHistory.Entry(start, 0, 1048576L, 1, 524288L, 1, 0)).build();
                }
            };
        }
    }

    /**
     * n picks both the tile file number and the service class CQSTileService<n>. The type is
     * written to both shortClickType and switchExtraName, and switchList selects the live mode.
     * Idling the looper after onStartListening lets the posted label update run before the label
     * is read.
     */
    private String liveLabel(int n, String type, String switchList) throws Exception {
        JSONObject o = NativeTileServiceTest.action("Live", false, "", "", switchList, 0)
                .put("shortClickType", type).put("switchExtraName", type);
        NativeTileServiceTest.writeTile(app, n, o);
        Class<? extends TileService> c = Class.forName("com.quinny898.app.customquicksettings.tileservices.CQSTileService" + n).asSubclass(TileService.class);
        TileService s = Robolectric.buildService(c).create().get();
        s.onStartListening();
        ShadowLooper.idleMainLooper();
        return s.getQsTile().getLabel().toString();
    }

    @Test
    public void liveTilesShowSystemValues() throws Exception {
        // A sticky broadcast stays readable after it is sent, so level 42 of scale 100 gives the
        // label 42%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("42%", liveLabel(5, "battery", "live"));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 512 × 1048576 bytes is 512 MB of free memory, the number passed into mb_free.
        mi.availMem = 512L * 1048576L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals(app.getString(R.string.mb_free, 512), liveLabel(6, "ram", "live"));

        String storage = liveLabel(7, "internal_storage", "live");
        // The mb_free text with 0 replaced by \d+ matches any free-storage figure, since the
        // host's real number is not known.
        assertTrue(storage, storage.matches(app.getString(R.string.mb_free, 0).replace("0", "\\d+")));

        // An alarm two hours ahead; the label is that time in the device's time format.
        long alarm = System.currentTimeMillis() + 7200000L;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(DateFormat.getTimeFormat(app).format(new Date(alarm)), liveLabel(8, "alarm", "live"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The provider is registered under CalendarContract.AUTHORITY, so the tile's calendar
        // query reaches Events; the count is passed to calendar_event_count as the string "2".
        Robolectric.buildContentProvider(Events.class).create(CalendarContract.AUTHORITY);
        assertEquals(app.getString(R.string.calendar_event_count, "2"), liveLabel(9, "calendar", "live"));
        // the next event is the soonest one, not the provider's last row
        assertTrue(liveLabel(10, "calendar_next", "live").endsWith(DateFormat.getTimeFormat(app).format(new Date(EVENT - 600000L)) + ": Standup"));

        // The connection info is given an SSID, network id 1 and rssi -50; the tile uses the
        // live_wifi switch list and must show the SSID as its label.
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("HomeNet");
        shadowOf(wi).setNetworkId(1);
        shadowOf(wi).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
        assertEquals("HomeNet", liveLabel(11, "wifi", "live_wifi"));

        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new NetStats());
        // 1048576 + 524288 = 1572864 bytes, which is 1.5 × 1048576, shown as 1.5 MB.
        assertEquals("1.5 MB", liveLabel(12, "data_usage", "live"));

        // cpu0's current frequency in MHz where the host has cpufreq files, else the error text
        String cpu = liveLabel(13, "cpu", "live");
        // Hosts without a readable cpufreq file get the cpu_error text instead of a frequency, so
        // the expected label depends on the machine.
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").canRead()) assertTrue(cpu, cpu.matches("\\d+Mhz"));
        else assertEquals(app.getString(R.string.cpu_error), cpu);
    }

    /**
     * Counts registered receivers whose intent filter lists the given action.
     */
    private static int receiversFor(Application app, String action) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) if (w.getIntentFilter().hasAction(action)) n++;
        return n;
    }

    @Test
    public void liveValuesKeepRefreshingAndWifiListensOnce() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 512L * 1048576L;
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setMemoryInfo(mi);
        NativeTileServiceTest.writeTile(app, 6, NativeTileServiceTest.action("Live", false, "", "", "live", 0).put("shortClickType", "ram"));
        CQSTileService6 ram = Robolectric.buildService(CQSTileService6.class).create().get();
        ram.onStartListening();
        // Each round lowers free memory and advances the looper 5 seconds; the label must follow
        // 256 and then 128, so the refresh runs again within that time without another
        // onStartListening.
        for (int mb : new int[]{256, 128}) {
            mi.availMem = mb * 1048576L;
            am.setMemoryInfo(mi);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals(app.getString(R.string.mb_free, mb), ram.getQsTile().getLabel().toString());
        }

        NativeTileServiceTest.writeTile(app, 11, NativeTileServiceTest.action("Live", false, "", "", "live_wifi", 0).put("shortClickType", "wifi"));
        CQSTileService11 wifi = Robolectric.buildService(CQSTileService11.class).create().get();
        wifi.onStartListening();
        // The count after the first start is the baseline; two more starts must leave it the same,
        // so listening again does not register another receiver.
        int listening = receiversFor(app, "live_wifi");
        wifi.onStartListening();
        wifi.onStartListening();
        assertEquals(listening, receiversFor(app, "live_wifi"));
    }
}
