/*
 * Republishes every saved custom quick-settings tile after boot, and keeps toggle tiles' icons in
 * step with the system setting they mirror. onReceive builds a tile broadcast for each saved tile,
 * with click and long-click intents and an icon taken from a drawable name, a resource number,
 * Base64 image data or an installed app's icon. For tile types "4" and "5" it also registers
 * observers. When those observers fire, tintTile or tintRootTile rebuilds the same broadcast with
 * an on or off icon. Those methods hand the icon bytes over through the shared static iconBytes
 * field.
 */
package com.quinny898.app.customquicksettings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Shared by onReceive, tintTile and tintRootTile, which write it before reading it back. If
     * every icon fallback fails, it keeps whatever bytes the last successful write left.
     */
    public static byte[] iconBytes;

    /**
     * Runs once per boot broadcast. Each tile gets its own builder and exactly one sendBroadcast
     * at the end of its loop pass, after the icon and any listeners have been set up.
     */
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored entirely.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            List<Tile> tiles = Tile.listAll(Tile.class);
            for (int x = 0; x < tiles.size(); x++) {
                final Tile tile = tiles.get(x);
                // Tiles whose type is "-1" get no broadcast and no listeners.
                if (!tile.getType().equals("-1")) {
                    // Both intents share one action and differ only in their extras: the click
                    // pair (extras, type) versus the long-click pair (extras_long, type_long). The
                    // two dismiss flags are the same in both.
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

                    // The tile key is "CUSTOMTILE" plus the tile id, and the id string itself is
                    // the second argument. For example, id 7 gives "CUSTOMTILE7" and "7". tintTile
                    // and tintRootTile build the same pair so that they target the same tile.
                    BroadcastTileIntentBuilder builder = new BroadcastTileIntentBuilder(context, "CUSTOMTILE" + String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId()))
                            .setVisible(true).setLabel(tile.getTitle())
                            .setOnClickBroadcast(clickIntent)
                            .setOnLongClickBroadcast(longClickIntent);

                    try {
                        // getIdentifier returns 0 when no drawable with this name exists in the
                        // app's own package. That 0 is what sends the code on to the package-name
                        // and numeric checks.
                        int id = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
                        if (id == 0) {
                            // A non-zero id means a named drawable matched. Otherwise an installed
                            // package name wins over reading the string as a number.
                            if (isPackageInstalled(tile.getIcon(), context)) {
                                try {
                                    Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value 100 has no effect on
                                    // the output. The compressed bytes are what the builder
                                    // carries as the icon.
                                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] bytes = baos.toByteArray();
                                    builder.setIconByteArray(bytes);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Throws NumberFormatException for text that is neither a drawable
                                // name nor a package. For example, a Base64 string lands in the
                                // catch below.
                                id = Integer.parseInt(tile.getIcon());
                                builder.setIconResource(id);
                            }
                        }
                        builder.setIconResource(id);

                    } catch (NumberFormatException e) {
                        // Icon is not a resource: try Base64 image data, then an app icon by package name
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // which hands control to the last fallback: looking the string up as
                            // an app's package name.
                            iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                            builder.setIconByteArray(iconBytes);
                        } catch (IllegalArgumentException e1) {
                            try {
                                // NameNotFoundException here only prints a trace, so the tile is
                                // still broadcast with whatever icon the builder already held.
                                Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                iconBytes = baos.toByteArray();
                                builder.setIconByteArray(iconBytes);
                            } catch (PackageManager.NameNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                        // Listener setup runs for every icon form.
                        if (tile.getType().equals("4")) {
                            setupTileListener(tile, context);
                        }
                        // Type "5" tiles are root toggles. Their icon is worked out again here so
                        // that it reflects the current on/off state rather than a plain image.
                        if (tile.getType().equals("5")) {
                            setupRootTileListener(tile, context);
                            try {
                                int id = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
                                if (id == 0) {
                                    if (isPackageInstalled(tile.getIcon(), context)) {
                                        try {
                                            Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                            byte[] bytes = baos.toByteArray();
                                            builder.setIconByteArray(bytes);
                                        } catch (PackageManager.NameNotFoundException e1) {
                                            e1.printStackTrace();
                                        }
                                    } else {
                                        id = Integer.parseInt(tile.getIcon());
                                        builder.setIconResource(id);
                                    }
                                }
                                boolean enabled = false;
                                // extras must be a numeric root-toggle index. A state of exactly 1
                                // counts as on, and any other value, such as 0 or a network-mode
                                // number, counts as off.
                                if (getRootToggleState(Integer.parseInt(tile.getExtras()), context) == 1) {
                                    enabled = true;
                                }
                                // This state-tinted PNG is set after the earlier icon calls, so it
                                // is the last icon given to the builder on this path.
                                Bitmap b = drawableToBitmap(Tile.getVectorDrawable(context, id, enabled));
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] bytes = baos.toByteArray();
                                builder.setIconByteArray(bytes);
                            } catch (NumberFormatException e1) {
                                try {
                                    iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
                                    builder.setIconByteArray(iconBytes);
                                } catch (IllegalArgumentException e2) {
                                    try {
                                        Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        iconBytes = baos.toByteArray();
                                        builder.setIconByteArray(iconBytes);
                                    } catch (PackageManager.NameNotFoundException e3) {
                                        e3.printStackTrace();
                                    }
                                }
                            } catch (Settings.SettingNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    context.sendBroadcast(builder.build());
                }
            }
        }
    }

    /**
     * Asks PackageManager for the package's info and reports false only when that lookup throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Registers a system callback for a few non-root settings, chosen by the tile's extras. The
     * callbacks live for the process and repaint the tile through tintTile. The return value is
     * false only for extras 2, 4 and 5; every other value, including ones with no case, returns
     * true.
     */
    public boolean setupTileListener(final Tile tile, final Context context) {
        boolean supported = true;
        // extras must parse as an int, or NumberFormatException escapes to the caller.
        switch (Integer.parseInt(tile.getExtras())) {
            case 3:
                break;
            case 2:
                supported = false;
                break;
            case 4:
                supported = false;
                break;
            case 5:
                supported = false;
                break;
            case 6:
                // Fires on any change to sync settings, not just master sync, so the tile is
                // re-tinted on every such event. Master sync on maps to state 1, and off maps to
                // 0.
                ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusObserver() {
                    public void onStatusChanged(int which) {
                        Boolean enabled = ContentResolver.getMasterSyncAutomatically();
                        if (enabled) {
                            tintTile(tile, context, 1);
                        } else {
                            tintTile(tile, context, 0);
                        }
                    }
                });
                break;
            case 7:
                // new Handler() binds to the calling thread's Looper, which in onReceive is the
                // main thread, so onChange runs there.
                ContentObserver observer = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        try {
                            // SCREEN_BRIGHTNESS_MODE is 1 for automatic and 0 for manual, so
                            // automatic brightness shows the tile as enabled.
                            int state = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                            if (state == 1) {
                                tintTile(tile, context, 1);
                            } else {
                                tintTile(tile, context, 0);
                            }
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean deliverSelfNotifications() {
                        // Returning true asks for onChange calls even when the change came from
                        // this observer's own registration.
                        return true;
                    }
                };
                context.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, observer);
                break;
        }

        return supported;
    }

    /**
     * Returns a raw state for a non-root toggle index, defaulting to 1 for any index without a
     * case. Wi-Fi and Bluetooth return the platform's own state constants rather than 0 or 1.
     */
    public static int getToggleState(int item, Context context) {
        int state = 1;
        switch (item) {
            case 0:
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // getWifiState returns a WIFI_STATE_* constant. For example, WIFI_STATE_ENABLED is
                // 3, not 1.
                state = wifiManager.getWifiState();
                break;
            case 1:
                BluetoothAdapter mBluetoothAdapter;
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // getState returns a BluetoothAdapter STATE_* constant, such as STATE_ON, which is
                // 12.
                state = mBluetoothAdapter.getState();
                break;
            case 3:
                // The torch state comes from this app's private "torch" preferences, not from the
                // camera. A missing key reads as false, which gives 0.
                SharedPreferences prefs = context.getSharedPreferences("torch", Context.MODE_PRIVATE);
                if (!prefs.getBoolean("torch", false)) {
                    state = 0;
                }
                break;
            case 4:
                if (!ApManager.isApOn(context)) {
                    state = 0;
                }
                break;
            case 7:
                try {
                    // 1 means automatic brightness. If the setting is missing, the catch leaves
                    // the default state of 1.
                    state = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    // keep the default state
                }
                break;
        }
        return state;
    }

    /**
     * Maps exactly 1 to true and any other value to false.
     */
    private boolean isEnabled(int current) {
        if (current == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a root-toggle state by index into keys. The "null" entries at 2, 5 and 8 are never
     * passed to Settings. Index 2 is answered by NFC instead, and 5, 8 and any unknown index
     * return the default 1. Values are returned raw, so preferred_network_mode can be any
     * network-mode number.
     */
    public static int getRootToggleState(int item, Context context) throws Settings.SettingNotFoundException {
        int state = 1;
        String[] keys = new String[]{"low_power", "airplane_mode_on", "null",
                "accessibility_display_inversion_enabled", "mobile_data", "null", "adb_enabled", "preferred_network_mode", "null"};
        switch (item) {
            case 0:
                // Settings.Global.getInt without a default throws SettingNotFoundException when
                // the key is absent, and that exception propagates to the caller.
                state = Settings.Global.getInt(context.getContentResolver(), keys[item]);
                break;
            case 1:
                state = Settings.Global.getInt(context.getContentResolver(), keys[item]);
                break;
            case 2:
                // No NFC adapter, or an adapter that is off, gives 0; otherwise the default 1
                // stands.
                if (NfcAdapter.getDefaultAdapter(context) == null || !NfcAdapter.getDefaultAdapter(context).isEnabled()) {
                    state = 0;
                }
                break;
            case 3:
                // Display inversion lives in Settings.Secure, unlike the other keys, which are in
                // Settings.Global.
                state = Settings.Secure.getInt(context.getContentResolver(), keys[item]);
                break;
            case 4:
                state = Settings.Global.getInt(context.getContentResolver(), keys[item]);
                break;
            case 6:
                state = Settings.Global.getInt(context.getContentResolver(), keys[item]);
                break;
            case 7:
                state = Settings.Global.getInt(context.getContentResolver(), keys[item]);
                break;
        }
        return state;
    }

    /**
     * Registers a content observer for the setting that backs a root toggle, so the tile repaints
     * whenever that setting changes. It returns true when an observer was registered, and also for
     * index 2 (NFC), which has no setting to watch but still counts as supported.
     */
    public static boolean setupRootTileListener(final Tile tile, final Context context) {
        boolean success = false;
        ContentResolver contentResolver = context.getContentResolver();
        // Placeholder URI marks toggles without an observable setting
        Uri[] uris = new Uri[]{Settings.Global.getUriFor("low_power"), Settings.Global.getUriFor("airplane_mode_on"),
                Uri.parse("http://www.google.com"), Settings.Secure.getUriFor("accessibility_display_inversion_enabled"), Settings.Global.getUriFor("mobile_data"), Uri.parse("http://www.google.com"),
                Settings.Global.getUriFor("adb_enabled"), Settings.Global.getUriFor("preferred_network_mode"), Uri.parse("http://www.google.com")};

        // The index order matches keys in getRootToggleState. extras must parse as 0 to 8, or the
        // lookup throws.
        Uri uri = uris[Integer.parseInt(tile.getExtras())];
        // Uri.equals compares the parsed string form, so a placeholder entry matches a freshly
        // parsed copy. For example, index 5 skips registration.
        if (!uri.equals(Uri.parse("http://www.google.com"))) {
            success = true;
            ContentObserver observer = new ContentObserver(new Handler()) {
                public byte[] iconBytes;

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    tintRootTile(tile, context);
                }

                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }
            };

            // notifyForDescendants is false, so only changes to this exact setting URI trigger the
            // observer.
            contentResolver.registerContentObserver(uri, false, observer);
        }
        // NFC (index 2) has a placeholder URI and no observer, yet reports success.
        if (Integer.parseInt(tile.getExtras()) == 2) {
            success = true;
        }
        return success;
    }

    /**
     * Rebuilds and resends the tile broadcast with an icon tinted for the given state. Only state
     * 1 is drawn enabled. Icons given as Base64 data or a package name are not tinted.
     */
    public static void tintTile(Tile tile, Context context, int state) {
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
        try {
            // Unlike onReceive, there is no installed-package check here. A package name falls
            // through to parseInt, then to Base64, then to the app-icon lookup.
            int id = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
            if (id == 0) {
                id = Integer.parseInt(tile.getIcon());
            }
            boolean enabled = false;
            if (state == 1) {
                enabled = true;
            }
            Drawable d = Tile.getVectorDrawable(context, id, enabled);
            Bitmap b = drawableToBitmap(d);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Writes to the shared static field that the broadcast below reads.
            iconBytes = baos.toByteArray();
        } catch (NumberFormatException e) {
            try {
                // Base64 and app-icon bytes go out unchanged whatever the state is.
                iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
            } catch (IllegalArgumentException e1) {
                try {
                    Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    iconBytes = baos.toByteArray();
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Uses the same tile key and id pair as onReceive, so this update is addressed to the tile
        // that was published at boot.
        context.sendBroadcast(new BroadcastTileIntentBuilder(context, "CUSTOMTILE" + String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId())).setVisible(true).setLabel(tile.getTitle()).setIconByteArray(iconBytes).setOnClickBroadcast(clickIntent).setOnLongClickBroadcast(longClickIntent).build());
    }

    /**
     * Same flow as tintTile, but the on/off state is read from the system through
     * getRootToggleState instead of being passed in.
     */
    public static void tintRootTile(Tile tile, Context context) {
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
        // Starts at 0 so that a missing setting, caught below, draws the tile as off.
        int current = 0;
        try {
            // The same extras value also picked the observed URI in setupRootTileListener, so the
            // state read matches the setting that changed.
            current = getRootToggleState(Integer.parseInt(tile.getExtras()), context);
        } catch (Settings.SettingNotFoundException e) {
            // treat a missing setting as off
        }
        try {
            // Resolves the icon as in tintTile: a drawable name, then a number, then Base64, then
            // a package icon.
            int id = context.getResources().getIdentifier(tile.getIcon(), "drawable", context.getPackageName());
            if (id == 0) {
                id = Integer.parseInt(tile.getIcon());
            }
            boolean enabled = false;
            if (current == 1) {
                enabled = true;
            }
            Drawable d = Tile.getVectorDrawable(context, id, enabled);
            Bitmap b = drawableToBitmap(d);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            iconBytes = baos.toByteArray();
        } catch (NumberFormatException e) {
            try {
                iconBytes = Base64.decode(tile.getIcon(), Base64.DEFAULT);
            } catch (IllegalArgumentException e1) {
                try {
                    Bitmap b = drawableToBitmap(context.getPackageManager().getApplicationIcon(tile.getIcon()));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    iconBytes = baos.toByteArray();
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Broadcasts even when icon resolution failed, carrying whatever bytes the shared field
        // last held.
        context.sendBroadcast(new BroadcastTileIntentBuilder(context, "CUSTOMTILE" + String.valueOf(tile.getTileId()), String.valueOf(tile.getTileId())).setVisible(true).setLabel(tile.getTitle()).setIconByteArray(iconBytes).setOnClickBroadcast(clickIntent).setOnLongClickBroadcast(longClickIntent).build());
    }

    /**
     * Gives a Bitmap for any Drawable, so that icons can be PNG-encoded.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already has a bitmap is returned directly, with no copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, for example a plain colour drawable. A
        // 1x1 bitmap keeps createBitmap from receiving a non-positive size, while a 48x48 vector
        // gives a 48x48 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable paints into its old bounds and may
        // leave the canvas blank. Setting them to the canvas size makes it fill the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
