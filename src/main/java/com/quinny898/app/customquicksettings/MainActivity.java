/*
 * Lists the user's custom quick settings tiles and lets them add, edit, delete and rearrange
 * tiles, and handles the pro in-app purchase. onCreate binds the billing service and runs
 * StartupTask, which checks for su, picks tileMode from TileUtils.getTileBypassMode and then
 * upgrades old tiles, shows a blocking dialog, or calls initializeScreen. After that,
 * LoadTilesTask rebuilds the tile list from the sysui_qs_tiles secure setting or from the files
 * directory. A content observer and a broadcast receiver rerun that load on changes, and
 * refreshTask cycles each tile's shown action every three seconds. tileMode decides how tiles are
 * added and removed in every flow.
 */
package com.quinny898.app.customquicksettings;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.activities.ADBGuideActivity;
import com.quinny898.app.customquicksettings.activities.AboutActivity;
import com.quinny898.app.customquicksettings.activities.AddRemoveLegacyTileActivity;
import com.quinny898.app.customquicksettings.activities.AddRemoveNativeTileActivity;
import com.quinny898.app.customquicksettings.activities.PermissionActivity;
import com.quinny898.app.customquicksettings.activities.RearrangeActivity;
import com.quinny898.app.customquicksettings.activities.SettingsActivity;
import com.quinny898.app.customquicksettings.assets.TileExporter;
import com.quinny898.app.customquicksettings.assets.TileUpdateBroadcast;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.services.CQSListenerService;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService0;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService1;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService10;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService11;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService12;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService13;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService14;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService15;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService16;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService17;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService18;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService19;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService2;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService3;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService4;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService5;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService6;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService7;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService8;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService9;
import com.quinny898.app.customquicksettings.tileservices.QuickTileService;

import cyanogenmod.app.CMStatusBarManager;
import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Package names that make isClean return false when any one of them is installed; the first
     * four are also checked for a launchable activity.
     */
    public static final String[] piracyPackages = {"com.dimonvideo.luckypatcher", "com.chelpus.lackypatch",
            "com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK",
            "cc.madkite.freedom", "org.creeplays.hack" };
    private RecyclerView tileRecycler;
    /**
     * Read by the adapter and refreshTask on the UI thread; loadTiles builds a new list off the UI
     * thread and swaps this reference on the UI thread instead of editing the list in place.
     */
    private List<TileData> tiles;
    private TileAdapter adapter;
    private Handler handler;
    /**
     * Watches the sysui_qs_tiles secure setting and reruns LoadTilesTask on each change; it is
     * registered in initializeScreen and unregistered in onDestroy.
     */
    private ContentObserver tileObserver;
    private BroadcastReceiver tileReceiver;
    /**
     * Set in finishRootCheck from TileUtils.getTileBypassMode. Mode 0 goes through
     * AddRemoveNativeTileActivity, mode 1 edits the sysui_qs_tiles secure setting, mode 2 uses
     * CMStatusBarManager and the tile files directly, and -1 leads to showIncompatibleDialog.
     */
    private int tileMode;
    private AdView adView;
    /**
     * Whether WRITE_SECURE_SETTINGS was granted when onCreate ran; nothing in this class updates
     * it afterwards.
     */
    private boolean hasSecureSettings;
    /**
     * Written from a background thread when the su probe finishes; passed to other screens as the
     * isRooted or isSu extra.
     */
    boolean rooted=false;
    /**
     * Twenty CQSTileService classes on Nougat and later and an empty array otherwise, so the
     * component loop in initializeScreen does nothing on older releases. Index i pairs with the
     * spec entry CQSTileService<i> and the file tile_i.json.
     */
    private Class[] tileServiceClasses;

    /**
     * Returns the smallest non-negative integer missing from input. With n entries the answer
     * can't exceed n, so only values 0..n are recorded and negatives or larger values are ignored.
     * For example, [0, 1, 3] sets bits 0, 1 and 3, so nextClearBit(0) gives 2. [0, 1, 2] gives 3,
     * [5] gives 0, [0, 0] gives 1, and an empty list gives 0.
     */
    private int findFirstGap(List<Integer> input) {
        BitSet set = new BitSet(input.size() + 1);
        for (int i : input) {
            if (i >= 0 && i <= input.size()) set.set(i);
        }
        return set.nextClearBit(0);
    }

    /**
     * Loads the icon through TileUtils. On Nougat and later it tints the icon black for a light
     * preview and white otherwise, so the icon contrasts with the row. The context parameter goes
     * to loadTileIcon, while the preview check uses this activity.
     */
    private Drawable loadIcon(int iconType, String iconExtra, MainActivity context, boolean greyed) {
        Drawable icon = TileUtils.loadTileIcon(iconType, iconExtra, context, greyed);
        if (TileUtils.isAtLeastNougat()) {
            if (TileUtils.isLightPreview(this)) {
                TileUtils.tintDrawable(icon, Color.BLACK);
            } else {
                TileUtils.tintDrawable(icon, Color.WHITE);
            }
        }
        return icon;
    }

    /**
     * Resets a file to just have "false" inside
     *
     * @param fileName The file to reset
     */
    private void resetTile(String fileName) {
        // The file stays on disk holding [false]. loadTiles then throws on reading action 0 from
        // it and leaves the tile out, and in mode 1 nextTileId no longer treats that id as
        // unconfigured. A reload starts right away.
        JSONArray array = new JSONArray();
        array.put(false);
        TileUtils.writeFile(TileUtils.getFilesDirPath(this) + fileName, array.toString());
        new LoadTilesTask().execute();
    }

    public static boolean canResolveIntent(Context context, Intent intent){
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category; a
        // result of one or more counts as resolvable.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.size() > 0;
    }
    private boolean isPackageInstalled(String packagename, Context context) {
        // Existence test by lookup: getPackageInfo throws NameNotFoundException for a package that
        // isn't installed, and that exception is the false case.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Removes a CyanogenMod custom tile
     *
     * @param fileName The file of the tile to remove
     */
    private void removeCyanogenModTile(String fileName) {
        CMStatusBarManager statusBarManager = CMStatusBarManager.getInstance(this);
        // Tile files are named tile_<n>.json, so tile_3.json gives the status bar tile id 3. Any
        // other name makes parseInt throw NumberFormatException.
        String id = fileName.replace("tile_", "").replace(".json", "");
        statusBarManager.removeTile(Integer.parseInt(id));
    }

    /**
     * Shows the menu for a tile
     *
     * @param position The tile that was long pressed
     */
    private void showTileMenu(final int position) {
        // The list has a single delete entry, so any selection opens the confirmation. position is
        // captured when the menu opens and is used again on confirm, so it indexes whatever tiles
        // holds at that moment.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.items(new CharSequence[]{getString(R.string.delete)});
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                MaterialDialog.Builder deleteDialog = new MaterialDialog.Builder(MainActivity.this);
                deleteDialog.content(getString(R.string.delete_tile_x, tiles.get(position).label));
                deleteDialog.title(getString(R.string.delete));
                deleteDialog.positiveText(getString(android.R.string.yes));
                deleteDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteTile(position);
                    }
                });
                deleteDialog.negativeText(getString(android.R.string.no));
                deleteDialog.show();
            }
        });
        dialog.title(tiles.get(position).label);
        dialog.show();
    }

    /**
     * Broadcasts an update for the tile with the given file name
     *
     * @param fileName The name of the file to broadcast for
     */
    private void broadcastTileUpdate(String fileName) {
        // The update id swaps the file prefix for CUSTOMTILE, so tile_3.json becomes CUSTOMTILE3.
        // That matches the intent(CUSTOMTILE3) entry that addSysuiTile writes to sysui_qs_tiles.
        // The update is sent with visibility off.
        TileUpdateBroadcast update = new TileUpdateBroadcast(this,
                fileName.replace("tile_", "CUSTOMTILE").replace(".json", ""));
        update.setVisible(false);
        sendBroadcast(update.build());
    }

    /**
     * Deletes a tile and resets its file
     *
     * @param position The tile to delete
     */
    private void deleteTile(int position) {
        // Mode 0 passes deletion to AddRemoveNativeTileActivity with the delete flag and the
        // numeric id parsed from the file name. Mode 1 broadcasts a hidden update, and mode 2
        // removes the status bar tile. Any other mode skips this step. In every mode the file is
        // then reset, which also reloads the list.
        switch (tileMode) {
            case 0:
                startActivity(new Intent(this, AddRemoveNativeTileActivity.class)
                        .putExtra("delete", true)
                        .putExtra("isPro", isPro)
                        .putExtra("isRooted", rooted)
                        .putExtra("tile", Integer.parseInt(tiles.get(position).tileFileName.replace("tile_", "").replace(".json", ""))));
                break;
            case 1:
                broadcastTileUpdate(tiles.get(position).tileFileName);
                break;
            case 2:
                removeCyanogenModTile(tiles.get(position).tileFileName);
                break;
        }
        // This runs before any reload has replaced tiles, so position still names the tile chosen
        // in the menu.
        resetTile(tiles.get(position).tileFileName);
    }

    /**
     * Launches the edit tile activity
     *
     * @param position The tile to edit
     */
    private void editTile(int position) {
        // Only the file name and the pro and root flags go to TileConfigActivity; the same file
        // name scheme is used when a new tile is added.
        String fileName = tiles.get(position).tileFileName;

        Intent openAction = new Intent(MainActivity.this, TileConfigActivity.class);
        openAction.putExtra("fileName", fileName)
                .putExtra("isPro", isPro)
                .putExtra("isRooted", rooted);
        startActivity(openAction);
    }

    /**
     * Returns a garbage string
     *
     * @return the generated string
     */
    public static String randomString() {
        // The length is 0 to 14 characters, each with a code from 32 through 127, so the result
        // can be empty. startPurchase uses it as the developer payload for each purchase attempt.
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder();
        final int length = random.nextInt(15);
        for (int i = 0; i < length; i++) {
            sb.append((char) (32 + random.nextInt(96)));
        }
        return sb.toString();
    }


    /**
     * Checks if secure settings can be written
     *
     * @return will be true if permission has been granted
     */
    private boolean canWriteSecureSettings() {
        // Probes by writing 0 to a test key: a missing permission shows up as an exception, which
        // yields false. On success the key stays written.
        try {
            Settings.Secure.putInt(getContentResolver(), "cas_test_setting", 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Pro state for this run. It is set when billing connects and finds the pro item, or after a
     * completed purchase, and is passed to the tile screens as the isPro extra.
     */
    boolean isPro = false;

    /**
     * @return false if a known piracy tool is installed
     */
    private boolean isClean() {
        // Checks each listed package in turn and returns false on the first hit. For indexes 0 to
        // 3 it also tries to resolve the package's launch intent. Any exception from that lookup
        // is dropped and the loop goes on.
        for (int i = 0; i < piracyPackages.length; i++) {
            if (isPackageInstalled(piracyPackages[i], this)) return false;
            if (i<4) {
                try {
                    if (canResolveIntent(this, getPackageManager().getLaunchIntentForPackage(piracyPackages[i])))
                        return false;
                } catch (Exception ignored) {

                }
            }
        }
        return true;
    }

    /**
     * Shows a dialog if the user doesn't have elevated permissions
     */
    private void showNoRootDialog() {
        // The dialog can't be cancelled, so the user must pick a button. Guide opens
        // ADBGuideActivity, and both buttons finish this activity.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.cancelable(false);
        dialog.title(getString(R.string.no_root));
        dialog.content(getString(R.string.no_root_c));
        dialog.positiveText(getString(R.string.guide));
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                startActivity(new Intent(MainActivity.this, ADBGuideActivity.class));
                finish();
            }
        });
        dialog.negativeText(getString(R.string.exit));
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog if all methods of tile creation are incompatible
     */
    private void showIncompatibleDialog() {
        // Non-cancelable. Exit finishes the activity. Try anyway opens a second dialog: yes stores
        // bypass=true in the _bypass preferences with a synchronous commit and leaves this screen
        // as it is, while no finishes.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.cancelable(false);
        dialog.title(getString(R.string.incompatible));
        dialog.content(getString(R.string.incompatible_c));
        dialog.positiveText(getString(R.string.exit));
        dialog.negativeText(getString(R.string.try_anyway));
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                MaterialDialog.Builder bypassDialog = new MaterialDialog.Builder(MainActivity.this);
                bypassDialog.content(getString(R.string.warning_bypass));
                bypassDialog.positiveText(getString(R.string.yes));
                bypassDialog.negativeText(getString(R.string.no));
                bypassDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_bypass", MODE_PRIVATE);
                        prefs.edit().putBoolean("bypass", true).commit();
                    }
                });
                bypassDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                });
                bypassDialog.show();
            }
        });
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * @return true if permissions have not been accepted
     */
    private boolean needsPermissions() {
        // Before Marshmallow, both WRITE_SECURE_SETTINGS and MODIFY_PHONE_STATE must be granted.
        // From Marshmallow on, only the system settings write permission is checked. Coarse
        // location is required on every version, and any missing item makes the result true.
        boolean needed = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            needed = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.MODIFY_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
        } else {
            if (!Settings.System.canWrite(this)) {
                needed = true;
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed = true;
        }
        return needed;
    }

    /**
     * Pops up the appropriate dialogs for adding a tile
     */
    private void onAddTileClicked() {
        // Logs a select event when analytics is on. nextTileId returns the first free id, so when
        // ids 0 through 19 are all taken it returns 20 and the limit dialog is shown instead of
        // any add flow.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Add Tile");
        if (analytics != null) analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        if (nextTileId() >= 20) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(MainActivity.this);
            dialog.title(getString(R.string.tile_limit));
            dialog.content(getString(R.string.tile_limit_c));
            dialog.positiveText(getString(android.R.string.ok));
            dialog.show();
        } else {
            // Modes 0 and 2 pass the new id to the next screen. Mode 1 edits the secure setting
            // directly when the permission was granted, otherwise uses the legacy flow on
            // Marshmallow and later. On older releases without the permission it does nothing.
            switch (tileMode) {
                case 0:
                    startActivity(new Intent(this, AddRemoveNativeTileActivity.class)
                            .putExtra("isPro", isPro)
                            .putExtra("isRooted", rooted)
                            .putExtra("tile", nextTileId()));
                    break;
                case 1:
                    if (hasSecureSettings) {
                        addSysuiTile();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            addLegacyTile();
                        }
                    }
                    break;
                case 2:
                    startActivity(new Intent(this, TileConfigActivity.class).putExtra("fileName", "tile_"
                            + nextTileId() + ".json").putExtra("isPro", isPro)
                            .putExtra("isRooted", rooted));
                    break;
            }
        }
    }

    /**
     * Appends intent(CUSTOMTILE<id>) to the sysui_qs_tiles secure setting and opens the config
     * screen for tile_<id>.json. If the setting is unset, empty or the text null, or
     * getDefaultTileSpec returns default, the written value starts from the default spec and
     * replaces the whole setting, so the user confirms first.
     */
    private void addSysuiTile() {
        String tiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
        // Taken once before the dialog, so the confirm callback writes and configures this same id
        // even if the list reloads while the dialog is open.
        final int tileID = nextTileId();
        if (tiles == null || tiles.isEmpty() || tiles.equals("null") || TileUtils.getDefaultTileSpec(this).equals("default")) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(MainActivity.this);
            dialog.title(getString(R.string.warning));
            dialog.content(getString(R.string.warning_tile_add));
            dialog.positiveText(getString(R.string.yes));
            dialog.negativeText(getString(R.string.no));
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // For example, with id 4 the setting becomes the default spec followed by
                    // ,intent(CUSTOMTILE4).
                    String tile = TileUtils.getDefaultTileSpec(MainActivity.this) + ",intent(CUSTOMTILE" + tileID + ")";
                    Settings.Secure.putString(getContentResolver(), "sysui_qs_tiles", tile);
                    startActivity(new Intent(MainActivity.this, TileConfigActivity.class).putExtra("isPro", isPro)
                            .putExtra("isRooted", rooted)
                            .putExtra("fileName", "tile_" + tileID + ".json"));
                }
            });
            dialog.show();
        } else {
            // For example, wifi,bt with id 2 becomes wifi,bt,intent(CUSTOMTILE2). The new value
            // goes straight to the secure setting, and the content observer then triggers a
            // reload.
            String newtiles = tiles + ",intent(CUSTOMTILE" + tileID + ")";
            Settings.Secure.putString(getContentResolver(), "sysui_qs_tiles", newtiles);
            startActivity(new Intent(this, TileConfigActivity.class)
                    .putExtra("isPro", isPro)
                    .putExtra("isRooted", rooted)
                    .putExtra("fileName","tile_"
                            + tileID + ".json"));
        }
    }

    /**
     * If the next id is already listed in sysui_qs_tiles, only the config screen opens. Otherwise,
     * before Marshmallow, the entry is appended, or placed after the default spec when the setting
     * is unset, and then configured. From Marshmallow on, the id goes to
     * AddRemoveLegacyTileActivity.
     */
    private void addLegacyTile() {
        String tiles = Settings.Secure
                .getString(getContentResolver(), "sysui_qs_tiles");
        SharedPreferences prefs = getSharedPreferences(
                getPackageName() + "_accessibility", MODE_PRIVATE);

        if (tiles == null
                || !tiles.contains("intent(CUSTOMTILE" + nextTileId() + ")")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int tileID = nextTileId();
                if (tiles != null) {
                    String newtiles = tiles + ",intent(CUSTOMTILE"
                            + tileID + ")";
                    Settings.Secure.putString(getContentResolver(),
                            "sysui_qs_tiles", newtiles);
                } else {
                    String newtiles = TileUtils.getDefaultTileSpec(this)
                            + ",intent(CUSTOMTILE" + tileID + ")";
                    Settings.Secure.putString(getContentResolver(),
                            "sysui_qs_tiles", newtiles);
                }

                startActivity(new Intent(MainActivity.this,
                        TileConfigActivity.class)
                        .putExtra("isPro", isPro)
                        .putExtra("isRooted", rooted)
                        .putExtra("fileName", "tile_"
                                + tileID + ".json"));

            } else if (!prefs.getBoolean("skipped", false)
                    && prefs.getBoolean("enabled", false)) {
                startActivity(new Intent(this,
                        AddRemoveLegacyTileActivity.class)
                        .putExtra("isPro", isPro)
                        .putExtra("isRooted", rooted)
                        .putExtra("id", nextTileId()));
            } else {
                startActivity(new Intent(this,
                        AddRemoveLegacyTileActivity.class)
                        .putExtra("isPro", isPro)
                        .putExtra("isRooted", rooted)
                        .putExtra("id", nextTileId()));
            }
        } else {
            startActivity(new Intent(this, TileConfigActivity.class)
                    .putExtra("isPro", isPro)
                    .putExtra("isRooted", rooted)
                    .putExtra("fileName", "tile_" + nextTileId()
                            + ".json"));
        }
    }

    /**
     * Finds the id for a new tile, preferring listed tiles that have no file yet
     */
    private int nextTileId() {
        // In mode 1, an id that is listed in sysui_qs_tiles but has no tile file yet is reused
        // first, so a listed but unconfigured tile gets filled in rather than a new one added. For
        // example, the spec wifi,intent(CUSTOMTILE4) with no tile_4.json returns 4.
        if (tileMode == 1) {
            String directoryPath = TileUtils.getFilesDirPath(this);
            String settings = Settings.Secure.getString(
                    getContentResolver(), "sysui_qs_tiles");
            if (settings != null && !settings.isEmpty()) {
                String tiles[] = settings.split(",");
                for (String tile : tiles) {
                    // The digit group allows zero digits, so intent(CUSTOMTILE) also matches. Its
                    // number then fails to parse, the exception is dropped, and 0 is returned.
                    if (tile.matches("intent\\(" + "CUSTOMTILE"
                            + "([0-9]{0,})\\)")) {
                        tile = tile.replace("intent(", "");
                        tile = tile.replace(")", "");
                        tile = tile.replace("CUSTOMTILE", "tile_");
                        tile += ".json";
                        File file = new File(directoryPath + tile);
                        if (!file.exists()) {
                            int num = 0;
                            try {
                                num = Integer.parseInt(tile.replace("tile_", "").replace(".json", ""));
                            } catch (Exception ignored) {
                            }
                            return num;
                        }
                    }
                }
            }

        }
        // Otherwise the id is the lowest number not used by a loaded tile: tile_0, tile_1 and
        // tile_3 give 2, and an empty list gives 0. Every loaded file name must have the form
        // tile_<n>.json, or parseInt throws.
        int tile = 0;
        if (tiles.size() != 0) {
            List<Integer> newTiles = new ArrayList<>();
            for (TileData tileData : tiles) {
                String fileName = tileData.tileFileName.replace("tile_", "").replace(".json", "");
                newTiles.add(Integer.parseInt(fileName));
            }
            tile = findFirstGap(newTiles);
            DebugLog.log("CQSD", "TILE NEW "+String.valueOf(tile));
        }
        return tile;
    }

    /**
     * From Marshmallow on, or in mode 2, only an explanation is shown. Between Marshmallow and
     * Nougat outside mode 2, the dialog also offers the System UI tuner and shows a snackbar if
     * that activity can't be found. Older releases outside mode 2 open RearrangeActivity with the
     * root flag.
     */
    private void showRearrangeDialog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || tileMode == 2) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(MainActivity.this);
            dialog.title(getString(R.string.rearrange));
            if (tileMode != 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                dialog.positiveText(getString(R.string.open_tuner));
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            startActivity(new Intent().setComponent(
                                    new ComponentName("com.android.systemui",
                                            "com.android.systemui.tuner.TunerActivity")));
                        } catch (ActivityNotFoundException e) {
                            Snackbar.make(tileRecycler, getString(R.string.error_incompatible), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
            dialog.content(getString(R.string.rearrange_c));
            if (tileMode == 2) {
                // Replaces the text set just above, so mode 2 shows only its own explanation.
                dialog.content(getString(R.string.rearrange_cm));
            }
            dialog.negativeText(getString(android.R.string.ok));
            dialog.show();
        } else {
            startActivity(new Intent(MainActivity.this, RearrangeActivity.class)
                    .putExtra("isSu", rooted));
        }
    }

    /**
     * Called on the UI thread once startup or the upgrade ends with a usable mode. It registers
     * the observer and receiver that rerun LoadTilesTask, starts the two services, and sets up the
     * list and the three-second refresh. It also syncs the tile service components with the tile
     * spec. Starting PermissionActivity doesn't stop the rest of the setup.
     */
    public void initializeScreen() {
        if (needsPermissions()) {
            startActivity(new Intent(this, PermissionActivity.class));
        }

        // An empty list set before the adapter exists means getItemCount never sees null before
        // the first load swaps in real data.
        tiles = new ArrayList<>();

        tileObserver = new ContentObserver(
                new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                DebugLog.log("CQSD","TILE CHANGE");
                new LoadTilesTask().execute();
            }
        };
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(
                Settings.Secure.getUriFor("sysui_qs_tiles"), false,
                tileObserver);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddTileClicked();
            }
        });

        // Other components can force a reload by sending this action; the receiver is unregistered
        // in onDestroy.
        registerReceiver(tileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new LoadTilesTask().execute();
            }
        }, new IntentFilter("com.quinny898.app.customquicksettings.intent.TILE_MAIN_UPDATE"));

        Intent tileServiceIntent = new Intent(this, QuickTileService.class);
        Intent listenerService = new Intent(this, CQSListenerService.class);
        startService(tileServiceIntent);
        startService(listenerService);

        // The load starts before the adapter is assigned. Its result is applied through
        // runOnUiThread, which can only run after this method returns, so the adapter exists by
        // then.
        new LoadTilesTask().execute();
        tileRecycler = ((RecyclerView) findViewById(R.id.recyclerView));
        tileRecycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TileAdapter();
        tileRecycler.setAdapter(adapter);
        handler = new Handler();
        // Starts the refresh cycle: refreshTask reposts itself on every run, and onDestroy removes
        // it.
        handler.postDelayed(refreshTask, 3000);
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // On Nougat and later, unless the dontDeleteTiles preference is set, component i is
        // enabled only when custom(...CQSTileService<i>) appears in the spec, and disabled
        // otherwise. A null spec disables all twenty. DONT_KILL_APP keeps this process alive
        // through the change.
        if (!prefs.getBoolean("dontDeleteTiles", false)&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String settings = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
            for (int i = 0; i<tileServiceClasses.length;i++) {
                Class tileService = tileServiceClasses[i];
                if (settings == null || !settings.contains("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService"+i+")")) {
                    DebugLog.log("CQSD","Disabling tile "+i);
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, tileService),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, tileService),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            }
        }
        // Shown when the permission is missing, su wasn't found and never show again hasn't been
        // chosen. Guide finishes this activity after opening the ADB guide, close only dismisses,
        // and the neutral button stores the opt-out.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED && !rooted && !prefs.getBoolean("ignore_secure_dialog",false)) {
            MaterialDialog.Builder secureDialog = new MaterialDialog.Builder(this);
            secureDialog.content(getString(R.string.secure_info));
            secureDialog.positiveText(getString(R.string.guide));
            secureDialog.negativeText(getString(R.string.close));
            secureDialog.neutralText(getString(R.string.never_show_again));
            secureDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    startActivity(new Intent(MainActivity.this, ADBGuideActivity.class));
                    finish();
                }
            });
            secureDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    prefs.edit().putBoolean("ignore_secure_dialog",true).apply();
                }
            });
            secureDialog.show();
        }
    }

    private FirebaseAnalytics analytics;

    /**
     * Stores CUSTOMTILE followed by the next free id in the _guide preferences with a synchronous
     * commit. loadTiles calls this after every reload, so the stored name tracks the current list.
     */
    public void saveGuideTileName(){
        SharedPreferences guidePrefs = getSharedPreferences(getPackageName()+"_guide",MODE_PRIVATE);
        int tileID = nextTileId();
        guidePrefs.edit().putString("tileName","CUSTOMTILE"
                + tileID).commit();
    }

    /**
     * Every three seconds, moves each tile to its next action, wrapping to 0 past the last, and
     * reloads the icon, label and click texts from it. With three actions the index goes 0, 1, 2,
     * 0. A malformed action keeps the tile's previous display fields. The adapter is notified and
     * the task reposts itself on every run, even with no tiles.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (tiles!=null && tiles.size()>0) {
                try {
                    for (TileData tile : tiles) {
                        tile.actionIndex++;
                        JSONArray actions = tile.actions;
                        if (tile.actionIndex > actions.length()-1) {
                            tile.actionIndex = 0;
                        }
                        JSONObject action = null;
                        try {
                            action = actions.getJSONObject(tile.actionIndex);
                            tile.icon = loadIcon(action.getInt("iconType"),
                                    action.getString("iconExtra"), MainActivity.this,action.getBoolean("greyed"));
                            tile.label = action.getString("label");
                            tile.shortClickText = getString(R.string.short_click,
                                    TileUtils.getShortClickLabel(MainActivity.this, actions.getJSONObject(tile.actionIndex)));
                            tile.longClickText = getString(R.string.long_click,
                                    TileUtils.getLongClickLabel(MainActivity.this, actions.getJSONObject(tile.actionIndex)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ConcurrentModificationException ignored) {

                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            handler.postDelayed(refreshTask,3000);
        }
    };

    /**
     * Displays an error message when a purchase fails
     */
    public void showPurchaseError(boolean isPirated) {
        // isPirated picks the load error text over the general purchase error text; both dialogs
        // only offer cancel.
        MaterialDialog.Builder errorDialog = new MaterialDialog.Builder(MainActivity.this);
        if (isPirated) {
            errorDialog.content(getString(R.string.error_purchase_load));
        } else {
            errorDialog.content(getString(R.string.error_purchase));
        }
        errorDialog.positiveText(getString(android.R.string.cancel));
        errorDialog.show();
    }

    /**
     * Starts the purchase activity
     */
    public void startPurchase() {
        // Each attempt gets a new random payload. With the billing service bound and isClean true,
        // it requests the buy intent for the pro in-app item under billing API version 3 and
        // launches it with request code 1001, which onActivityResult handles. A failing isClean
        // shows the error and logs an event. Otherwise, an unbound service gives a no connection
        // snackbar.
        developerPayload = randomString();
        if (billingService != null && isClean()) {
            Bundle buyIntentBundle = null;
            try {
                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "pro", "inapp", developerPayload);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else if (!isClean()) {
            showPurchaseError(false);
            Bundle bundle1 = new Bundle();
            bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "Pirate");
            bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Restoring");
            if (analytics != null)
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
        } else {
            Snackbar.make(findViewById(R.id.primary), getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * One list row: the file it came from, the JSON array of its actions, and the display fields
     * of the action at actionIndex. Each action object holds iconType, iconExtra, label and, for
     * cycling, greyed. loadTiles fills it from action 0, and refreshTask moves actionIndex and
     * refills the rest.
     */
    class TileData {
        String tileFileName;
        Drawable icon;
        String label;
        int actionIndex;
        JSONArray actions;
        String shortClickText;
        String longClickText;
    }
    /**
     * Runs on LoadTilesTask's background thread. Outside mode 2 it walks the comma-separated
     * sysui_qs_tiles entries, skipping repeats, and maps intent(CUSTOMTILE<n>) and
     * custom(.../.tileservices.CQSTileService<n>) entries to tile_<n>.json. In mode 2 it takes
     * every tile_*.json in the files directory. A null or empty spec outside mode 2 yields an
     * empty list.
     */
    public void loadTiles() {
        final List<TileData> tiles = new ArrayList<>();
        // Reset on every call, so duplicates are only tracked within one pass over the spec.
        seenTiles = new ArrayList<>();
        String settings = Settings.Secure.getString(getContentResolver(),
                "sysui_qs_tiles");
        if (settings != null && !settings.isEmpty() &&
                tileMode != 2) {
            String visibleTiles[] = settings.split(",");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loadTiles");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "tiles");
            // The whole visible spec is sent as an analytics parameter when analytics is on.
            bundle.putString("content", TextUtils.join(",", visibleTiles));
            if (analytics != null)
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            for (String tile : visibleTiles) {
                if (!seenTiles.contains(tile)) {
                    seenTiles.add(tile);
                    DebugLog.log("CQSD","T "+tile);
                    String fileName = "";
                    if (tile.matches("intent\\(" + "CUSTOMTILE"
                            + "([0-9]{0,})\\)")) {
                        fileName = tile.replace("intent(", "");
                        fileName = fileName.replace(")", "");
                        fileName = fileName.replace("CUSTOMTILE", "tile_");
                        fileName += ".json";
                        DebugLog.log("CQSD",fileName);
                    } else if (tile.matches("custom\\(com.quinny898.app.customquicksettings/.tileservices.CQSTileService([0-9]{0,})\\)")){
                        fileName = tile.replace("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService", "");
                        fileName = fileName.replace(")", "");
                        fileName = "tile_"+fileName+".json";
                    }
                    File file = new File(TileUtils.getFilesDirPath(this) + fileName);

                    // An existing file is shown from its first action. If reading fails with a
                    // JSON or null pointer exception, the tile is left out of the list; this is
                    // how a file reset to [false] disappears.
                    if (file.exists()) {
                        TileData data = new TileData();
                        JSONArray array = TileUtils.loadJsonArray(file.getAbsolutePath(), this);
                        data.actions = array;
                        data.tileFileName = fileName;
                        JSONObject object = null;
                        try {
                            object = array.getJSONObject(0);
                            data.icon = loadIcon(object.getInt("iconType"),
                                    object.getString("iconExtra"), MainActivity.this,false);
                            data.label = object.getString("label");
                            data.actionIndex = 0;
                            data.shortClickText = getString(R.string.short_click,
                                    TileUtils.getShortClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                            data.longClickText = getString(R.string.long_click,
                                    TileUtils.getLongClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                            tiles.add(data);
                        } catch (JSONException | NullPointerException e) {

                        }
                    } else {
                        // A listed tile with no file still gets a row, built from
                        // TileUtils.createDefaultTile with the unconfigured label. Nothing is
                        // written to disk, so nextTileId in mode 1 can still pick this id.
                        TileData data = new TileData();
                        JSONArray array = new JSONArray();
                        array.put(TileUtils.createDefaultTile(
                                getString(R.string.unconfigured_tile)));
                        DebugLog.log("CQSD", array.toString());
                        data.actions = array;
                        data.tileFileName = fileName;
                        JSONObject object;
                        try {
                            object = array.getJSONObject(0);
                            data.icon = loadIcon(object.getInt("iconType"),
                                    object.getString("iconExtra"), MainActivity.this, false);
                            data.label = object.getString("label");
                            data.actionIndex = 0;
                            data.shortClickText = getString(R.string.short_click,
                                    TileUtils.getShortClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                            data.longClickText = getString(R.string.long_click,
                                    TileUtils.getLongClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                            tiles.add(data);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } else if (tileMode == 2) {
            // Mode 2 ignores the tile spec and lists the files directly. listFiles guarantees no
            // order, so rows follow whatever order it returns.
            File folder = new File(TileUtils.getFilesDirPath(this));
            File[] listOfFiles = folder.listFiles();
            for (File file : listOfFiles) {
                if (file.getName().startsWith("tile_")
                        && file.getName().endsWith(".json")) {
                    TileData data = new TileData();
                    JSONArray array = TileUtils.loadJsonArray(file.getAbsolutePath(), this);
                    DebugLog.log("CQSD", array.toString());
                    data.actions = array;
                    data.tileFileName = file.getName();
                    JSONObject object;
                    try {
                        object = array.getJSONObject(0);
                        data.icon = loadIcon(object.getInt("iconType"),
                                object.getString("iconExtra"), MainActivity.this,false);
                        data.label = object.getString("label");
                        data.actionIndex = 0;
                        data.shortClickText = getString(R.string.short_click,
                                TileUtils.getShortClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                        data.longClickText = getString(R.string.long_click,
                                TileUtils.getLongClickLabel(MainActivity.this, array.getJSONObject(data.actionIndex)));
                        tiles.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The list is filled apart and swapped in on the UI thread, which reads it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.tiles = tiles;
                adapter.notifyDataSetChanged();
                // Runs after the swap, so the guide name is computed from the list just loaded.
                saveGuideTileName();
            }
        });
    }
    String developerPayload;
    IInAppBillingService billingService;
    /**
     * On connect, queries owned in-app items and uses the result only when RESPONSE_CODE is 0.
     * Each entry with sku pro, while isClean holds, sets isPro, logs an event, and hides the ad
     * container and the pro menu item if the menu exists. Entries with other skus set isPro to
     * false. Remote errors are only printed.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so startPurchase treats the service as unavailable and shows the no
            // connection snackbar.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            try {
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);
                        if (sku.equals("pro") && isClean()) {
                            if (!isClean()) {
                                showPurchaseError(true);
                            } else {
                                isPro = true;
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "isPro");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "true");
                                if (analytics != null)
                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                findViewById(R.id.adContainer).setVisibility(View.GONE);
                                if (proMenuItem!=null)
                                    proMenuItem.setVisible(false);
                            }
                        } else {
                            isPro = false;
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 1001 from startPurchase, and only with RESULT_OK. A pro productId
        // with isClean true hides the ads and the pro item, thanks the user, sets isPro and logs
        // it. Any other outcome logs isPro false, plus an error dialog and a piracy event when
        // isClean fails. Malformed purchase JSON is printed and ignored.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals("pro") && isClean()) {
                        View v = findViewById(R.id.adContainer);
                        v.setVisibility(View.GONE);
                        proMenuItem.setVisible(false);
                        Snackbar.make(v, getString(R.string.purchase_thanks), Snackbar.LENGTH_LONG).show();
                        isPro = true;
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "isPro");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "true");
                        if (analytics != null)
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } else {
                        if (!isClean()) {
                            showPurchaseError(false);
                            Bundle bundle1 = new Bundle();
                            bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "Pirate");
                            bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Purchasing");
                            if (analytics != null)
                                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "isPro");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "false");
                        if (analytics != null)
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Converts old tiles with TileExporter off the UI thread behind a non-cancelable dialog. It
     * then deletes tiles.db, so continueStartup doesn't run the upgrade again on the next start.
     * Finally it makes the same choice continueStartup makes.
     */
    class UpgradeTask extends AsyncTask<Void, Void, Void> {
        MaterialDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            TileExporter.exportTiles(MainActivity.this);
            return null;
        }

        public void onUpgradeDone(Void result) {
            progressDialog.dismiss();
            // The path is the parent of the files directory plus databases/tiles.db, the same
            // location continueStartup checks for.
            File dbFile =  new File(new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/").getParent() + "/databases/tiles.db");
            dbFile.delete();
            // Before Marshmallow without secure settings the no-root dialog blocks, mode -1 shows
            // the incompatible dialog, and any other mode builds the screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !hasSecureSettings) {
                showNoRootDialog();
            } else {
                if (tileMode!=-1) {
                    initializeScreen();
                } else {
                    showIncompatibleDialog();
                }
            }
        }

        @Override
        public void onPostExecute(Void result) {
            onUpgradeDone(result);
        }

        @Override
        public void onPreExecute() {
            progressDialog = new MaterialDialog.Builder(MainActivity.this)
                    .content(getString(R.string.upgrading_tiles))
                    .cancelable(false)
                    .progress(true, 100)
                    .show();
            progressDialog.show();
        }
    }
    /**
     * Runs loadTiles in the background behind a loading dialog. Errors when creating or dismissing
     * the dialog are ignored, so a load started while the activity can't show dialogs still runs
     * and updates the list.
     */
    class LoadTilesTask extends AsyncTask<Void, Void, Void> {
        MaterialDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            loadTiles();
            return null;
        }

        public void finishLoading(Void result) {
            try {
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                View placeholder = findViewById(R.id.placeholder);
                // The placeholder shows only when the current tiles list is empty.
                if (tiles.size() == 0) {
                    placeholder.setVisibility(View.VISIBLE);
                } else {
                    placeholder.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        public void onPostExecute(Void result) {
            finishLoading(result);
        }

        @Override
        public void onPreExecute() {
            try {
                progressDialog = new MaterialDialog.Builder(MainActivity.this)
                        .content(getString(R.string.loading))
                        .progress(true, 0)
                        .cancelable(false)
                        .show();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Decides root and tileMode before the screen is built. The su probe runs on a separate thread
     * while doInBackground sleeps for 10 seconds. finishRootCheck is run by whichever side finds
     * rootChecked still false.
     */
    class StartupTask extends AsyncTask<Void, Void, Void> {
        MaterialDialog progressDialog;
        private boolean rootChecked = false;

        @Override
        protected Void doInBackground(Void... params) {
            DebugLog.log("CQSR","Checking root");
            // Root check runs on its own thread; after 10 seconds startup continues without waiting for it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the 10 seconds pass first, finishRootCheck runs with rooted still false,
                    // and later screens get that value.
                    rooted = Shell.SU.available();
                    if (!rootChecked) {
                        finishRootCheck();
                    }
                }
            }).start();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!rootChecked) {
                finishRootCheck();
            }
            return null;
        }

        /**
         * Runs on a background thread. With su present, it grants WRITE_SECURE_SETTINGS and
         * MODIFY_PHONE_STATE to this package through pm grant. It then reads tileMode and posts
         * continueStartup to the UI thread, since that method dismisses dialogs and builds views.
         */
        public void finishRootCheck() {
            rootChecked = true;
            DebugLog.log("CQSR","isRooted: "+rooted);
            if (rooted) {
                Shell.SU.run(new String[]{
                        "pm grant " + getPackageName() + " android.permission.WRITE_SECURE_SETTINGS",
                        "pm grant " + getPackageName() + " android.permission.MODIFY_PHONE_STATE"
                });
            }
            tileMode = TileUtils.getTileBypassMode(MainActivity.this);
            DebugLog.log("CQSDCN",String.valueOf(tileMode));
            if (tileMode == 1) {
                SharedPreferences prefs = getSharedPreferences(
                        getPackageName() + "_accessibility", MODE_PRIVATE);
                if (prefs.getBoolean("enabled", false)) {
                }
            }
            for (int i = 0; i<20; i++){
                String serviceClass = getPackageName()+".tileservices.CQSTileService"+i;
                String tileName = "tile_"+i+".json";
                File file = new File(TileUtils.getFilesDirPath(MainActivity.this) + tileName);
                if (!file.exists()) {
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    continueStartup();
                }
            });
        }

        /**
         * An existing tiles.db means old-format data, so UpgradeTask runs and makes the next
         * choice itself. Otherwise, before Marshmallow without secure settings the no-root dialog
         * blocks, mode -1 shows the incompatible dialog, and any other mode calls
         * initializeScreen.
         */
        public void continueStartup() {
            progressDialog.dismiss();
            File dbFile =  new File(new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/").getParent() + "/databases/tiles.db");
            if (dbFile.exists()) {
                new UpgradeTask().execute();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !hasSecureSettings) {
                    showNoRootDialog();
                } else {
                    if (tileMode!=-1) {
                        initializeScreen();
                    } else {
                        showIncompatibleDialog();
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            DebugLog.log("CQSD","onPre");
            progressDialog = new MaterialDialog.Builder(MainActivity.this)
                    .content(getString(R.string.loading))
                    .cancelable(false)
                    .progress(true, 100)
                    .show();
            progressDialog.show();
        }
    }
    /**
     * Spec entries already handled in the current loadTiles pass, so an entry listed twice
     * produces one row.
     */
    private List<String> seenTiles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked once here; the pm grant in finishRootCheck doesn't change this value.
        hasSecureSettings = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tileServiceClasses = new Class[]{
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
                    CQSTileService19.class
            };
        } else {
            tileServiceClasses = new Class[0];
        }
        // analytics stays null when disabled, and every logging call in this class checks for
        // that.
        if (DebugLog.analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_intro",
                MODE_PRIVATE);
        if (!prefs.getBoolean("shown", false)) {
            Intent intent = new Intent(this, AppIntroActivity.class);
            startActivity(intent);
            finish();
        } else {

            setContentView(R.layout.activity_main);
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            findViewById(R.id.adContainer).setVisibility(View.GONE);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Binding is asynchronous, so billingService stays null until onServiceConnected runs;
            // startPurchase handles the null case.
            bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(getPackageName()), billingConnection, BIND_AUTO_CREATE);
            // The Void array passed here is not read by doInBackground.
            new StartupTask().execute(new Void[8]);

        }
    }


    private MenuItem proMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_config, menu);
        // Kept in a field so the billing callbacks can hide the item later; it is hidden here when
        // pro is already known.
        proMenuItem = menu.findItem(R.id.action_pro);
        if (isPro) {
            proMenuItem.setVisible(false);
        }
        // On Nougat and later, the enable secure item appears when the test write fails and su
        // wasn't found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !canWriteSecureSettings() && !rooted) {
            menu.findItem(R.id.action_enable_secure).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class)
                        .putExtra("isSecure", hasSecureSettings)
                        .putExtra("isRooted", rooted));
                break;
            case R.id.action_pro:
                startPurchase();
                break;
            case R.id.action_rearrange:
                showRearrangeDialog();
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            // Like the secure settings prompt, this opens the ADB guide and finishes this
            // activity.
            case R.id.action_enable_secure:
                startActivity(new Intent(this, ADBGuideActivity.class));
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter = new TileAdapter();
            tileRecycler.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is set in initializeScreen after the receiver and observer are registered, so a
        // non-null handler means both need unregistering. Activities that finish before setup skip
        // this.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            unregisterReceiver(tileReceiver);
            getContentResolver().unregisterContentObserver(tileObserver);
        }
    }


    /**
     * Binds tiles to item_tile rows showing the title, icon, action counter and the short and long
     * click texts. A tap edits the tile, and a long press opens the delete menu.
     */
    class TileAdapter
            extends RecyclerView.Adapter {

        public class TileViewHolder extends RecyclerView.ViewHolder {

            View root;
            TextView titleView;
            TextView actionCountView;
            TextView subtitleView;
            TextView subtitle2View;
            ImageView iconView;

            public TileViewHolder(View rootView) {
                super(rootView);
                this.root = rootView;
                this.titleView = (TextView) rootView.findViewById(R.id.title);
                this.subtitleView = (TextView) rootView.findViewById(R.id.subtitle);
                this.subtitle2View = (TextView) rootView.findViewById(R.id.subtitle2);
                this.actionCountView = (TextView) rootView.findViewById(R.id.actionCount);
                this.iconView = (ImageView) rootView.findViewById(R.id.icon);
            }
        }

        @Override
        public int getItemCount() {
            return tiles.size();
        }

        public TileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_tile, parent, false);
            return new TileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindTile(((TileViewHolder) holder), position);
        }
        public void bindTile(TileViewHolder tileHolder, int position) {
            // A position past the end is clamped to the last row, which covers binding after the
            // list shrank: with two tiles, position 3 binds index 1.
            if (position>tiles.size()-1) {
                position = tiles.size()-1;
            }
            final TileData tile = tiles.get(position);
            final int actionCount = tile.actions.length();
            tileHolder.titleView.setText(tile.label);
            tileHolder.iconView.setImageDrawable(tile.icon);

            // With a light preview on Nougat and later, the icon background is tinted white behind
            // the black icon tint from loadIcon.
            if (TileUtils.isAtLeastNougat() && TileUtils.isLightPreview(MainActivity.this))
                tileHolder.iconView.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

            // Evaluated left to right, so actionIndex + 1 is added as numbers before the string
            // join: index 1 of 3 actions shows 2/3.
            tileHolder.actionCountView
                    .setText(getString(R.string.action, tile.actionIndex + 1
                            + "/" + actionCount));
            tileHolder.subtitleView.setText(tile.shortClickText);

            tileHolder.subtitle2View
                    .setText(tile.longClickText);

            // The listeners use the clamped position, the same index this row was bound from.
            final int clickPosition = position;

            tileHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editTile(clickPosition);
                }
            });
            tileHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTileMenu(clickPosition);
                    return true;
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }


}
