/*
 * Publishes custom quick settings tiles as broadcasts and keeps their icons in step with system
 * state. On each start, onStartCommand drops the listeners left by the previous run, loads every
 * stored Tile, resolves its icon and sends one tile broadcast for each tile whose type is not
 * "-1". Type "4" tiles get a sync or brightness-mode listener through setupTileListener. Type "5"
 * tiles get a settings observer through setupRootTileListener. When a listener fires, tintTile or
 * tintRootTile rebuild and resend that tile with an icon drawn for the on or off state, using the
 * static observers, syncListeners and iconBytes that all of these share.
 */
package com.quinny898.app.customquicksettings;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A started service only: all of its work happens in onStartCommand, and the static listener
 * callbacks keep running after that method returns.
 */
public class TileUpdateService extends Service{
    /**
     * Set to the service itself at the start of onStartCommand; the listener callbacks capture
     * their own context parameter instead of reading this field.
     */
    Context context;
    /**
     * One array shared by every tile and callback rather than kept per tile; by language default
     * it is null until an icon path assigns it.
     */
    public static byte[] iconBytes;
    // Listeners set up by the last refresh; the next refresh removes them before setting up its own.
    static List<ContentObserver> observers = new ArrayList<ContentObserver>();
    /**
     * Holds the opaque handles returned by ContentResolver.addStatusChangeListener, which are what
     * removeStatusChangeListener needs to detach them.
     */
    static List<Object> syncListeners = new ArrayList<Object>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be set before the loop, because the builder, the icon lookups and the listener
        // setup below all read this field.
        context=this;
        Log.d("CQS","Refreshing tiles");
        // Unregistering first leaves only the observers registered by this run; without it, every
        // start would add another observer per tile and each change would rebroadcast once per
        // stale observer.
        for (ContentObserver observer : observers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
        for (Object syncListener : syncListeners) {
            ContentResolver.removeStatusChangeListener(syncListener);
        }
        syncListeners.clear();


        // Tiles are loaded fresh on every start, so changes to stored tiles only reach the system
        // UI when the service is started again.
        List<com.quinny898.app.customquicksettings.Tile> tiles = Tile.listAll(Tile.class);
        for (int x = 0; x < tiles.size(); x++) {
            com.quinny898.app.customquicksettings.Tile tile = tiles.get(x);
            // Type "-1" tiles are skipped entirely: they get no broadcast and no listener.
            if (!tile.getType().equals("-1")) {
                // The click and long-click broadcasts share the CLICK action and differ only in
                // which extras and type they carry, so the receiver tells them apart by content;
                // both use the same dismiss flags.
                Intent clickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
                clickIntent.putExtra("extra", tile.getExtras());
                clickIntent.putExtra("type", tile.getType());
                clickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
                clickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());

                Intent longClickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
                longClickIntent.putExtra("extra", tile.getExtras_long());
                longClickIntent.putExtra("type", tile.getType_long());
                longClickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
                longClickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());

                // The id is the tile's numeric id prefixed with CUSTOMTILE; tintTile and
                // tintRootTile build the same id, so their broadcasts address this tile.
                BroadcastTileIntentBuilder intentBuilder = new BroadcastTileIntentBuilder(context, "CUSTOMTILE" + String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId()))
                        .setVisible(true)
                        .setLabel(tile.getTitle())
                        .setOnClickBroadcast(clickIntent)
                        .setOnLongClickBroadcast(longClickIntent);

                // The icon string is tried in order: a drawable name in this app, then an
                // installed package name, then a numeric resource id, then Base64 image data, then
                // an application icon. For example "12345" finds no drawable and no package, so
                // parseInt yields resource 12345; Base64 text makes parseInt throw and is decoded
                // in the catch below.
                int id = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
                try {
                    if (id == 0) {
                        // A package name yields that app's icon, rendered to a bitmap and sent as
                        // PNG bytes instead of a resource id.
                        if (isPackageInstalled(tile.getIcon(), context)) {
                            try {
                                Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                                Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] byteArray = baos.toByteArray();
                                intentBuilder.setIconByteArray(byteArray);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // parseInt throws NumberFormatException for anything that is not a
                            // plain integer, which sends control to the Base64 branch below before
                            // any resource is set.
                            id = Integer.parseInt(tile.getIcon());
                            intentBuilder.setIconResource(id);
                        }
                    }
                    intentBuilder.setIconResource(id);
                }catch(NumberFormatException e){
                    try{
                        // The result goes into the static iconBytes, which tintTile and
                        // tintRootTile also overwrite.
                        iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                        intentBuilder.setIconByteArray(iconBytes);
                    }catch(IllegalArgumentException e2){
                        // Base64.decode throws IllegalArgumentException on text that is not valid
                        // Base64; this last attempt treats the string as a package name, and if
                        // that also fails no icon is set on the builder in this path.
                        try {
                            Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                            Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            iconBytes = baos.toByteArray();
                            intentBuilder.setIconByteArray(iconBytes);
                        } catch (PackageManager.NameNotFoundException e3) {
                            e3.printStackTrace();
                        }
                    }
                }

                // The listener is keyed by the tile's numeric extras; this first broadcast sets no
                // state, so the tile is only tinted once the listener fires.
                if(tile.getType().equals("4")) {
                    setupTileListener(tile, context);
                }
                // Type "5" tiles re-resolve the icon as a resource and draw it as a vector in the
                // current root toggle state, replacing the bytes chosen above. With extras "1" and
                // airplane mode on, getRootToggleState returns 1, state becomes true and the lit
                // variant is sent.
                if(tile.getType().equals("5")){
                    setupRootTileListener(tile,context);
                    try {
                        int resource = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
                        if (resource == 0) {
                            if (isPackageInstalled(tile.getIcon(), context)) {
                                try {
                                    Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                                    Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] byteArray = baos.toByteArray();
                                    intentBuilder.setIconByteArray(byteArray);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                resource = Integer.parseInt(tile.getIcon());
                                intentBuilder.setIconResource(resource);
                            }
                        }
                        boolean state=false;
                        // A setting that is absent throws SettingNotFoundException; the catch at
                        // the end then sends the tile with whichever icon was set earlier.
                        if(BootCompletedReceiver.getRootToggleState(Integer.parseInt(tile.getExtras()),context)==1){
                            state=true;
                        }
                        Drawable d = Tile.getVectorDrawable(context, resource, state);
                        Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] byteArray = baos.toByteArray();
                        intentBuilder.setIconByteArray(byteArray);
                    }catch(NumberFormatException e){
                        try{
                            // Same fallback chain as the first icon lookup; because the exception
                            // came before drawing, Base64 and app icons on type "5" tiles are sent
                            // without an on or off look.
                            iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                            intentBuilder.setIconByteArray(iconBytes);
                        }catch(IllegalArgumentException e2){
                            try {
                                Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                                Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                iconBytes = baos.toByteArray();
                                intentBuilder.setIconByteArray(iconBytes);
                            } catch (PackageManager.NameNotFoundException e3) {
                                e3.printStackTrace();
                            }
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                sendBroadcast(intentBuilder.build());
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed;
        // onStartCommand then runs again, possibly with a null intent, which this method never
        // reads.
        return Service.START_STICKY;
    }
    /**
     * Tints only when state is exactly 0; any other value, including a raw state such as 3,
     * returns the drawable untouched. setTint changes the drawable that was passed in.
     */
    private Drawable tintGreyWhenOff(Drawable toTint, int state) {
        if(state == 0) {
            toTint.setTint(Color.parseColor("#676F73"));
        }
        return toTint;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a name that is not installed, and that is
     * turned into false, so drawable names, numbers and Base64 text all simply report false.
     */
    private boolean isPackageInstalled(String packagename, Context context){
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed =true;
        } catch (PackageManager.NameNotFoundException e) {
            installed =false;
        }
        return installed;
    }
    /**
     * Reads a plain toggle's state by item number. Wi-Fi and Bluetooth return their managers' raw
     * state constants rather than 0 or 1, torch and hotspot return 1 for on and 0 for off, and
     * brightness returns the stored mode. Any other item, such as 2, 5 or 6, returns 1.
     */
    public static int getToggleState(int item, Context context){
        switch (item) {
            case 0:
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int wifiState=wifiManager.getWifiState();
                return wifiState;
            case 1:
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                int bluetoothState=mBluetoothAdapter.getState();
                return bluetoothState;
            case 3:
                int torchState = 0;
                // The torch state comes from the "torch" flag in a private preferences file, not
                // from the hardware, so it is only as current as whatever last wrote that flag.
                SharedPreferences prefs = context.getSharedPreferences("torch", Context.MODE_PRIVATE);
                if(prefs.getBoolean("torch",false)){
                    torchState = 1;
                }
                return torchState;
            case 4:
                int hotspotState = 0;
                if (ApManager.isApOn(context)) {
                    hotspotState=1;
                }else{
                    hotspotState = 0;
                }
                return hotspotState;
            case 7:
                try {
                    int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    return mode;
                } catch (Settings.SettingNotFoundException e) {
                }
            // Reached both for unlisted items and from case 7 when the brightness mode setting is
            // absent, because the empty catch lets control fall through.
            default:
                return 1;
        }

    }
    /**
     * Only the exact value 1 counts as on, so raw states such as a Wi-Fi state constant report
     * off.
     */
    private boolean isToggleOn(int current) {
        if(current==1){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Reads a root toggle's state from system settings, indexing the settings array by the same
     * item number and order as the URI array in setupRootTileListener, so the two must change
     * together. Entries marked "null" are never looked up: item 2 reads NFC from its adapter, and
     * items 5, 8 and any other number fall to default and return 1. getInt without a default
     * throws SettingNotFoundException for an absent setting, which is passed to the caller.
     */
    public static int getRootToggleState(int item, Context context) throws Settings.SettingNotFoundException {
        String[] settings={
                "low_power",
                Settings.Global.AIRPLANE_MODE_ON,
                "null",
                "accessibility_display_inversion_enabled",
                "mobile_data",
                "null",
                Settings.Global.ADB_ENABLED,
                "preferred_network_mode",
                "null"
        };
        switch (item){
            case 0:
                int batterySaver = Settings.Global.getInt(context.getContentResolver(), settings[item]);
                return batterySaver;
            case 1:
                int airplane = Settings.Global.getInt(context.getContentResolver(), settings[item]);
                return airplane;
            case 2:
                int nfcState=1;
                // A device with no NFC adapter gets null here and reports 0 rather than failing.
                NfcAdapter nfcAdap = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdap != null && nfcAdap.isEnabled()) {
                    nfcState=1;
                }else{
                    nfcState=0;
                }
                return nfcState;
            case 3:
                int invertState = Settings.Secure.getInt(context.getContentResolver(), settings[item]);
                return invertState;
            case 4:
                int mobileDataState = Settings.Global.getInt(context.getContentResolver(), settings[item]);
                return mobileDataState;
            case 6:
                int debugState = Settings.Global.getInt(context.getContentResolver(), settings[item]);
                return debugState;
            case 7:
                // Returns the raw network mode rather than 0 or 1, so callers that test for 1
                // treat every other mode value as off.
                int lteState = Settings.Global.getInt(context.getContentResolver(), settings[item]);
                return lteState;
            default:
                return 1;
        }
    }
    /**
     * Registers a live listener for a type "4" tile whose numeric extras select the toggle, and
     * returns whether that toggle is supported. Items 2, 4 and 5 are reported unsupported with no
     * listener; unlisted items are reported supported but also get none. extras must parse as an
     * integer, or parseInt throws before anything is registered.
     */
    public boolean setupTileListener(final com.quinny898.app.customquicksettings.Tile tile, final Context context){
        boolean supported=true;
        switch (Integer.parseInt(tile.getExtras())){
            case 2:
                supported=false;
                break;
            case 4:
                supported=false;
                break;
            case 5:
                supported=false;
                break;
            case 6:
                Log.d("CQS", "Sync listener");
                // The returned handle is kept so the next refresh can remove it; the callback maps
                // the master auto-sync flag to state 1 for on and 0 for off before retinting.
                syncListeners.add(ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusObserver() {
                    @Override
                    public void onStatusChanged(int which) {
                        Log.d("CQS","Sync changed");
                        Boolean result=false;

                        Boolean masterSync = ContentResolver.getMasterSyncAutomatically();
                        Log.d("CQS","Sync "+ masterSync);
                        if(masterSync){
                            result=true;
                        }
                        tintTile(tile, context, result ? 1 : 0);
                    }
                }));
                break;
            case 7:
                //Brightness broadcast
                ContentObserver co = new ContentObserver(new Handler()) {
                    public boolean deliverSelfNotifications() {
                        return true;
                    }
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        try {
                            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                            tintTile(tile, context, mode);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                };
                // Stored in the static list so the next refresh can unregister it; false watches
                // only this exact brightness mode URI, not URIs below it.
                observers.add(co);
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.System
                                .getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false,
                        co);
                break;
            default:
                supported=true;
                break;
        }
        return supported;
    }

    /**
     * Registers a settings observer for a type "5" tile and reports whether its item is supported.
     * The uris array is indexed by the numeric extras in the same order as getRootToggleState's
     * settings, with one shared placeholder URI at items 2, 5 and 8 meaning there is no setting to
     * watch. extras must be 0 to 8, or the index throws ArrayIndexOutOfBoundsException. Item 2 is
     * still reported supported, with nothing observed.
     */
    public static boolean setupRootTileListener(final com.quinny898.app.customquicksettings.Tile tile, final Context context){
        boolean supported=false;
        ContentResolver contentResolver =context.getContentResolver();
        Uri[] uris={
                Settings.Global.getUriFor("low_power"),
                Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON),
                Uri.parse("http://www.google.com"),
                Settings.Secure.getUriFor("accessibility_display_inversion_enabled"),
                Settings.Global.getUriFor("mobile_data"),
                Uri.parse("http://www.google.com"),
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                Settings.Global.getUriFor("preferred_network_mode"),
                Uri.parse("http://www.google.com")
        };
        Uri uri=uris[Integer.parseInt(tile.getExtras())];
        // Comparing against the placeholder picks out items with a real settings URI; only those
        // get an observer, which on any change calls tintRootTile to re-read the state and resend
        // the tile.
        if(!uri.equals(Uri.parse("http://www.google.com"))){
            supported = true;
            ContentObserver c = new ContentObserver(new Handler()) {
                public byte[] iconBytes;

                public boolean deliverSelfNotifications() {
                    return true;
                }

                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    tintRootTile(tile, context);
                }

            };
            // Added to the static list before registering, so the next refresh unregisters it
            // along with the rest.
            observers.add(c);
            contentResolver.registerContentObserver(uri,false,c);
        }
        if(Integer.parseInt(tile.getExtras())==2){
            supported=true;
        }
        return supported;
    }
    /**
     * Rebuilds and resends a tile with an icon drawn for the given state, and also sets that state
     * on the tile. Only the drawable-name and numeric-resource paths draw an on or off variant;
     * the Base64 and app-icon fallbacks ignore the state. For example state 1 from the brightness
     * observer yields tileState true, while 0 or any other number yields false.
     */
    public static void tintTile(com.quinny898.app.customquicksettings.Tile tile, Context context, int state){
        Intent clickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        clickIntent.putExtra("extra", tile.getExtras());
        clickIntent.putExtra("type", tile.getType());
        clickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
        clickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());

        Intent longClickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        longClickIntent.putExtra("extra", tile.getExtras_long());
        longClickIntent.putExtra("type", tile.getType_long());
        longClickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
        longClickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());
        // If every lookup below fails, iconBytes keeps the bytes stored by an earlier call, and
        // those go into the broadcast.
        try{
            int resource = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());

            if (resource == 0) {
                resource=Integer.parseInt(tile.getIcon());
            }
            boolean tileState=false;
            if(state==1){
                tileState=true;
            }
            // getVectorDrawable picks the on or off look from tileState; the result is encoded as
            // PNG into the shared iconBytes field that the builder reads below.
            Drawable d = Tile.getVectorDrawable(context, resource, tileState);
            Bitmap b = drawableToBitmap(d);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            iconBytes = baos.toByteArray();
        }catch(NumberFormatException e){
            try{
                iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
            }catch(IllegalArgumentException e2){
                try {
                    Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                    Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    iconBytes = baos.toByteArray();
                } catch (PackageManager.NameNotFoundException e3) {
                    e3.printStackTrace();
                }
            }
        }

        // Uses the same id as onStartCommand so this update addresses the existing tile; unlike
        // tintRootTile, it also passes the state to the builder.
        BroadcastTileIntentBuilder intentBuilder = new BroadcastTileIntentBuilder(context,"CUSTOMTILE"+String.valueOf(tile.getTileId()),String.valueOf(tile.getTileId()))
                .setVisible(true)
                .setLabel(tile.getTitle())
                .setIconByteArray(iconBytes)
                .setState(state)
                .setOnClickBroadcast(clickIntent)
                .setOnLongClickBroadcast(longClickIntent);
        context.sendBroadcast(intentBuilder.build());
    }
    /**
     * Works like tintTile but reads the state itself through getRootToggleState with the tile's
     * numeric extras, and sets no explicit state on the tile, so only the icon shows on or off.
     */
    public static void tintRootTile(Tile tile, Context context){
        Intent clickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        clickIntent.putExtra("extra", tile.getExtras());
        clickIntent.putExtra("type", tile.getType());
        clickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
        clickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());

        Intent longClickIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        longClickIntent.putExtra("extra", tile.getExtras_long());
        longClickIntent.putExtra("type", tile.getType_long());
        longClickIntent.putExtra("dismissSysUi", tile.getDismiss_statusbar());
        longClickIntent.putExtra("dismissLockscreen", tile.getDismiss_lockscreen());
        int state=0;
        try {
            // A missing setting is swallowed here and leaves state at 0, so the off icon is drawn;
            // any value other than 1, such as 2, is drawn off as well.
            state = getRootToggleState(Integer.parseInt(tile.getExtras()), context);
        } catch (Settings.SettingNotFoundException e) {
        }
        try{
            int resource = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());

            if (resource == 0) {
                resource=Integer.parseInt(tile.getIcon());
            }
            boolean tileState=false;
            if(state==1){
                tileState=true;
            }
            Drawable d = Tile.getVectorDrawable(context, resource, tileState);
            Bitmap b = drawableToBitmap(d);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            iconBytes = baos.toByteArray();
        }catch(NumberFormatException e){
            try{
                iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
            }catch(IllegalArgumentException e2){
                try {
                    Drawable d = context.getPackageManager().getApplicationIcon(tile.getIcon());
                    Bitmap b = BootCompletedReceiver.drawableToBitmap(d);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    iconBytes = baos.toByteArray();
                } catch (PackageManager.NameNotFoundException e3) {
                    e3.printStackTrace();
                }
            }
        }
        BroadcastTileIntentBuilder intentBuilder = new BroadcastTileIntentBuilder(context,"CUSTOMTILE"+String.valueOf(tile.getTileId()),String.valueOf(tile.getTileId()))
                .setVisible(true)
                .setLabel(tile.getTitle())
                .setIconByteArray(iconBytes)
                .setOnClickBroadcast(clickIntent)
                .setOnLongClickBroadcast(longClickIntent);
        context.sendBroadcast(intentBuilder.build());
    }
    /**
     * Returns a BitmapDrawable's own bitmap directly when it has one; any other drawable is drawn
     * into a new ARGB_8888 bitmap at its intrinsic size. A drawable reporting no intrinsic size,
     * such as a width of -1, gets a 1x1 bitmap, since createBitmap rejects zero or negative sizes.
     * setBounds changes the passed drawable's bounds as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
