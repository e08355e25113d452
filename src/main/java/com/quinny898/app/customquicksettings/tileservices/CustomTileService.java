/*
 * Drives one quick settings tile from a JSON array of tile configurations, loaded from a per-tile
 * file in the app's files directory, with an index that picks the current configuration. All
 * output goes through refresh, which pushes label, icon and state to one target: an Android Tile
 * attached through setTile, a JSON broadcast, or a CyanogenMod custom tile, chosen by the bypass
 * mode. Clicks run the configured action and usually advance the index. Receivers registered for
 * each configuration jump to the matching one when its intent arrives, and live types refresh
 * their text and icon from timers, battery, wifi or background weather tasks. While set, the
 * fields valueText, icon, state and updated override the configured label, icon and greyed flag.
 */
package com.quinny898.app.customquicksettings.tileservices;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.BatteryIconResolver;
import com.quinny898.app.customquicksettings.assets.RemoteViewFactory;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.assets.WeatherClient;
import com.quinny898.app.customquicksettings.assets.WeatherService;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTileService {
    /**
     * Live or externally supplied label text; whenever it is non-null, getLabel returns it instead
     * of the configuration's "label" key.
     */
    private String valueText;
    /**
     * Live icon that getIcon prefers over the configured one; refresh clears it for non-live
     * configurations unless an external update has arrived.
     */
    private Bitmap icon;
    /**
     * Held as Object and cast to Tile only inside the API level N checks in refresh, so the other
     * output modes work without it.
     */
    private Object qsTile;
    /**
     * Holds either a WeatherClient.CurrentWeather or a WeatherService.CurrentWeather, written by
     * the background tasks; every reader checks the concrete type with instanceof before casting.
     */
    private Object weatherData;
    /**
     * Built from the service name, e.g. CQSTileService3 becomes CUSTOMTILE3; the numeric suffix is
     * later parsed as the CyanogenMod tile id and PendingIntent request code.
     */
    private String tileKey;
    /**
     * Output mode used only when no Tile is attached: refresh sends a JSON broadcast for 1 and
     * publishes a CyanogenMod tile for 2.
     */
    private int tileType;
    /**
     * Position of currentTile inside tileConfigs; the click, action, switch and matching paths
     * move both together.
     */
    private int tileIndex;
    /**
     * Externally supplied Tile state; getState only uses it after updated becomes true.
     */
    private int state;
    private Bitmap cameraFrame;
    private CountDownTimer longClickTimer;
    /**
     * Set by the external update receiver; once true, refresh stops clearing icon and valueText
     * for non-live configurations and getState prefers state. Nothing in this class sets it back
     * to false.
     */
    private boolean updated = false;
    /**
     * True while the 300 ms window after a first tap is open, so a second tap in that window
     * counts as a long click.
     */
    private boolean longPressing = false;
    /**
     * Set on every click; the next broadcast that reaches a switch receiver is skipped and clears
     * it again.
     */
    private boolean ignoreBroadcast = false;
    /**
     * Set when a weather fetch returns no data; from then on the temperature text carries an extra
     * suffix. Nothing here resets it.
     */
    private boolean stale = false;
    /**
     * Handler for repeating live-update runnables; startTileUpdates removes the old handler's
     * callbacks before replacing it, so only one repeating chain is posted through it.
     */
    Handler handler;
    /**
     * Receivers registered by registerSwitchReceivers, one for each configuration with a non-empty
     * switchList; each re-registration unregisters the listed ones first.
     */
    List<BroadcastReceiver> switchReceivers = new ArrayList<>();
    /**
     * Receivers feeding the expanded CyanogenMod view; they are collected by
     * trackRemoteViewReceiver and all unregistered at the start of setupRemoteViewReceivers.
     */
    List<BroadcastReceiver> remoteViewReceivers = new ArrayList<>();
    /**
     * Registered at most once because of the null check in startTileUpdates.
     */
    private BroadcastReceiver wifiReceiver;
    private JSONArray tileConfigs;
    /**
     * Null means unconfigured: getLabel then returns the unconfigured string, getState returns
     * STATE_ACTIVE, and refresh does nothing.
     */
    private JSONObject currentTile;
    private Context context;
    /**
     * Together with handler, this keeps startTileUpdates from restarting sources on every refresh;
     * the main update receiver clears it when the live type changes.
     */
    private boolean liveUpdatesStarted = false;
    /**
     * Static, so all instances in the process share one status bar manager, fetched lazily on
     * first publish.
     */
    private static CMStatusBarManager tileRegistry;

    /**
     * Loads the configurations, makes the first one current, and registers two receivers on ctx.
     * When configured is false, it refreshes and then searches for a configuration that matches
     * the current system state; setTile repeats the same refresh and search once a Tile is
     * attached.
     */
    public CustomTileService(final String serviceName, Context ctx, boolean configured) {
        context = ctx;
        tileKey = serviceName.replace("CQSTileService", "CUSTOMTILE");
        tileType = TileUtils.getTileBypassMode(ctx);
        DebugLog.log("CQSDT", tileKey);
        // For service CQSTileService3 the path is the files directory plus tile_3.json;
        // loadJsonArray may yield null, which the next check handles.
        tileConfigs = TileUtils.loadJsonArray(TileUtils.getFilesDirPath(ctx) + serviceName.replace("CQSTileService", "tile_") + ".json", context);
        tileIndex = 0;
        // A missing or empty array leaves currentTile null, so the tile shows as unconfigured
        // until a reload succeeds.
        if (tileConfigs != null && tileConfigs.length() > 0) {
            try {
                currentTile = tileConfigs.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!configured) {
                refresh(true);
                findMatchingTile();
            }
        }
        // Main update receiver: it rereads the configuration file and reapplies the entry at the
        // current index, so edits saved to the file reach the tile.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only acts on API level N and above, where the Tile output exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    return;

                DebugLog.log("CQSDL", "UPDATE");
                if (currentTile != null) {
                    // Remembers the old short click type, but only if it is one of the three
                    // cached live types; otherwise it stays empty, and any live type found below
                    // counts as a change.
                    String currentShortClick = "";
                    try {
                        if (currentTile != null && (currentTile.getString("shortClickType").equals("bbc_weather")
                                || currentTile.getString("shortClickType").equals("yahoo_weather")
                                || currentTile.getString("shortClickType").equals("battery"))) {
                            currentShortClick = currentTile.getString("shortClickType");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The index is kept across the reload; if the new array is shorter,
                    // getJSONObject throws, the exception is logged and currentTile keeps its old
                    // object.
                    tileConfigs = TileUtils.loadJsonArray(TileUtils.getFilesDirPath(context) + serviceName.replace("CQSTileService", "tile_") + ".json", context);
                    try {
                        currentTile = tileConfigs.getJSONObject(tileIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Clearing liveUpdatesStarted lets startTileUpdates run again. For
                        // example, battery changed to bbc_weather restarts the updates, while
                        // bbc_weather that stays bbc_weather leaves the running timer alone.
                        if ((currentTile.getString("shortClickType").equals("bbc_weather")
                                || currentTile.getString("shortClickType").equals("yahoo_weather")
                                || currentTile.getString("shortClickType").equals("battery"))
                                && !currentShortClick.equals(currentTile.getString("shortClickType"))) {
                            liveUpdatesStarted = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A broadcast carrying tilespec refreshes only the tile whose key equals it;
                    // one without tilespec refreshes every instance.
                    if (intent.hasExtra("tilespec")) {
                        if (intent.getStringExtra("tilespec").equals(tileKey))
                            refresh(true);
                    } else {
                        refresh(true);
                    }
                }
            }

        }, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_MAIN_UPDATE"));
        // Receiver for external control intents, with three exclusive forms chosen by which extra
        // is present: "state", "action" or "tile".
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    // A missing tileId gives -1, which never matches, so an intent without an id
                    // is ignored in this branch.
                    int id = intent.getIntExtra("tileId", -1);
                    DebugLog.log("CQSTA", "CUSTOMTILE" + id + " vs " + tileKey);
                    if (id != -1 && tileKey.equals("CUSTOMTILE" + id)) {
                        DebugLog.log("CQSTA", "Receive");
                        updated = true;
                        TileUtils.dumpIntentExtras(intent, "CQSTA");
                        if (intent.hasExtra("state"))
                            state = intent.getBooleanExtra("state", true) ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE;
                        if (intent.hasExtra("title"))
                            valueText = intent.getStringExtra("title");
                        DebugLog.log("CQSTA", getLabel());
                        DebugLog.log("CQSTA", String.valueOf(getState()));
                        refresh(true);
                    }
                } else if (intent.hasExtra("action")) {
                    int id = intent.getIntExtra("tileId", -1);
                    DebugLog.log("CQSTA", "CUSTOMTILE" + id + " vs " + tileKey);
                    if (id != -1 && tileKey.equals("CUSTOMTILE" + id)) {
                        try {
                            // The "action" extra picks the configuration index directly; an index
                            // outside the array makes getJSONObject throw, the exception is logged
                            // and currentTile keeps its previous object.
                            tileIndex = intent.getIntExtra("action", 0);
                            currentTile = tileConfigs.getJSONObject(tileIndex);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refresh(true);
                    }
                } else if (intent.hasExtra("tile")) {
                    String tileName = intent.getStringExtra("tile");
                    boolean active = intent.getBooleanExtra("active", true);
                    intent.getBooleanExtra("visible", true);
                    // The intent's MIME type field carries the replacement label text here; when
                    // it is null the current text is kept.
                    String managedText = intent.getType();
                    DebugLog.log("CQSTA", "CUSTOMTILE" + intent.getIntExtra("tileId", -1) + " vs " + tileKey);
                    if (tileName == null || !tileKey.equals("CUSTOMTILE" + tileName)) {
                        if (!getLabel().equals(tileName))
                            return;
                    }
                    DebugLog.log("CQSTA", "Receive");
                    updated = true;
                    TileUtils.dumpIntentExtras(intent, "CQSTA");
                    if (intent.hasExtra("active"))
                        state = !active ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE;
                    if (managedText != null)
                        valueText = managedText;
                    DebugLog.log("CQSTA", getLabel());
                    DebugLog.log("CQSTA", String.valueOf(getState()));
                    refresh(true);
                }
            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.tile.TASKER"));
    }

    public int getTileType() {
        return tileType;
    }

    /**
     * Attaches the system Tile object, pushes the current appearance to it, then looks for a
     * configuration matching the current system state, which may refresh again.
     */
    public void setTile(Object t) {
        this.qsTile = t;
        refresh(true);
        findMatchingTile();
    }

    /**
     * Pushes the current appearance to exactly one output, then handles live updates and
     * re-registers the switch receivers. Live update paths call it with false, so a reading
     * updates the output without calling startTileUpdates again. That breaks the chain
     * startTileUpdates, update method, refresh, startTileUpdates.
     */
    public void refresh(boolean useBroadcast) {
        if (currentTile != null) {
            if (qsTile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DebugLog.log("CQSDA", "UPDATE " + getLabel() + " " + getState());
                    ((Tile) qsTile).setLabel(getLabel());
                    if (getIcon() != null) {
                        ((Tile) qsTile).setIcon(Icon.createWithBitmap(getIcon()));
                    }
                    ((Tile) qsTile).setState(getState());
                    // updateTile can throw IllegalArgumentException; it is swallowed so the rest
                    // of refresh still runs.
                    try {
                        ((Tile) qsTile).updateTile();
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else if (getTileType() == 1) {
                try {
                    // Works on a copy made through toString, so the label, icon and greyed
                    // overrides below never change the stored configuration.
                    JSONObject jsonObject = new JSONObject(currentTile.toString());

                    jsonObject.put("label", getLabel());
                    // The outgoing copy always uses iconType 3, with iconExtra holding the current
                    // icon as a base64 PNG at quality 100, and greyed reflecting the computed
                    // state rather than the configured one.
                    jsonObject.put("iconType", 3);
                    jsonObject.put("iconExtra", TileUtils.encodeBitmapToBase64(getIcon(), Bitmap.CompressFormat.PNG, 100));
                    jsonObject.put("greyed", getState() == Tile.STATE_INACTIVE);
                    // The file name mirrors the load path, e.g. CUSTOMTILE3 becomes tile_3.json.
                    TileUtils.sendTileBroadcast(jsonObject, tileKey.replace("CUSTOMTILE", "tile_") + ".json", context, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getTileType() == 2) {
                publishTile();
            }
            try {
                // A configuration missing switchList or shortClickType throws here, which skips
                // both live handling and receiver registration for this refresh.
                DebugLog.log("CQSDL2", currentTile.getString("switchList"));
                // A switchList starting with "live" marks a live configuration, such as live_wifi.
                if (currentTile.getString("switchList").startsWith("live") && useBroadcast) {
                    // The battery and weather types keep their last reading across refreshes; the
                    // other live types drop it first, so the configured label and icon show until
                    // the next reading.
                    if (currentTile.getString("shortClickType").equals("bbc_weather") || currentTile.getString("shortClickType").equals("yahoo_weather") || currentTile.getString("shortClickType").equals("battery"))
                        startTileUpdates(true);
                    else {
                        icon = null;
                        valueText = null;
                        startTileUpdates(false);
                    }
                } else {
                    // For non-live configurations the overrides are dropped unless an external
                    // update has set updated.
                    if (!updated)
                        icon = null;
                    if (!updated)
                        valueText = null;
                }
                // Runs on every refresh, including refresh(false) from each live reading.
                registerSwitchReceivers();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * With a long click configured on API level N and above, it tells single taps from double
     * taps. The first tap opens a 300 ms window: a second tap inside it cancels the timer and runs
     * the long click, otherwise the short click runs when the timer finishes. Without a long
     * click, or below N, the short click runs at once.
     */
    public void onTileClick() {
        if (currentTile != null) {
            // Set before the action runs, so the first switch broadcast after the click, which the
            // click's own action may cause, doesn't reselect a configuration on top of the index
            // advance in performShortClick.
            ignoreBroadcast = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (currentTile.has("longClickType")) {
                    // A second tap within 300 ms is handled as a long click
                    if (longPressing) {
                        longPressing = false;
                        if (longClickTimer != null)
                            longClickTimer.cancel();
                        onTileLongClick();
                    } else {
                        // Interval and total are both 300 ms, so the timer finishes once after 300
                        // ms and onTick does nothing.
                        longClickTimer = new CountDownTimer(300, 300) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                longPressing = false;
                                try {
                                    performShortClick();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        longClickTimer.start();
                        // Set after the timer starts; a tap arriving before onFinish sees true and
                        // takes the long-click branch.
                        longPressing = true;
                    }
                } else {
                    try {
                        performShortClick();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    performShortClick();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts one kind of live source, chosen from shortClickType and then switchList. It only does
     * anything when no handler exists yet or liveUpdatesStarted is false, which lets the main
     * update receiver force a restart.
     */
    public void startTileUpdates(boolean callback) {
        if (handler == null || !liveUpdatesStarted) {
            try {
                final String shortClick = currentTile.getString("shortClickType");
                final String listenFor = currentTile.getString("switchList");

                // Removes the old handler's pending runnables, so the old and new repeating chains
                // never run together.
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                handler = new Handler();
                // Battery readings come from a receiver rather than polling; this branch registers
                // a new receiver each time it runs.
                if (shortClick.equals("battery")) {
                    registerBatteryReceiver();
                    liveUpdatesStarted = true;
                } else if (shortClick.contains("weather")) {
                    // Weather refreshes every 1800000 ms, which is 30 minutes. The runnable
                    // reposts itself after each run, and the direct call below does the first
                    // update without waiting.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shortClick.equals("bbc_weather"))
                                updateBbcWeather();
                            else if (shortClick.equals("yahoo_weather"))
                                updateYahooWeather();
                            handler.postDelayed(this, 1800000);
                        }
                    }, 1800000);

                    if (shortClick.equals("bbc_weather"))
                        updateBbcWeather();
                    else if (shortClick.equals("yahoo_weather"))
                        updateYahooWeather();
                    liveUpdatesStarted = true;
                } else if (listenFor.equals("live_wifi")) {
                    // Registers a receiver for the "live_wifi" action once, then reads the current
                    // connection right away, so the tile shows wifi data before any broadcast.
                    if (wifiReceiver == null) context.registerReceiver(wifiReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wi = wm.getConnectionInfo();
                            if (wi != null && wi.getNetworkId() != -1) {
                                // SSIDs come back wrapped in double quotes; removing them turns
                                // "Home" into Home.
                                valueText = wi.getSSID().replace("\"", "");
                                // With 5 levels, calculateSignalLevel returns 0 to 4, which picks
                                // the signal icon.
                                int level = WifiManager.calculateSignalLevel(wi.getRssi(), 5);
                                icon = TileUtils.getWifiSignalIcon(context, level);
                            } else {
                                // A network id of -1 means no connected network, so the plain wifi
                                // label shows and the icon falls back to the configured one.
                                valueText = context.getString(R.string.wifi);
                                icon = null;
                            }
                        }
                    }, new IntentFilter("live_wifi"));
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    if (wi != null && wi.getNetworkId() != -1) {
                        valueText = wi.getSSID().replace("\"", "");
                        int level = WifiManager.calculateSignalLevel(wi.getRssi(), 5);
                        icon = TileUtils.getWifiSignalIcon(context, level);
                    } else {
                        valueText = context.getString(R.string.wifi);
                        icon = null;
                    }
                    refresh(false);
                } else {
                    // All other live types poll every 5000 ms (5 seconds) through
                    // runShortClickType, with a direct call below for the first reading.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runShortClickType(currentTile);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            handler.postDelayed(this, 5000);
                        }
                    }, 5000);
                    try {
                        runShortClickType(currentTile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Label priority: a live or external valueText first, then the configuration's "label", then
     * the unconfigured string when no configuration exists. A configuration without a "label" key
     * yields an empty string.
     */
    public String getLabel() {
        String output = "";
        if (currentTile != null) {
            if (valueText != null) {
                output = valueText;
            } else {
                try {
                    output = currentTile.getString("label");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            output = context.getString(R.string.unconfigured_tile);
        }
        return output;
    }

    /**
     * Defaults to STATE_ACTIVE. An external state wins once updated is set, unless it is
     * STATE_UNAVAILABLE; otherwise greyed true gives STATE_INACTIVE. For example, updated with
     * state INACTIVE returns INACTIVE even if greyed is false, and a missing greyed key is logged
     * and leaves ACTIVE.
     */
    public int getState() {
        int output = Tile.STATE_ACTIVE;
        if (currentTile != null) {
            if (updated && state != Tile.STATE_UNAVAILABLE)
                return state;
            try {
                if (currentTile.getBoolean("greyed")) {
                    output = Tile.STATE_INACTIVE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Returns the live icon if one is set; otherwise it builds a bitmap from iconType, iconExtra
     * and greyed on each call. It returns null when unconfigured or when any of those keys is
     * missing.
     */
    public Bitmap getIcon() {
        if (currentTile != null) {
            if (icon != null) {
                return icon;
            } else {
                try {
                    return TileUtils.drawableToBitmap(TileUtils.loadTileIcon(currentTile.getInt("iconType"), currentTile.getString("iconExtra"), context, currentTile.getBoolean("greyed")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Dispatches one reading by shortClickType; a type not listed here does nothing. Each update
     * method sets valueText and calls refresh(false).
     */
    private void runShortClickType(JSONObject config) throws JSONException {
        String shortClickType = config.getString("shortClickType");
        DebugLog.log("CQSDL", config.getString("shortClickType"));
        config.getString("switchExtra");
        if (shortClickType.equals("cpu"))
            updateCpuFreq();
        else if (shortClickType.equals("ram"))
            updateRamUsage();
        else if (shortClickType.equals("internal_storage"))
            updateInternalStorage();
        else if (shortClickType.equals("external_storage"))
            updateExternalStorage();
        else if (shortClickType.equals("data_usage"))
            updateDataUsage();
        else if (shortClickType.equals("alarm"))
            updateAlarm();
        else if (shortClickType.equals("calendar"))
            updateCalendarCount();
        else if (shortClickType.equals("calendar_next"))
            updateNextCalendarEvent();
    }

    /**
     * Picks the first configuration whose trigger matches the current system state, then refreshes
     * and stops. The three settings actions compare switchExtraName through matchesSetting; any
     * other action compares getSwitchId with switchExtra, where -1 means no value and never
     * matches. A configuration with missing keys or an unknown setting is logged and skipped.
     */
    private void findMatchingTile() {
        if (tileConfigs != null) {
            for (int i = 0; i < tileConfigs.length(); i++) {
                try {
                    JSONObject jsonObject = tileConfigs.getJSONObject(i);
                    String listenFor = jsonObject.getString("switchList");
                    int listenForExtra = jsonObject.getInt("switchExtra");
                    String listenForExtraText = jsonObject.getString("switchExtraName");
                    if (listenFor.equals("com.quinny898.app.customquicksettings.action.SYSTEMSETTING") || listenFor.equals("com.quinny898.app.customquicksettings.action.SECURESETTING") || listenFor.equals("com.quinny898.app.customquicksettings.action.GLOBALSETTING")) {
                        if (BatteryIconResolver.matchesSetting(listenForExtraText, listenFor, context)) {
                            tileIndex = i;
                            currentTile = tileConfigs.getJSONObject(i);
                            refresh(true);
                            break;
                        }
                    } else {
                        int switchId = BatteryIconResolver.getSwitchId(listenFor, context);
                        if (switchId != -1 && switchId == listenForExtra) {
                            tileIndex = i;
                            currentTile = tileConfigs.getJSONObject(i);
                            refresh(true);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for long clicks; also reached from the second tap in onTileClick.
     */
    public void onTileLongClick() {
        DebugLog.log("CQST", "long click a");
        try {
            performLongClick();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the long-click action. switchExtra is optional and becomes an empty string when it is
     * missing or not an int. launchAction is tried first, and runSwitchAction only runs when it
     * returns false. Unlike a short click, the index doesn't advance and no refresh follows.
     */
    private void performLongClick() throws JSONException {
        String type = currentTile.getString("longClickType");
        String data = currentTile.getString("longClickExtra");
        String switchExtra = "";
        try {
            switchExtra = String.valueOf(currentTile.getInt("switchExtra"));
        } catch (Exception e) {

        }
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to collapse the notification shade before
        // the action runs.
        if (currentTile.getBoolean("longCollapse")) {
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);
        }
        if (!TileUtils.launchAction(context, type, data, switchExtra)) {
            BatteryIconResolver.runSwitchAction(type, data, context);
        }
    }

    /**
     * Runs the short-click action the same way as performLongClick, then moves to the next
     * configuration unless switchList is "never", and refreshes. With three configurations at
     * index 2 the index wraps to 0, so tiles cycle through their entries on each tap.
     */
    private void performShortClick() throws JSONException {
        String type = currentTile.getString("shortClickType");
        String data = currentTile.getString("shortClickExtra");
        String switchExtra = "";
        try {
            switchExtra = String.valueOf(currentTile.getInt("switchExtra"));
        } catch (Exception e) {

        }
        if (currentTile.getBoolean("shortCollapse")) {
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);
        }
        if (!TileUtils.launchAction(context, type, data, switchExtra)) {
            BatteryIconResolver.runSwitchAction(type, data, context);
        }
        if (!currentTile.getString("switchList").equals("never")) {
            tileIndex++;
            if (tileIndex >= tileConfigs.length())
                tileIndex = 0;
            try {
                currentTile = tileConfigs.getJSONObject(tileIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refresh(true);
    }

    /**
     * Builds and publishes a CyanogenMod custom tile for mode 2. The tap intent carries only the
     * number, e.g. "3", while the long-tap intent carries the whole key, "CUSTOMTILE3".
     */
    private void publishTile() {
        Intent tapIntent = new Intent("com.quinny898.app.customquicksettings.tile.TILE_CLICK").putExtra("tileId", tileKey.replace("CUSTOMTILE", ""));
        Intent longTapIntent = new Intent("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK").putExtra("tileId", tileKey);
        // Both PendingIntents share the tile number as request code; their actions differ, so they
        // stay separate, and FLAG_UPDATE_CURRENT replaces the extras of an existing one. A key
        // without a numeric suffix makes parseInt throw NumberFormatException.
        PendingIntent pendingTapIntent = PendingIntent.getBroadcast(context, Integer.parseInt(tileKey.replace("CUSTOMTILE", "")), tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingLongTapIntent = PendingIntent.getBroadcast(context, Integer.parseInt(tileKey.replace("CUSTOMTILE", "")), longTapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = getIcon();

        DebugLog.log("CQSD", "Icon null " + (getIcon() == null));
        CustomTile.Builder builder = new CustomTile.Builder(context.getApplicationContext())
                .setOnLongClickIntent(pendingLongTapIntent)
                .setOnClickIntent(pendingTapIntent)
                .shouldCollapsePanel(false)
                .setLabel(getLabel())
                .setIcon(icon);
        try {
            // Live configurations other than calculator get an expanded view built by
            // RemoteViewFactory, with receivers that keep updating it.
            if (currentTile.getString("switchList").startsWith("live") && !currentTile.getString("shortClickType").equals("calculator")) {
                RemoteViewFactory factory = new RemoteViewFactory(context);
                DebugLog.log("CQSD", "SwitchList " + currentTile.getString("switchList"));
                DebugLog.log("CQSD", "SwitchListEx " + currentTile.getString("switchExtraName"));
                RemoteViews remoteViews = factory.buildRemoteViews(currentTile.getString("shortClickType"), context, currentTile.getString("switchExtra"), true);
                DebugLog.log("CQSD", "RemoteView " + (remoteViews == null));
                CustomTile.RemoteExpandedStyle expandedStyle = new CustomTile.RemoteExpandedStyle();

                expandedStyle.setRemoteViews(remoteViews);
                // The receivers keep references to this builder, style and views, so later
                // broadcasts can rebuild and republish the tile without going through publishTile.
                setupRemoteViewReceivers(factory, remoteViews, currentTile.getString("shortClickType"), currentTile.getString("switchExtra"), expandedStyle, builder, tileKey);
                builder.setExpandedStyle(expandedStyle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int id = Integer.parseInt(tileKey.replace("CUSTOMTILE", ""));
        DebugLog.log("CQSCM", String.valueOf(id));
        CustomTile tile = builder.build();
        // Fetched once and then kept in the static field for every instance.
        if (tileRegistry == null)
            tileRegistry = CMStatusBarManager.getInstance(context.getApplicationContext());
        tileRegistry.publishTile(id, tile);

    }

    /**
     * Rebuilds the tile from a builder captured by a remote view receiver and publishes it under
     * the id parsed from tileKey, e.g. 3 for CUSTOMTILE3.
     */
    private void pushUpdate(CustomTile.Builder nb, String tileKey) {
        DebugLog.log("CQSD", "Update CM TileViewHolder Content");
        getIcon();
        CMStatusBarManager.getInstance(context.getApplicationContext()).publishTile(Integer.parseInt(tileKey.replace("CUSTOMTILE", "")), nb.build());
    }

    /**
     * Replaces the previous receiver set for the expanded view. Receivers specific to the type
     * update the views, and every receiver stores the views in the style and republishes through
     * pushUpdate. The calculator and generic update receivers are registered for every type.
     */
    private void setupRemoteViewReceivers(final RemoteViewFactory factory, final RemoteViews views, final String type, final String switchExtra, final CustomTile.RemoteExpandedStyle expandedStyle, final CustomTile.Builder builder, final String tileKey) {
        DebugLog.log("CQSD", "SetupRemoteViewReceivers " + type);
        // Unregistering before clearing means a republish never leaves old receivers writing to an
        // earlier builder.
        for (BroadcastReceiver receiver : remoteViewReceivers) {
            context.unregisterReceiver(receiver);
        }
        remoteViewReceivers.clear();
        if (type.equals("battery")) {
            context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each battery change redraws the battery view in place and republishes.
                    factory.updateBatteryView(views, context, false);
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    pushUpdate(builder, tileKey);
                }
            }), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } else if (type.equals("bbc_weather") || type.equals("yahoo_weather")) {
            context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DebugLog.log("CQSDW", "Received update broadcast back, processing");
                    // The weather data arrives in the broadcast extras, and the factory writes it
                    // into the views for the given provider type.
                    factory.updateWeatherFromIntent(intent, type, views, context);
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    pushUpdate(builder, tileKey);
                }
            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_DATA"));
            context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.WEATHER"));
        } else if (type.equals("camera")) {
            context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The frame arrives as encoded image bytes in the "frame" extra.
                            byte[] frame = intent.getByteArrayExtra("frame");
                            // The previous frame bitmap is recycled before being replaced, so only
                            // one decoded frame is held at a time.
                            if (cameraFrame != null) {
                                cameraFrame.recycle();
                                cameraFrame = null;
                            }
                            // decodeByteArray returns null for bytes it can't decode; the check
                            // below then leaves the previous preview in place.
                            cameraFrame = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                            try {
                                if (cameraFrame != null && !cameraFrame.isRecycled()) {
                                    views.setImageViewBitmap(R.id.preview, cameraFrame);
                                }
                            } catch (RuntimeException ex) {
                                // Ignore failures while setting the preview
                            }
                            // Once a frame arrives, the message is cleared and the capture button
                            // becomes visible.
                            views.setTextViewText(R.id.camera_message, "");
                            views.setViewVisibility(R.id.capture_image, View.VISIBLE);
                            expandedStyle.setRemoteViews(views);
                            builder.setExpandedStyle(expandedStyle);
                            pushUpdate(builder, tileKey);
                        }
                    });
                    t.run();
                }
            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_FRAME"));

            context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DebugLog.log("CQSD", "Received camera error");
                    // A camera error replaces the message text with the camera_elsewhere string
                    // and leaves the rest of the view unchanged.
                    views.setTextViewText(R.id.camera_message, context.getString(R.string.camera_elsewhere));
                    expandedStyle.setRemoteViews(views);
                    builder.setExpandedStyle(expandedStyle);
                    pushUpdate(builder, tileKey);
                }
            }), new IntentFilter("com.quinny898.app.customquicksettings.intent.CAMERA_ERROR"));
        }


        context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSD", "Calc update");
                String action = intent.getStringExtra("button");
                // The pressed button comes from the "button" extra; the running expression lives
                // in factory.expression, so calculator state lasts as long as this factory.
                factory.handleCalculatorInput(action, factory.expression, views, context, null);
                expandedStyle.setRemoteViews(views);
                builder.setExpandedStyle(expandedStyle);
                pushUpdate(builder, tileKey);
            }
        }), new IntentFilter(RemoteViewFactory.CALCULATOR_ACTION));

        context.registerReceiver(trackRemoteViewReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSD", "Remoteview update");
                // A generic update only republishes the views as they stand, for changes made
                // elsewhere to the same RemoteViews object.
                expandedStyle.setRemoteViews(views);
                builder.setExpandedStyle(expandedStyle);
                pushUpdate(builder, tileKey);
            }
        }), new IntentFilter("com.quinny898.app.customquicksettings.intent.REMOTE_VIEW_UPDATE"));
    }

    /**
     * Records a receiver so setupRemoteViewReceivers can unregister it later, and returns it so
     * registration can stay inline.
     */
    private BroadcastReceiver trackRemoteViewReceiver(BroadcastReceiver receiver) {
        remoteViewReceivers.add(receiver);
        return receiver;
    }

    /**
     * Registers one receiver per configuration, using its switchList as the intent action; a
     * matching intent makes that configuration current and refreshes. Because refresh calls this
     * method, the receivers are rebuilt on every refresh.
     */
    private void registerSwitchReceivers() {
        for (final BroadcastReceiver broadcastReceiver : switchReceivers) {
            try {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException, so any failure here is ignored.
                context.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {

            }
        }
        if (tileConfigs != null) {
            for (int i = 0; i < tileConfigs.length(); i++) {
                try {
                    final JSONObject config = tileConfigs.getJSONObject(i);
                    String listenFor = config.getString("switchList");
                    if (listenFor != null && !listenFor.isEmpty()) {
                        // Copied into a final local so each receiver keeps its own configuration
                        // index.
                        final int index = i;
                        final BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                DebugLog.log("CQST", "onReceive");
                                DebugLog.log("CQST", ignoreBroadcast + "");
                                TileUtils.dumpIntentExtras(intent, "CQST");
                                // When ignoreBroadcast is set, this broadcast is skipped and the
                                // flag cleared, so exactly one broadcast after a click is dropped.
                                if (!ignoreBroadcast) {
                                    try {
                                        if (intent.getBooleanExtra("customSetting", false)) {
                                            String listenForExtraText = config.getString("switchExtraName");
                                            // In customSetting mode switchExtraName holds
                                            // "name;value". For example, "mode;2" matches an
                                            // intent whose name is "mode" and whose state is "2".
                                            // A value without ";" throws, and the outer catch logs
                                            // it.
                                            String listenForExtraName = listenForExtraText.split(";")[0];
                                            String listenForExtra = listenForExtraText.split(";")[1];
                                            DebugLog.log("CQST", (intent.getStringExtra("state") + " vs " + listenForExtra));
                                            DebugLog.log("CQST", (intent.getStringExtra("name") + " vs " + listenForExtraName));
                                            if (intent.hasExtra("state") && intent.getStringExtra("state").equals(listenForExtra) && intent.getStringExtra("name").equals(listenForExtraName)) {
                                                tileIndex = index;
                                                try {
                                                    currentTile = tileConfigs.getJSONObject(index);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                DebugLog.log("CQST", "Found");
                                                refresh(true);
                                            }
                                        } else {
                                            // Otherwise switchExtraName names an int extra, which
                                            // must equal switchExtra. For example, name "state"
                                            // with switchExtra 3 matches an intent whose "state"
                                            // extra is 3; the hasExtra check keeps the -1 default
                                            // from matching a switchExtra of -1.
                                            int listenForExtra = config.getInt("switchExtra");
                                            String listenForExtraName = config.getString("switchExtraName");
                                            DebugLog.log("CQST", ("SwitchExtraName " + listenForExtraName));
                                            if (intent.hasExtra(listenForExtraName) && intent.getIntExtra(listenForExtraName, -1) == listenForExtra) {
                                                DebugLog.log("CQST", intent.getIntExtra(listenForExtraName, -1) + " vs " + listenForExtra);
                                                tileIndex = index;
                                                try {
                                                    currentTile = tileConfigs.getJSONObject(index);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                DebugLog.log("CQST", "Found");
                                                refresh(true);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    ignoreBroadcast = false;
                            }
                        };
                        // Configurations sharing a switchList action each get their own receiver,
                        // and each checks only its own values.
                        context.registerReceiver(receiver, new IntentFilter(listenFor));
                        switchReceivers.add(receiver);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * availMem is in bytes; dividing by 1048576 gives mebibytes, e.g. 1610612736 bytes shows as
     * 1536, with the fraction cut off by the int cast.
     */
    private void updateRamUsage() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager ac = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ac.getMemoryInfo(mi);
        double mem = mi.availMem / 1048576.0;
        valueText = context.getString(R.string.mb_free, (int) mem);
        refresh(false);
    }

    private void updateInternalStorage() {
        // The long value is cast to int before formatting with the same mb_free string as RAM.
        long mem = TileUtils.getFreeInternalMb();
        valueText = context.getString(R.string.mb_free, (int) mem);
        refresh(false);
    }

    private void updateExternalStorage() {
        long mem = TileUtils.getFreeExternalMb();
        valueText = context.getString(R.string.mb_free, (int) mem);
        refresh(false);
    }

    /**
     * Data usage is only queried on API level M and above; below that, or when the query throws, 0
     * bytes is formatted and shown.
     */
    private void updateDataUsage() {
        long dataUsage = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                dataUsage = TileUtils.getDataUsage(context);
            } catch (RemoteException | SecurityException e) {
                DebugLog.log("CQSD", "DATA USAGE ERROR");
            }
        }
        valueText = TileUtils.formatBytes(dataUsage);
        refresh(false);
    }

    /**
     * Shows the time of the next alarm clock in the user's 12 or 24 hour time format, or the
     * no_alarm string when getNextAlarmClock returns null.
     */
    private void updateAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();
        if (info != null) {
            long alarmTime = info.getTriggerTime();
            Date date = new Date();
            date.setTime(alarmTime);
            SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeFormat(context);
            valueText = format.format(date);
        } else {
            valueText = context.getString(R.string.no_alarm);
        }
        refresh(false);
    }

    /**
     * Counts events whose start falls between the start and end of today by stepping through the
     * cursor. Without READ_CALENDAR permission nothing changes: valueText keeps its old value and
     * no refresh happens.
     */
    private void updateCalendarCount() {
        String[] projection = {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_LOCATION
        };

        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(TileUtils.getStartOfDay(Calendar.getInstance().getTime()));
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(TileUtils.getEndOfDay(Calendar.getInstance().getTime()));

        // The bounds go into the selection as plain millisecond numbers, so no selection arguments
        // are needed.
        String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + beginTime.getTimeInMillis() + " ) AND ( "
                + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
            int count = 0;
            assert cursor != null;
            if (cursor.moveToFirst()) {
                do {
                    ++count;
                } while (cursor.moveToNext());
            }

            valueText = context.getString(R.string.calendar_event_count, String.valueOf(count));
            cursor.close();
            refresh(false);
        }
    }

    /**
     * Shows the next event starting between now and one week ahead, as time and title, or the
     * calendar_no_events string when moveToNextEvent finds none. It does nothing without
     * READ_CALENDAR permission.
     */
    private void updateNextCalendarEvent() {
        String[] projection = {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_LOCATION
        };

        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(Calendar.getInstance().getTime());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(TileUtils.addOneWeek(Calendar.getInstance().getTime()));

        String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + beginTime.getTimeInMillis() + " ) AND ( "
                + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
            assert cursor != null;
            Cursor event = TileUtils.moveToNextEvent(cursor);
            if (event != null) {
                // Column 3 is DTSTART and column 1 is TITLE, following the order of the projection
                // above.
                Date date = new Date(event.getLong(3));
                Calendar evCal = Calendar.getInstance();
                // Today's day of year is read before evCal is moved to the event. Within a
                // one-week window an equal DAY_OF_YEAR can only mean today, and then the weekday
                // prefix is left out, e.g. "Tue 9:00: Title" becomes "9:00: Title" for today.
                int today = evCal.get(Calendar.DAY_OF_YEAR);
                evCal.setTime(date);
                String day = evCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " ";
                if (evCal.get(Calendar.DAY_OF_YEAR) == today)
                    day = "";
                SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeFormat(context);
                valueText = day + format.format(date) + ": " + event.getString(1);
                event.close();
            } else {
                valueText = context.getString(R.string.calendar_no_events);
            }
            refresh(false);
        }
    }

    /**
     * Shows the cached reading at once if one exists, then starts a background fetch whose result
     * shows later. The w_fahrenheit preference picks the temperatureInParentheses field instead of
     * temperature.
     */
    private void updateBbcWeather() {
        if (weatherData != null && weatherData instanceof WeatherClient.CurrentWeather) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            if (prefs.getBoolean("w_fahrenheit", false))
                valueText = ((WeatherClient.CurrentWeather) weatherData).temperatureInParentheses + (stale ? " \uD83D\uDD04" : "");
            else
                valueText = ((WeatherClient.CurrentWeather) weatherData).temperature + (stale ? " \uD83D\uDD04" : "");
            icon = TileUtils.drawableToBitmap(context.getDrawable(WeatherClient.getWeatherIconRes(((WeatherClient.CurrentWeather) weatherData).condition, WeatherClient.isNightTime())));
            refresh(true);
        }
        // Each call starts a new task, so every 30-minute tick, and each restart of the updates,
        // causes one network fetch.
        new BbcWeatherTask().execute();
    }

    /**
     * Same pattern as updateBbcWeather for WeatherService data; its code string is parsed as an
     * int to pick the icon, so a non-numeric code throws NumberFormatException.
     */
    private void updateYahooWeather() {
        if (weatherData != null && weatherData instanceof WeatherService.CurrentWeather) {
            valueText = ((WeatherService.CurrentWeather) weatherData).temperature + (stale ? " \uD83D\uDD04" : "");
            Drawable d = context.getResources().getDrawable(WeatherService.weatherIcon(Integer.parseInt(((WeatherService.CurrentWeather) weatherData).code), WeatherClient.isNightTime()));
            icon = TileUtils.drawableToBitmap(d);
            refresh(false);
        }
        new YahooWeatherTask().execute();
    }

    /**
     * scaling_cur_freq for cpu0 holds kHz; dividing by 1000 gives MHz, e.g. 1512000 shows as
     * 1512Mhz. An IOException leaves the cpu_error text.
     */
    private void updateCpuFreq() {
        String currentFreq = context.getString(R.string.cpu_error);
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
            currentFreq = reader.readLine();
            currentFreq = Integer.toString((int) (Double.parseDouble(currentFreq) / 1000)) + "Mhz";
            reader.close();

        } catch (IOException ex) {

        }
        valueText = currentFreq;
        refresh(false);
    }

    /**
     * Fetches weather in the background for the location held in switchExtra, with the unit chosen
     * at fetch time. A null result sets stale but keeps any earlier weatherData. onPostExecute
     * runs on the main thread, shows the reading, or shows the error text and a fixed icon, and
     * then refreshes.
     */
    private class YahooWeatherTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            WeatherService weatherService = new WeatherService();
            WeatherService.WeatherData data;
            try {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                data = weatherService.getWeather(String.valueOf(currentTile.getInt("switchExtra")), prefs.getBoolean("w_fahrenheit", false));
                if (data != null && data.current != null) {
                    weatherData = data.current;
                } else {
                    stale = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        protected void onPostExecute(Void param) {
            if (weatherData != null && weatherData instanceof WeatherService.CurrentWeather) {
                valueText = ((WeatherService.CurrentWeather) weatherData).temperature + (stale ? " \uD83D\uDD04" : "");
                Drawable d = context.getResources().getDrawable(WeatherService.weatherIcon(Integer.parseInt(((WeatherService.CurrentWeather) weatherData).code), WeatherClient.isNightTime()));
                icon = TileUtils.drawableToBitmap(d);
            } else {
                valueText = context.getString(R.string.weather_error);
                icon = TileUtils.drawableToBitmap(context.getDrawable(R.drawable.weather_bbc_33));
            }
            refresh(true);
        }
    }

    /**
     * Like YahooWeatherTask, but the unit is chosen when the data is shown rather than when it is
     * fetched. It ends with refresh(false), so the live updates are not re-entered.
     */
    private class BbcWeatherTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            WeatherClient weatherClient = new WeatherClient();
            WeatherClient.CurrentWeather data;
            try {
                data = weatherClient.getCurrentWeather(String.valueOf(currentTile.getInt("switchExtra")));
                if (data != null) {
                    weatherData = data;
                } else {
                    stale = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        protected void onPostExecute(Void param) {
            if (weatherData != null && weatherData instanceof WeatherClient.CurrentWeather) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                if (prefs.getBoolean("w_fahrenheit", false))
                    valueText = ((WeatherClient.CurrentWeather) weatherData).temperatureInParentheses + (stale ? " \uD83D\uDD04" : "");
                else
                    valueText = ((WeatherClient.CurrentWeather) weatherData).temperature + (stale ? " \uD83D\uDD04" : "");
                icon = TileUtils.drawableToBitmap(context.getDrawable(WeatherClient.getWeatherIconRes(((WeatherClient.CurrentWeather) weatherData).condition, WeatherClient.isNightTime())));
            } else {
                valueText = context.getString(R.string.weather_error);
                icon = TileUtils.drawableToBitmap(context.getDrawable(R.drawable.weather_bbc_33));
            }
            refresh(false);
        }

    }

    /**
     * Shows the battery percentage and a matching icon. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so registering delivers the current status at once and then each change.
     */
    private void registerBatteryReceiver() {
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSDL", "onReceive");
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only BATTERY_STATUS_CHARGING counts as charging; a full or discharging status
                // uses the normal icon.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int percent = -1;

                // Level 45 with scale 100 gives 45; a missing level or a scale of 0 or less leaves
                // -1, shown as "-1%".
                if (level >= 0 && scale > 0)
                    percent = (int) ((level / (double) scale) * 100);
                DebugLog.log("CQSD", "onReceive " + (level / (double) scale));
                valueText = percent + "%";
                icon = BatteryIconResolver.getBatteryIcon(context, percent, isCharging);
                refresh(false);
            }
        };

        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
