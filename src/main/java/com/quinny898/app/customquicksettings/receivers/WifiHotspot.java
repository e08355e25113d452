/*
 * Refreshes some custom quick-settings tiles to match a Wi-Fi state broadcast, and turns a tile's
 * stored icon into PNG bytes for a tile broadcast. onReceive loads every saved Tile, keeps those
 * with type "4" and extras "0", and calls tintTile for each. tintTile builds the click and
 * long-click intents, resolves the icon through a chain of fallbacks, stores the bytes in the
 * shared static iconBytes, and sends the built tile intent.
 */
package com.quinny898.app.customquicksettings.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import com.quinny898.app.customquicksettings.BootCompletedReceiver;
import com.quinny898.app.customquicksettings.BroadcastTileIntentBuilder;
import com.quinny898.app.customquicksettings.Tile;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class WifiHotspot extends BroadcastReceiver {
    /**
     * Shared by every tintTile call and overwritten for each tile; if every icon fallback fails,
     * the bytes from the previous call (or null on the first) are sent.
     */
    public static byte[] iconBytes;
    @Override
    public void onReceive(Context context, Intent intent) {
        List<Tile> tiles = Tile.listAll(Tile.class);
        for(int x=0; x < tiles.size(); x++) {
            // Only tiles with type "4" and extras "0" are refreshed; all other tiles are left
            // untouched.
            if(((tiles.get(x).getType().equals("4")) && (tiles.get(x).getExtras().equals("0")))) {
                intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);

                // Hotspot states are offset by 10, so the remainder matches the plain Wi-Fi states
                if ((WifiManager.WIFI_STATE_ENABLED == intent.getIntExtra("wifi_state", 0) % 10)) {
                    // For example, a hotspot state of 13 gives 13 % 10 = 3, which equals
                    // WIFI_STATE_ENABLED.
                    tintTile(tiles.get(x), context, 1);
                } else {
                    tintTile(tiles.get(x), context, 0);
                }
            }
        }
    }

    public static void tintTile(Tile item, Context context, int state){

        // Both intents use the same CLICK action and the same dismiss flags; they differ only in
        // carrying the short or the long extra and type.
        Intent actionIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        actionIntent.putExtra("extra", item.getExtras());
        actionIntent.putExtra("type", item.getType());
        actionIntent.putExtra("dismissSysUi", item.getDismiss_statusbar());
        actionIntent.putExtra("dismissLockscreen", item.getDismiss_lockscreen());
        Intent longActionIntent = new Intent("com.quinny898.app.customquicksettings.CLICK");
        longActionIntent.putExtra("extra", item.getExtras_long());
        longActionIntent.putExtra("type", item.getType_long());
        longActionIntent.putExtra("dismissSysUi", item.getDismiss_statusbar());
        longActionIntent.putExtra("dismissLockscreen", item.getDismiss_lockscreen());
        //Get icon if needed
        try {
            //Try to get by resource
            Drawable d = null;
            // getIdentifier returns 0 when this package has no drawable with that name, which
            // starts the fallbacks below.
            int resource = context.getResources().getIdentifier(item.getIcon(),
                    "drawable", context.getPackageName());
            if (resource == 0) {
                // The icon string is next tried as a package name, so an installed app's launcher
                // icon can be used directly.
                if (isPackageInstalled(item.getIcon(), context)) {
                    try {
                        d = context.getPackageManager().getApplicationIcon(item.getIcon());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Otherwise the string must be a numeric resource id; a non-numeric string
                    // throws NumberFormatException and jumps to the Base64 path.
                    resource = Integer.parseInt(item.getIcon());
                }
            }
            boolean toggleState = false;
            // The tile's extras are parsed as an int here, so non-numeric extras also end up in
            // the Base64 path.
            if(BootCompletedReceiver.getRootToggleState(Integer.parseInt(item.getExtras()), context) == 1){
                toggleState = true;
            }
            // d is set only by the app-icon branch; otherwise the resource id is drawn as a vector
            // drawable in the current toggle state.
            if(d == null) {
                d = Tile.getVectorDrawable(context, resource, toggleState);
            }
            Bitmap icon = drawableToBitmap(d);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            iconBytes = stream.toByteArray();
        } catch (NumberFormatException e) {
            try {
                // A Base64 string is taken as already-encoded image bytes; invalid Base64 throws
                // IllegalArgumentException and falls through to the app-icon lookup.
                iconBytes = Base64.decode(item.getIcon(), Base64.DEFAULT);
            }
            catch(IllegalArgumentException er){
                Bitmap icon;
                try {
                    icon = BootCompletedReceiver.drawableToBitmap(context.getPackageManager().getApplicationIcon(item.getIcon()));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    iconBytes = stream.toByteArray();
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The tile id is "CUSTOMTILE" followed by the stored id, so each tile's broadcast replaces
        // its own earlier one.
        Intent i = new BroadcastTileIntentBuilder(context, "CUSTOMTILE" + item.getTileId(), String.valueOf(item.getTileId()))
                .setVisible(true)
                .setLabel(item.getTitle())
                .setIconByteArray(iconBytes)
                .setOnClickBroadcast(actionIntent)
                .setOnLongClickBroadcast(longActionIntent)
                .build();
        context.sendBroadcast(i);
    }
    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException returns
     * false.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns a BitmapDrawable's existing bitmap as is; any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
