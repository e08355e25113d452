/*
 * Runs as a sticky foreground service that watches system settings, network, tethering and sync
 * state, and rebroadcasts each change as an app-specific intent carrying the new value. onCreate
 * posts an ongoing notification, registers broadcast receivers and one ContentObserver per
 * distinct settings Uri, adds a sync listener, then starts the legacy tile services named after
 * tile_*.json files. Every callback funnels into onSettingChanged, which maps a name to an action
 * and reads the current value. Custom settings found in tile JSON files are registered as
 * "name;digit" strings, with 0, 1 and 2 tagging the System, Global and Secure lists. Receivers and
 * setting observers are kept in lists so restart() and onDestroy() can unregister them; restart()
 * re-runs onCreate on the same instance when TILE_MAIN_UPDATE arrives.
 */
package com.quinny898.app.customquicksettings.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.BatteryIconResolver;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService0;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService1;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService10;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService11;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService12;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService13;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService14;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService15;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService16;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService17;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService18;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService19;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService2;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService3;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService4;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService5;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService6;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService7;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService8;
import com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService9;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CQSListenerService extends Service
{

    /**
     * Every receiver registered through trackReceiver lands here so restart() and onDestroy() can
     * unregister each one; a receiver registered without trackReceiver would be left out of both
     * loops.
     */
    List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private List<ContentObserver> contentObservers;
    /**
     * Created once per instance; this field is not touched by restart(), which is why onCreate
     * checks it for null before adding a listener.
     */
    private SyncStatusObserver syncObserver;
    /**
     * ContentObservers registered in onCreate, one per distinct settings Uri; restart()
     * unregisters and clears them before onCreate fills the list again.
     */
    List<ContentObserver> settingObservers = new ArrayList<ContentObserver>();

    /**
     * Returns its argument unchanged so the call can be wrapped inline inside registerReceiver.
     */
    private BroadcastReceiver trackReceiver(BroadcastReceiver receiver) {
        receivers.add(receiver);
        return receiver;
    }

    /**
     * Unregisters the tracked receivers and setting observers and clears both lists before calling
     * onCreate, so the re-run does not register a second copy of each. The custom settings are
     * re-read from the tile files at that point. Because onCreate is called directly here, it also
     * re-posts the notification and calls startForeground again.
     */
    private void restart() {
        for (BroadcastReceiver receiver : receivers) {
            this.unregisterReceiver(receiver);
        }
        receivers.clear();
        for (ContentObserver observer : settingObservers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        settingObservers.clear();
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // START_STICKY asks the system to recreate the service after it is killed, so the
        // listeners come back without anything else starting it.
        return Service.START_STICKY;
    }

    /**
     * Maps a setting or event name to an action string and the current value, then sends one
     * broadcast with an int "state" extra when action is non-null. Some names send extra
     * broadcasts of their own first. Custom "name;digit" entries send their own intent and then
     * null out action, so the final broadcast is skipped. getInt throws SettingNotFoundException
     * when a setting is absent, and every caller catches and prints it. A name that matches no
     * case and has no ";" sends nothing.
     */
    private void onSettingChanged(String name) throws Settings.SettingNotFoundException {
        DebugLog.log("CQSD", "Notify change " + name);
        String action = null;
        // The -1 never reaches a broadcast: every branch that sets action also assigns state.
        int state = -1;
        if(name.equals("accessibility_display_inversion_enabled")){
            action = "com.quinny898.app.customquicksettings.action.INVERT_COLORS";
            state = toState(Settings.Secure.getInt(getContentResolver(), "accessibility_display_inversion_enabled"));
        }
        else if(name.equals("screen_off_timeout")){
            action = "com.quinny898.app.customquicksettings.action.SCREEN_TIMEOUT";
            // The timeout is stored in milliseconds, so dividing by 1000 sends seconds. For
            // example, 30000 becomes 30, and integer division drops any remainder, so 1500 gives
            // 1.
            state = toState(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT)/1000);
        }
        else if(name.equals("screen_brightness_mode")){
            action = "com.quinny898.app.customquicksettings.action.AUTO_BRIGHTNESS";
            state = toState(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        }
        else if(name.equals("low_power")){
            action = "com.quinny898.app.customquicksettings.action.BATTERY_SAVER";
            state = toState(Settings.Global.getInt(getContentResolver(), "low_power"));
        }
        else if(name.equals("wifi_on")){
            action = "com.quinny898.app.customquicksettings.action.WIFI";
            state = toState(Settings.Global.getInt (getContentResolver(), Settings.Global.WIFI_ON));
            DebugLog.log("CQSD", "WIFI " + state);
        }
        else if(name.equals("bluetooth_on")){
            action = "com.quinny898.app.customquicksettings.action.BLUETOOTH";
            state = toState(Settings.Global.getInt (getContentResolver(), Settings.Global.BLUETOOTH_ON));
        }
        else if(name.equals("screen_brightness")){
            action = "com.quinny898.app.customquicksettings.action.BRIGHTNESS";
            DebugLog.log("CQSB", "is brightness");
            state = toState(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS ));
        }
        else if(name.equals("doze_enabled")){
            action = "com.quinny898.app.customquicksettings.action.AMBIENT";
            state = toState(Settings.Secure.getInt(getContentResolver(), "doze_enabled"));
        }
        else if(name.equals("twilight_mode")){
            action = "com.quinny898.app.customquicksettings.action.NIGHT_MODE";
            state = toState(Settings.Secure.getInt(getContentResolver(), "twilight_mode"));
        }
        else if(name.equals("airplane_mode_on")){
            action = "com.quinny898.app.customquicksettings.action.AIRPLANE_MODE";
            state = toState(Settings.Global.getInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON ));
        }
        else if(name.equals("sync")){
            action="com.quinny898.app.customquicksettings.action.SYNC";
            state = toState(getSyncState());
        }
        else if(name.equals("connectivity")){
            // Connectivity sends two broadcasts: "live_wifi" with this value, then CONNECTIVITY
            // through the common path. The common path uses a second run of the same Wi-Fi check.
            int s = toState(isWifiConnected(this));
            Intent intentLive = new Intent("live_wifi");
            intentLive.putExtra("state", s);
            this.sendBroadcast(intentLive);
            action = "com.quinny898.app.customquicksettings.action.CONNECTIVITY";
            state = toState(isWifiConnected(this));
        }
        else if(name.equals("network_preference")){
            action = "com.quinny898.app.customquicksettings.action.LTE";
            // getLteState returns the constant 1, so the LTE broadcast carries 1 on every change
            // of network_preference.
            state = toState(getLteState());
        }
        else if(name.equals("policy_control")){
            // String.valueOf turns a missing (null) setting into the text "null", so contains() is
            // false and the state is 0 instead of throwing. The setting is read three times, once
            // each for the full, status-bar and navigation-bar immersive markers. The first two
            // are broadcast here and the navigation one goes through the common path.
            int s = String.valueOf(Settings.Global.getString(getContentResolver(),"policy_control")).contains("immersive.full=*") ? 1 : 0;
            Intent intent = new Intent("com.quinny898.app.customquicksettings.action.IMMERSIVE");
            intent.putExtra("state", s);
            this.sendBroadcast(intent);
            s = String.valueOf(Settings.Global.getString(getContentResolver(),"policy_control")).contains("immersive.status=*") ? 1 : 0;
            Intent intent2 = new Intent("com.quinny898.app.customquicksettings.action.IMMERSIVE_STAT");
            intent2.putExtra("state", s);
            this.sendBroadcast(intent2);
            action = "com.quinny898.app.customquicksettings.action.IMMERSIVE_NAV";
            state = String.valueOf(Settings.Global.getString(getContentResolver(),"policy_control")).contains("immersive.navigation=*")? 1 : 0;
        }
        else if(name.equals("mode_ringer")){
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ringer mode is sent as AudioManager's raw constant (silent 0, vibrate 1, normal
            // 2) rather than as an on/off value.
            state = am.getRingerMode();
            action = "com.quinny898.app.customquicksettings.action.RINGER_MODE";
        }
        else if(name.equals("tethering")) {
            // One tethering event refreshes both Bluetooth and USB state. Because action stays set
            // to USB_HOTSPOT, the USB value is sent here and again by the common path below, so
            // its listeners receive it twice per event.
            int s = BatteryIconResolver.isBluetoothTethering(this) ? 1 : 0;
            Intent intent = new Intent("com.quinny898.app.customquicksettings.action.BT_HOTSPOT");
            intent.putExtra("state", s);
            this.sendBroadcast(intent);
            action = "com.quinny898.app.customquicksettings.action.USB_HOTSPOT";
            s = BatteryIconResolver.isUsbTethering(this) ? 1 : 0;
            state = s;
            Intent intent2 = new Intent("com.quinny898.app.customquicksettings.action.USB_HOTSPOT");
            intent2.putExtra("state", s);
            this.sendBroadcast(intent2);
        }
        else{
            // Entries containing ";" are treated as custom settings: split[0] is used as the
            // setting name, and the third field selects the lookup.
            if(name.contains(";")){
                DebugLog.log("CQSD", "Custom broadcast: " + name);
                Object o = null;
                String key = "";
                String[] split = name.split(";");
                // The third field is compared against "0", "1" and "2" to read the System, Global
                // or Secure table. Any other value leaves action null, so this block sends
                // nothing.
                if(split[2].equals("0")){
                    o = BatteryIconResolver.getSystemSetting(split[0], this);
                    action = "com.quinny898.app.customquicksettings.action.SYSTEMSETTING";
                    key = "state";

                }
                else if(split[2].equals("1")){
                    o = BatteryIconResolver.getGlobalSetting(split[0], this);
                    action = "com.quinny898.app.customquicksettings.action.GLOBALSETTING";
                    key = "state";
                }
                else if(split[2].equals("2")){
                    o = BatteryIconResolver.getSecureSetting(split[0], this);
                    action="com.quinny898.app.customquicksettings.action.SECURESETTING";
                    key = "state";
                }
                // The custom intent carries the value as a String, which is "null" when the lookup
                // returns null. It also carries a customSetting flag that distinguishes it from
                // built-in broadcasts, and the setting name so one action can serve many settings.
                if(action != null) {
                    Intent intent = new Intent(action);
                    intent.putExtra("customSetting", true);
                    intent.putExtra(key, String.valueOf(o));
                    intent.putExtra("name", split[0]);
                    if(split[2].equals("2")) {
                        DebugLog.log("CQSD", "Sending broadcast: " + action + " " + String.valueOf(o) + " " + split[0]);
                    }
                    this.sendBroadcast(intent);
                }
                // Clearing action stops the common path from sending a second, int-valued
                // broadcast under the same custom action.
                action = null;

            }
        }
        // Common path: one intent per change, carrying the int state under the "state" key.
        if(action != null) {
            Intent intent = new Intent(action);
            intent.putExtra("state", state);
            this.sendBroadcast(intent);
        }
    }

    /**
     * Returns 1 only when an active network exists, is connected and is of Wi-Fi type. No active
     * network, or a connected mobile network, gives 0.
     */
    private int isWifiConnected(Context c){
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return  ( isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? 1:0;
    }
    private int getLteState(){
        return 1;
    }

    /**
     * Reports the device-wide auto-sync switch as 1 or 0.
     */
    private int getSyncState(){
        return ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
    }

    /**
     * Passes the value through unchanged, so each reading is broadcast exactly as read.
     */
    private int toState(int state){
        return state;
    }

    /**
     * Scans the files directory for tile_*.json files, each parsed as a JSON array of objects. An
     * object with both switchList and switchExtraName adds "extraName;0", ";1" or ";2" to the
     * system, global or secure list when switchList is one of the three setting actions. A file
     * that fails to read or parse is printed and skipped, but entries added from it before the
     * failure stay. Duplicates are kept here; onCreate skips repeated Uris. If the directory does
     * not exist, the map is empty and onCreate supplies empty lists.
     */
    private Map<String, List<String>> getCustomSettings(){
        DebugLog.log("CQSD", "getCustomSettings");
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> system = new ArrayList<String>();
        List<String> global = new ArrayList<String>();
        List<String> secure = new ArrayList<String>();
        String outpath = TileUtils.getFilesDirPath(this);
        File f = new File(outpath);
        if (f.exists()){
            for(File file:f.listFiles()) {
                String filename = file.getName();
                if(filename.startsWith("tile_")&&filename.endsWith(".json")) {
                    DebugLog.log("CQSD", "File " + filename);
                    try {
                        JSONArray arr = new JSONArray(TileUtils.readFileText(file.getAbsolutePath()));
                        DebugLog.log("CQSD", arr.toString());
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            DebugLog.log("CQSD", o.toString());
                            if (o.has("switchList") && o.has("switchExtraName")) {
                                String sl = o.getString("switchList");
                                String ext = o.getString("switchExtraName");
                                DebugLog.log("CQSD", sl + " " + ext);
                                if (sl.equals("com.quinny898.app.customquicksettings.action.SYSTEMSETTING")) {
                                    system.add(ext + ";" + "0");
                                } else if (sl.equals("com.quinny898.app.customquicksettings.action.GLOBALSETTING")) {
                                    global.add(ext + ";" + "1");
                                } else if (sl.equals("com.quinny898.app.customquicksettings.action.SECURESETTING")) {
                                    DebugLog.log("CQSD", "Found secure setting " + ext);
                                    secure.add(ext + ";" + "2");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            map.put("system", system);
            map.put("global", global);
            map.put("secure", secure);
        }
        return map;
    }

    /**
     * Does nothing on API 24 (N) and later. Below that, it stops all twenty numbered legacy tile
     * services, running or not, then starts those that have a matching tile file.
     */
    private void restartLegacyTileServices(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Class[] cs = new Class[]{
                    CQSTileService0.class,
                    CQSTileService1.class,
                    CQSTileService2.class,
                    CQSTileService3.class,
                    CQSTileService4.class,
                    CQSTileService5.class,
                    CQSTileService6.class,
                    CQSTileService7.class,
                    CQSTileService8.class,
                    CQSTileService9.class,
                    CQSTileService10.class,
                    CQSTileService11.class,
                    CQSTileService12.class,
                    CQSTileService13.class,
                    CQSTileService14.class,
                    CQSTileService15.class,
                    CQSTileService16.class,
                    CQSTileService17.class,
                    CQSTileService18.class,
                    CQSTileService19.class,};
            for(Class c:cs){
                stopService(new Intent(this, c));
            }
            startLegacyTileServices();
        }
    }

    /**
     * Derives each class from the file name and starts it. For example, tile_7.json becomes
     * <package>.tileservices.legacy.CQSTileService7. A file name with no matching class, such as
     * tile_abc.json, only prints the ClassNotFoundException. Unlike restartLegacyTileServices,
     * this method has no API-level check.
     */
    private void startLegacyTileServices() {
        File filesDir = new File(TileUtils.getFilesDirPath(this));
        File files []= filesDir.listFiles();
        for(File file:files) {
            String filename = file.getName();
            if (filename.startsWith("tile_") && filename.endsWith(".json")) {
                DebugLog.log("CQSSD", "Service named " + filename);
                try {
                    Class c = Class.forName(getPackageName()+".tileservices.legacy." + filename.replace("tile_", "CQSTileService").replace(".json", ""));
                    startService(new Intent(this, c));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs in this order: the notification and startForeground, network receivers, settings
     * observers, the sync listener, the tethering and update receivers, then the legacy tile
     * services. restart() calls it again, so every step repeats on each TILE_MAIN_UPDATE.
     */
    @Override
    public void onCreate() {
        DebugLog.log("CQSD", "OnCreate");

        /* Setup the required notification
         */
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel's user-visible name and description come from string resources.
            String CHANNEL_ONE_NAME = getString(R.string.service_channel);
            String CHANNEL_ONE_DESCRIPTION = getString(R.string.service_channel_d);
            // The channel id "service_channel" must match the one passed to setChannelId below.
            NotificationChannel notificationChannel = new NotificationChannel("service_channel",
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);

            notificationChannel.setDescription(CHANNEL_ONE_DESCRIPTION);

            // On API 26 and later a notification needs an existing channel to be shown. Creating a
            // channel again with the same id does not duplicate it, which matters because
            // restart() reruns this code.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder gets no channel id here; setChannelId below supplies "service_channel".
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setContentTitle(getString(R.string.app_name));
        nb.setSmallIcon(R.drawable.settings);
        nb.setContentText(getString(R.string.disable_notification));
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(getString(R.string.disable_notification));
        nb.setStyle(bigText);

        // Tapping the notification opens the system notification settings: the channel page on API
        // 26 and later, otherwise the app page. The package and uid are each put under two keys so
        // that whichever pair the settings screen reads is present.
        Intent notificationIntent = new Intent();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationIntent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        }
        else {
            notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        notificationIntent.putExtra("app_package", this.getPackageName());
        notificationIntent.putExtra("package", this.getPackageName());
        notificationIntent.putExtra("app_uid", this.getApplicationInfo().uid);
        notificationIntent.putExtra("uid", this.getApplicationInfo().uid);
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        nb.setOngoing(true);
        nb.setPriority(Notification.PRIORITY_LOW);
        nb.setChannelId("service_channel");

        // FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0 and refreshes its
        // extras, so repeated onCreate calls do not pile up different intents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(contentIntent);

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification n = nb.build();
        // notify and startForeground use the same id 1, so a single notification is shown.
        // startForeground marks the service as foreground, which the system is less likely to
        // kill.
        nm.notify(1, n);
        startForeground(1, n);

        /* Setup network listeners
         *
         */
        this.registerReceiver(trackReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onSettingChanged("connectivity");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Wi-Fi state and signal-strength changes also route to the connectivity case, so one
        // network change can run it several times and send repeated live_wifi and CONNECTIVITY
        // broadcasts.
        registerReceiver(trackReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onSettingChanged("connectivity");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(trackReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onSettingChanged("connectivity");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }), new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

        /* Setup setting change listeners
         * Only listen to those we need
         */
        List<String> secures = Arrays.asList(new String[]{
                "accessibility_display_inversion_enabled",
                "twilight_mode",
                "doze_enabled"
        });
        // The built-in names to observe, grouped by settings table. Each name has a matching
        // branch in onSettingChanged, so a change to any of them produces a broadcast.
        List<String> systems = Arrays.asList(new String[]{
                Settings.System.SCREEN_OFF_TIMEOUT,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS
        });
        List<String> globals = Arrays.asList(new String[]{
                "low_power",
                Settings.Global.WIFI_ON,
                Settings.Global.BLUETOOTH_ON,
                Settings.Global.AIRPLANE_MODE_ON,
                "network_preference",
                "policy_control",
                Settings.Global.MODE_RINGER
        });

        ContentResolver cr = getContentResolver();
        // The map lacks all three keys when the files directory is missing, hence the null checks
        // that follow.
        Map<String, List<String>> custom = getCustomSettings();
        List<String> customSystem = custom.get("system");
        List<String> customGlobal = custom.get("global");
        List<String> customSecure = custom.get("secure");
        if(customSystem==null){
            customSystem = new ArrayList<String>();
        }
        if(customGlobal==null){
            customGlobal = new ArrayList<String>();
        }
        if(customSecure==null){
            customSecure = new ArrayList<String>();
        }
        // Built-in names are appended after the custom entries. getCustomSettings returns fresh
        // lists, so these addAll calls change nothing shared.
        customGlobal.addAll(globals);
        customSecure.addAll(secures);
        customSystem.addAll(systems);
        // Shared by all three loops, so a Uri already observed is skipped. The observer keeps the
        // first name seen for its Uri. Custom entries come first, so when a custom entry names a
        // built-in setting in the same table, the custom broadcast is sent instead of the built-in
        // one.
        List<Uri> listeningUris = new ArrayList<Uri>();
        for(final String settingName:customSecure){
            final String setting;
            if(settingName.contains(";")){
                // Only the setting name goes into the Uri, but the observer passes the full entry,
                // tag included, to onSettingChanged so the custom branch can pick the table.
                setting = settingName.split(";")[0];
            }
            else{
                setting=settingName;
            }
            Uri uri = Settings.Secure.getUriFor(setting);
            if(!listeningUris.contains(uri)){
                listeningUris.add(uri);
                DebugLog.log("CQSD", "Begin listening for " + setting + " on " + uri);
                // new Handler() binds to the looper of the thread running onCreate, so onChange
                // runs on the main thread. deliverSelfNotifications returning true means changes
                // made by this app also notify.
                ContentObserver observer = new ContentObserver(new Handler()) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return true;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        DebugLog.log("CQSD", "notifyChange for " + settingName);
                        try {
                            onSettingChanged(settingName);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                };
                settingObservers.add(observer);
                cr.registerContentObserver(
                        uri, false, observer);
            }
        }
        // Same pattern for the System table; the log line runs even for Uris that are skipped as
        // duplicates.
        for(final String settingName:customSystem){
            final String setting;
            if(settingName.contains(";")){
                setting = settingName.split(";")[0];
            }
            else{
                setting=settingName;
            }
            Uri uri = Settings.System.getUriFor(setting);
            DebugLog.log("CQSD", "Begin listening for " + setting + " on " + uri);
            if(!listeningUris.contains(uri)) {
                listeningUris.add(uri);
                ContentObserver observer = new ContentObserver(new Handler()) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return true;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        try {
                            onSettingChanged(settingName);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                };
                settingObservers.add(observer);
                cr.registerContentObserver(
                        uri, false, observer);
            }
        }
        // Same pattern for the Global table, which holds most built-ins, including wifi_on,
        // airplane_mode_on and policy_control.
        for(final String settingName:customGlobal){
            final String setting;
            if(settingName.contains(";")){
                setting = settingName.split(";")[0];
            }
            else{
                setting=settingName;
            }
            Uri uri = Settings.Global.getUriFor(setting);
            DebugLog.log("CQSD", "Begin listening for " + setting + " on " + uri);
            if(!listeningUris.contains(uri)) {
                listeningUris.add(uri);
                ContentObserver observer = new ContentObserver(new Handler()) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return true;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        try {
                            onSettingChanged(settingName);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                };
                settingObservers.add(observer);
                cr.registerContentObserver(
                    uri, false, observer);
            }
        }

        // restart() removes only receivers and setting observers, so the sync listener from the
        // first onCreate is still registered. The null check keeps a second one from being added.
        if (syncObserver==null) {
            syncObserver = new SyncStatusObserver() {
                @Override
                public void onStatusChanged(int which) {
                    try {
                        onSettingChanged("sync");
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };
            // SYNC_OBSERVER_TYPE_SETTINGS fires when sync settings change, such as the auto-sync
            // switch, and is reported through the "sync" case.
            ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, syncObserver);
        }

        // The tether action is given as a literal string; each event refreshes both the Bluetooth
        // and USB tethering broadcasts.
        registerReceiver(trackReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onSettingChanged("tethering");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }), new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));

        // Restarting the legacy services already starts them, and restart() then runs onCreate,
        // which calls startLegacyTileServices again. Below API 24 the start therefore happens
        // twice per update.
        registerReceiver(trackReceiver(new BroadcastReceiver() {
            // This receiver is itself unregistered by restart(), and the onCreate that restart()
            // runs registers a fresh copy.
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("CQSD", "Restarting services");
                restartLegacyTileServices();
                restart();
            }
        }), new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_MAIN_UPDATE"));
        // Starts the tile service for each tile file on every API level, unlike
        // restartLegacyTileServices, which checks the level.
        startLegacyTileServices();
    }

    @Override
    public void onDestroy(){
        // Unregisters the tracked receivers and setting observers, then sends RESTART_SERVICE for
        // any receiver that listens for it.
        super.onDestroy();
        for (BroadcastReceiver receiver : receivers) {
            this.unregisterReceiver(receiver);
        }
        if(settingObservers != null){
          for(ContentObserver o:settingObservers){
              getContentResolver().unregisterContentObserver(o);
          }
        }
        Intent restartService = new Intent("com.quinny898.app.customquicksettings.RESTART_SERVICE");
        sendBroadcast(restartService);
    }
}
