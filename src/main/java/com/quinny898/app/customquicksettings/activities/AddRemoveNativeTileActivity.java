/*
 * Walks the user through adding, editing or removing one of twenty numbered quick settings tiles,
 * each backed by its own tile service component. onCreate picks the mode from the "edit" and
 * "delete" extras. Add mode enables the component and shows drag instructions. Delete mode either
 * disables the component at once or shows removal steps. Edit mode expands the status bar panel
 * and restarts the tile's service with a "check" extra. A ContentObserver on the secure
 * "sysui_qs_tiles" setting calls checkTileSetting whenever the system tile list changes, and three
 * broadcast receivers, live between onResume and onPause, close the screen when a broadcast for
 * the same tile arrives.
 */
package com.quinny898.app.customquicksettings.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.TileConfigActivity;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AddRemoveNativeTileActivity extends android.support.v7.app.AppCompatActivity {
        /**
         * Tile index from the "tile" extra as text, "0" when the extra is absent; it is appended
         * to service class names when building tile specs.
         */
        private String tileId;
        /**
         * Created and registered in onCreate. It can be unregistered twice, once in
         * checkTileSetting and again in onDestroy, so both calls swallow any exception.
         */
        private ContentObserver tilesObserver;
        /**
         * Each receiver compares the incoming action against one of these three strings.
         */
        private static String tileUpdateAction = "com.quinny898.app.customquicksettings.intent.TILE_UPDATE";
        private static String tileCheckedAction = "com.quinny898.app.customquicksettings.intent.TILE_CHECKED";
        private static String tileDeletedAction = "com.quinny898.app.customquicksettings.intent.TILE_DELETED";

        /**
         * Overwritten in onCreate from the "dontDeleteTiles" preference, which defaults to false.
         * When it is true, components are never disabled here, and delete mode shows manual
         * removal steps instead.
         */
        private boolean dontDelete = true;
        /**
         * Created lazily on the first onResume and reused on later resumes.
         */
        private TileUpdateReceiver updateReceiver;
        private TileCheckReceiver checkReceiver;
        private TileDeleteReceiver deleteReceiver;

        // Reacts to changes of the system's quick settings tile list
        private void checkTileSetting() {
                // Reads the system's current tile spec list. When it is null, neither branch below
                // does anything.
                String tileString = Settings.Secure.getString(this.getContentResolver(),
                        "sysui_qs_tiles");
                DebugLog.log("CQSD", tileString);
                // Edit mode ignores list changes; it closes only through the check broadcast.
                if (!this.getIntent().getBooleanExtra("edit", false)) {
                        if (this.getIntent().getBooleanExtra("delete", false)) {
                                // Delete mode finishes once the setting no longer holds this
                                // tile's custom(package/.class) spec.
                                if (tileString != null && !tileString.contains("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService" + this.tileId + ")")) {
                                        this.finish(false);
                                }
                        }
                        else {
                                // Add mode completes once the list holds this tile's spec. For
                                // tileId "1" the text searched ends in "CQSTileService1)", so the
                                // closing parenthesis keeps a spec for CQSTileService12 from
                                // matching. It then opens TileConfigActivity for "tile_1.json" and
                                // passes isPro and isRooted through.
                                if (tileString != null && tileString.contains("custom(com.quinny898.app.customquicksettings/.tileservices" +
                                        ".CQSTileService" + this.tileId + ")")) {
                                        this.startActivity(new Intent(this, TileConfigActivity.class).putExtra("fileName", "tile_"
                                                + this.tileId + ".json").putExtra("isPro", this.getIntent().getBooleanExtra("isPro", false))
                                                .putExtra("isRooted", this.getIntent().getBooleanExtra("isRooted", false)));
                                        // The observer is removed before finishing so that later
                                        // list changes cannot start the config screen again.
                                        if (this.tilesObserver != null) {
                                                try {
                                                        this.getContentResolver().unregisterContentObserver(this.tilesObserver);
                                                } catch (Exception ignored) {

                                                }
                                        }
                                        // Passing true keeps the tile's component enabled.
                                        this.finish(true);
                                }
                        }
                }
        }

        /**
         * Shows a progress dialog the user cannot cancel, expands the notification panel, and
         * after one second collapses the system dialogs and dismisses the progress dialog.
         */
        private void showWaitAndExpandPanel() {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(this.getString(R.string.please_wait));
                builder.progress(true, 0);
                builder.cancelable(false);

                final MaterialDialog dialog = builder.show();

                // The hidden StatusBarManager instance; it serves as the target of the reflected
                // call below.
                Object statusBarService = this.getSystemService("statusbar");

                // StatusBarManager is hidden API, so the panel is expanded via reflection
                try {
                        Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

                        final Method expand = statusBarManager.getMethod("expandNotificationsPanel");

                        // A reflection failure is only printed, so the dialog and the timer still
                        // run.
                        expand.invoke(statusBarService);
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        e.printStackTrace();
                }

                // Equal total and interval make onFinish fire after about 1000 ms; onTick does
                // nothing.
                new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the panel that was
                                // expanded above.
                                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                AddRemoveNativeTileActivity.this.sendBroadcast(closeDialogs);

                                try {
                                        // dismiss can throw IllegalArgumentException when the
                                        // dialog's window is already detached, for example if the
                                        // activity closed within that second.
                                        dialog.dismiss();
                                } catch (IllegalArgumentException ignored) {

                                }
                        }
                }.start();
        }

        /**
         * Takes a View so it can serve as a click handler. Leaving this way does not keep the
         * tile, so the component may be disabled.
         */
        public void cancel(View view) {
                this.finish(false);
        }


        /**
         * With keepTile false and deletion allowed, the tile's service component is disabled before
         * closing. DONT_KILL_APP keeps this process running. The "tile" index must lie in 0..19 to
         * fit tileServices.
         */
        public void finish(boolean keepTile) {
                Class<?> tile;

                if (!keepTile) {
                        if (!this.dontDelete) {
                                // The "tile" extra, defaulting to 0, picks the service class from
                                // tileServices.
                                tile = this.tileServices[this.getIntent().getIntExtra("tile", 0)];
                                this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, tile), PackageManager
                                        .COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                }
                // The activity closes whatever keepTile is.
                this.finish();
        }

        @Override
        public void onBackPressed() {
                // Back is treated like cancel, so the tile is not kept.
                this.finish(false);

        }

        /**
         * Index i holds CQSTileService i, for i from 0 to 19. The array stays null before Android
         * N.
         */
        private Class[] tileServices;

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Filled only on API 24 or later, where TileService exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.tileServices = new Class[]{
                                CQSTileService0.class, CQSTileService1.class, CQSTileService2.class, CQSTileService3.class,
                                CQSTileService4.class, CQSTileService5.class, CQSTileService6.class, CQSTileService7.class, CQSTileService8.class,
                                CQSTileService9.class, CQSTileService10.class, CQSTileService11.class, CQSTileService12.class,
                                CQSTileService13.class, CQSTileService14.class, CQSTileService15.class, CQSTileService16.class,
                                CQSTileService17.class, CQSTileService18.class, CQSTileService19.class,
                        };
                }
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The file named package name + "_preferences" is the one the default shared
                // preferences use.
                this.dontDelete = this.getSharedPreferences(this.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE).getBoolean("dontDeleteTiles", false);
                this.tileId = String.valueOf(this.getIntent().getIntExtra("tile", 0));
                // The Handler is built on the main thread, so onChange runs there and may touch
                // the UI and finish the activity.
                this.tilesObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                                super.onChange(selfChange);
                                DebugLog.log("CQSD", "TILE CHANGE");
                                AddRemoveNativeTileActivity.this.checkTileSetting();
                        }
                };
                // notifyForDescendants is false, so only this exact setting URI triggers the
                // observer.
                this.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("sysui_qs_tiles"), false,
                        this.tilesObserver);
                if (this.getIntent().getBooleanExtra("edit", false)) {
                        this.getSupportActionBar().setTitle(R.string.edit_tile);
                        this.setContentView(R.layout.activity_setup_n_e);

                        // The panel is expanded first. requestListeningState is then sent to the
                        // component named by the package name + ".tileservices.CQSTileService" +
                        // index, for example CQSTileService5 for tile 5.
                        this.showWaitAndExpandPanel();
                        TileService.requestListeningState(this, new ComponentName(this.getPackageName(), this.getPackageName() + ".tileservices.CQSTileService" + String.valueOf(this.getIntent().getIntExtra("tile", 0))));
                        Class<?> tile;
                        try {
                                DebugLog.log("CQS", "Starting check service");
                                tile = Class.forName(this.getPackageName() + ".tileservices.CQSTileService" + String.valueOf(this.getIntent().getIntExtra("tile", 0)));
                                // Stopping first forces a fresh start, so the service sees the
                                // "check" extra. The screen then waits for the TILE_CHECKED
                                // broadcast that TileCheckReceiver handles.
                                this.stopService(new Intent(this, tile));
                                this.startService(new Intent(this, tile).putExtra("check", true));
                        } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                        }
                        DebugLog.log("CQS", "TileNeeded: Tile " + this.getIntent().getIntExtra("tile", 0));
                } else if (this.getIntent().getBooleanExtra("delete", false)) {
                        // With deletion allowed, delete mode needs no UI: it disables the
                        // component and closes with the plain finish.
                        if (!this.dontDelete) {
                                Class<?> tile;
                                tile = this.tileServices[this.getIntent().getIntExtra("tile", 0)];
                                DebugLog.log("CQSD", "Tile name " + tile.getName());
                                this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, tile), PackageManager
                                        .COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                this.finish();
                        } else {
                                this.getSupportActionBar().setTitle(R.string.delete_tile_t);
                                this.setContentView(R.layout.activity_setup_n_d);
                                TextView textView = (TextView) this.findViewById(R.id.stepper0_title);
                                // Step titles are formatted with the tile number taken from the
                                // extra.
                                textView.setText(this.getString(R.string.delete_tile_n, this.getIntent().getIntExtra("tile", 0)));
                                TextView dragTile = (TextView) this.findViewById(R.id.stepper4_title);
                                dragTile.setText(this.getString(R.string.drag_tile_d, this.getIntent().getIntExtra("tile", 0)));
                                ImageView gifView = (ImageView) this.findViewById(R.id.stepper4_image);
                                // Ion loads the animated asset into the ImageView.
                                Ion.with(this).load("file:///android_asset/delete_tile_n.gif").intoImageView(gifView);
                        }
                } else {
                        Class<?> tile;
                        try {
                                // Add mode enables the tile's component first. Below Android N
                                // tileServices is null, the NullPointerException is swallowed, and
                                // the instructions still show.
                                tile = this.tileServices[this.getIntent().getIntExtra("tile", 0)];
                                this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, tile), PackageManager
                                        .COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } catch (NullPointerException ignored) {

                        }
                        this.getSupportActionBar().setTitle(R.string.add_tile_t);
                        this.setContentView(R.layout.activity_setup_n);
                        TextView textView = (TextView) this.findViewById(R.id.stepper0_title);
                        textView.setText(this.getString(R.string.add_tile_n, this.getIntent().getIntExtra("tile", 0)));
                        TextView dragTile = (TextView) this.findViewById(R.id.stepper4_title);
                        dragTile.setText(this.getString(R.string.drag_tile, this.getIntent().getIntExtra("tile", 0)));
                        ImageView gifView = (ImageView) this.findViewById(R.id.stepper4_image);
                        Ion.with(this).load("file:///android_asset/add_tile_n.gif").intoImageView(gifView);
                }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // The up arrow behaves like back. The method returns false in every case.
                if (item.getItemId() == android.R.id.home) {
                        this.onBackPressed();
                        return false;
                }
                return false;
        }

        @Override
        protected void onDestroy() {
                // The observer registered in onCreate stops with the screen, whichever way it
                // closes.
                if (this.tilesObserver != null) {
                        try {
                                // Any unregister failure is ignored, for example when
                                // checkTileSetting already removed the observer.
                                this.getContentResolver().unregisterContentObserver(this.tilesObserver);
                        } catch (Exception ignored) {

                        }
                }
                super.onDestroy();
        }

        @Override
        public void onPause() {
                super.onPause();
                // Receivers are unregistered while paused, so broadcasts act only while the screen
                // is in the foreground. The same instances are registered again in onResume.
                if(this.updateReceiver != null) {
                        this.unregisterReceiver(this.updateReceiver);
                }
                if(this.checkReceiver != null) {
                        this.unregisterReceiver(this.checkReceiver);
                }
                if(this.deleteReceiver != null) {
                        this.unregisterReceiver(this.deleteReceiver);
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                if (this.updateReceiver == null) {
                        this.updateReceiver = new TileUpdateReceiver();
                }
                // Each resume registers with a new filter; onPause balances every registration.
                IntentFilter updateFilter = new IntentFilter(tileUpdateAction);
                this.registerReceiver(this.updateReceiver, updateFilter);
                if (this.checkReceiver == null) {
                        this.checkReceiver = new TileCheckReceiver();
                }
                IntentFilter checkFilter = new IntentFilter(tileCheckedAction);
                this.registerReceiver(this.checkReceiver, checkFilter);
                if (this.deleteReceiver == null) {
                        this.deleteReceiver = new TileDeleteReceiver();
                }
                IntentFilter deleteFilter = new IntentFilter(tileDeletedAction);
                this.registerReceiver(this.deleteReceiver, deleteFilter);
        }

        private class TileUpdateReceiver extends BroadcastReceiver {

                @Override
                public void onReceive(Context context, Intent intent) {
                        // Update broadcasts matter only in add and edit modes; delete mode ignores
                        // them.
                        if (intent.getAction().equals(tileUpdateAction)) {
                                if (!AddRemoveNativeTileActivity.this.getIntent().getBooleanExtra("delete", false)) {
                                        DebugLog.log("CQS", "TileUpdate: Tile " + intent.getIntExtra("tile", 0));
                                        // This screen's tile defaults to 99 and the broadcast's
                                        // tile defaults to 0, so a missing extra on either side
                                        // never matches. For example, a screen for tile 4 reacts
                                        // only to a broadcast carrying tile 4.
                                        if (AddRemoveNativeTileActivity.this.getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile",
                                                0)) {
                                                // The caller gets back the intent that started
                                                // this screen.
                                                AddRemoveNativeTileActivity.this.setResult(RESULT_OK, AddRemoveNativeTileActivity.this.getIntent());
                                                // Closes through finish(false), the same path as
                                                // cancel.
                                                AddRemoveNativeTileActivity.this.finish(false);
                                        }
                                }
                        }
                }
        }

        private class TileCheckReceiver extends BroadcastReceiver {

                @Override
                public void onReceive(Context context, Intent intent) {
                        // Check broadcasts come after the edit mode service restart; like updates,
                        // they are ignored in delete mode.
                        if (intent.getAction().equals(tileCheckedAction)) {
                                if (!AddRemoveNativeTileActivity.this.getIntent().getBooleanExtra("delete", false)) {
                                        DebugLog.log("CQS", "TileCheck: Tile " + intent.getIntExtra("tile", 0));
                                        // Uses the same matching rule as updates: 99 against 0
                                        // when extras are missing, so only an exact tile number
                                        // closes the screen.
                                        if (AddRemoveNativeTileActivity.this.getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile",
                                                0)) {
                                                // The starting intent goes back as the result, so
                                                // the caller can see which tile finished.
                                                AddRemoveNativeTileActivity.this.setResult(RESULT_OK, AddRemoveNativeTileActivity.this.getIntent());
                                                AddRemoveNativeTileActivity.this.finish(false);
                                        }
                                }
                        }
                }
        }

        private class TileDeleteReceiver extends BroadcastReceiver {

                @Override
                public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(tileDeletedAction)) {
                                // Delete broadcasts act only when this screen was opened in delete
                                // mode.
                                if (AddRemoveNativeTileActivity.this.getIntent().getBooleanExtra("delete", false)) {
                                        DebugLog.log("CQS", "TileDelete: Tile " + intent.getIntExtra("tile", 0));
                                        // Matches by tile number in the same way as the other two
                                        // receivers.
                                        if (AddRemoveNativeTileActivity.this.getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile",
                                                0)) {
                                                AddRemoveNativeTileActivity.this.setResult(RESULT_OK, AddRemoveNativeTileActivity.this.getIntent());
                                                AddRemoveNativeTileActivity.this.finish(false);
                                        }
                                }
                        }
                }
        }
}
