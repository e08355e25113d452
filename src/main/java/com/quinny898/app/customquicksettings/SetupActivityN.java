/*
 * Guides the user through adding, editing or deleting the numbered Android N tile given by the
 * tile extra, with the layout chosen from the edit and delete extras. In edit mode it briefly
 * opens the notification shade, asks the system to bind that tile's service, and restarts the
 * service with a check extra. While resumed, three inner receivers listen for the tile broadcasts;
 * when one reports the tile number this screen was opened for, the activity sets RESULT_OK and
 * finishes. Receivers are registered in onResume and unregistered in onPause, so broadcasts sent
 * while paused are not seen.
 */
package com.quinny898.app.customquicksettings;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.service.quicksettings.TileService;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SetupActivityN extends AppCompatActivity{
    /**
     * Created lazily in the first onResume and reused afterwards, so each stays non-null once set,
     * which the onPause checks rely on.
     */
    private TileUpdateReceiver tileUpdateReceiver;
    private TileCheckReceiver tileCheckReceiver;
    private TileDeleteReceiver tileDeleteReceiver;

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Edit wins if both edit and delete are true, and with neither the add flow is shown. The
        // tile extra defaults to 0 when absent.
        if (getIntent().getBooleanExtra("edit", false)) {
            getSupportActionBar().setTitle(R.string.edit_tile);
            setContentView(R.layout.activity_setup_n_e);
            showAndHideStatus();
            // The service name is built by appending the tile number, so tile 3 gives the package
            // name plus .tileservices.CQSTileService3. requestListeningState asks the system to
            // let that tile start listening so it can refresh.
            TileService.requestListeningState(this, new ComponentName(this.getPackageName(), this.getPackageName() + ".tileservices.CQSTileService" + String.valueOf(getIntent().getIntExtra("tile", 0))));
            try {
                Log.d("CQS", "Starting check service");
                // If no class with that suffixed name exists, only a stack trace is printed and no
                // check starts, so the screen waits for some other matching broadcast.
                Class<?> tileService = Class.forName(this.getPackageName() + ".tileservices.CQSTileService" + String.valueOf(getIntent().getIntExtra("tile", 0)));
                stopService(new Intent(SetupActivityN.this, tileService));
                // Stopping first means the start creates the service anew before it handles the
                // intent carrying check=true.
                startService(new Intent(SetupActivityN.this, tileService).putExtra("check", true));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("CQS", "TileNeeded: Tile "+getIntent().getIntExtra("tile", 0));
        }  else if (getIntent().getBooleanExtra("delete", false)) {
            getSupportActionBar().setTitle(R.string.delete_tile_t);
            setContentView(R.layout.activity_setup_n_d);
            TextView mainTitle = (TextView) findViewById(R.id.stepper0_title);
            // The tile number fills the string's placeholder, so tile 2 yields the text for tile
            // 2; the step-4 caption below works the same way.
            mainTitle.setText(getString(R.string.delete_tile_n,getIntent().getIntExtra("tile", 0)));
            TextView step4 = (TextView) findViewById(R.id.stepper4_title);
            step4.setText(getString(R.string.drag_tile_d,getIntent().getIntExtra("tile", 0)));
            ImageView gif = (ImageView) findViewById(R.id.stepper4_image);
            // Ion loads the GIF from the app's assets into the step-4 image.
            Ion.with(this) .load("file:///android_asset/delete_tile_n.gif") .intoImageView(gif);
        } else {
            getSupportActionBar().setTitle(R.string.add_tile_t);
            setContentView(R.layout.activity_setup_n);
            TextView mainTitle = (TextView) findViewById(R.id.stepper0_title);
            mainTitle.setText(getString(R.string.add_tile_n,getIntent().getIntExtra("tile", 0)));
            TextView step4 = (TextView) findViewById(R.id.stepper4_title);
            step4.setText(getString(R.string.drag_tile,getIntent().getIntExtra("tile", 0)));
            ImageView gif = (ImageView) findViewById(R.id.stepper4_image);
            Ion.with(this) .load("file:///android_asset/add_tile_n.gif") .intoImageView(gif);
        }
    }

    /**
     * Shows a spinner that cannot be cancelled and opens the shade, then after about one second
     * broadcasts a close of system dialogs and drops the spinner. A reflection failure only prints
     * a trace, and the timer still runs.
     */
    private void showAndHideStatus() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(R.string.please_wait));
        builder.progress(true, 0);
        builder.cancelable(false);
        final MaterialDialog dialog = builder.show();
        // Obtained as a plain Object because its type is only reached through reflection below.
        Object statusBarService = getSystemService("statusbar");
        Class<?> statusbarManager;
        try {
            // Expand the notification shade via the hidden StatusBarManager API
            statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expandPanel = statusbarManager.getMethod("expandNotificationsPanel");
            expandPanel.invoke(statusBarService);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // A 1000 ms countdown with a 1000 ms interval serves as a one-shot delay, and onTick does
        // no work.
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the shade that was expanded above.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(it);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The dialog's window may already be gone; ignore
                }
            }
        }.start();
    }

    /**
     * Its public signature taking a View fits a layout onClick handler; it finishes without
     * setting a result.
     */
    public void cancel(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and returning false leaves the event unconsumed even
        // after handling it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(tileUpdateReceiver == null)
            tileUpdateReceiver = new TileUpdateReceiver();
        // The top-level class is named fully because the inner TileUpdateReceiver of the same name
        // shadows it here.
        IntentFilter updateFilter = new IntentFilter(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_UPDATE);
        registerReceiver(tileUpdateReceiver, updateFilter);
        if(tileCheckReceiver == null)
            tileCheckReceiver = new TileCheckReceiver();
        IntentFilter checkFilter = new IntentFilter(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_CHECKED);
        registerReceiver(tileCheckReceiver, checkFilter);
        if(tileDeleteReceiver == null)
            tileDeleteReceiver = new TileDeleteReceiver();
        IntentFilter deleteFilter = new IntentFilter(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_DELETE);
        registerReceiver(tileDeleteReceiver, deleteFilter);
    }
    @Override
    public void onPause(){
        // Mirrors the three registrations in onResume; since those always set the fields, each
        // receiver is registered whenever this runs.
        super.onPause();
        if (tileUpdateReceiver != null) {
            unregisterReceiver(tileUpdateReceiver);
        }
        if(tileCheckReceiver != null) {
            unregisterReceiver(tileCheckReceiver);
        }
        if(tileDeleteReceiver != null)
            unregisterReceiver(tileDeleteReceiver);
    }
    /**
     * Acts only in delete mode. Activity tile 4 and broadcast tile 4 finish with RESULT_OK, and
     * the differing defaults 99 and 0 keep a missing extra on both sides from matching.
     */
    private class TileDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_DELETE)){
                    if(getIntent().getBooleanExtra("delete", false)) {
                        Log.d("CQS", "TileDelete: Tile " + intent.getIntExtra("tile", 0));
                        if (getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile", 0)) {
                            SetupActivityN.this.setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
        }
    }
    /**
     * Finishes on a matching TileChecked broadcast in add or edit mode, never in delete, using the
     * same tile comparison as the delete receiver.
     */
    private class TileCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_CHECKED)){
                    if(!getIntent().getBooleanExtra("delete", false)) {
                    Log.d("CQS", "TileCheck: Tile " + intent.getIntExtra("tile", 0));
                    if (getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile", 0)) {
                        SetupActivityN.this.setResult(RESULT_OK);
                        finish();
                    }}
                }
        }
    }
    /**
     * Works like the check receiver but for TileUpdated, so either broadcast can end an add or
     * edit flow.
     */
    private class TileUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(com.quinny898.app.customquicksettings.TileUpdateReceiver.TILE_UPDATE)){
                    if(!getIntent().getBooleanExtra("delete", false)) {
                    Log.d("CQS", "TileUpdate: Tile " + intent.getIntExtra("tile", 0));
                    if (getIntent().getIntExtra("tile", 99) == intent.getIntExtra("tile", 0)) {
                        SetupActivityN.this.setResult(RESULT_OK);
                        finish();
                    }}
                }
        }
    }
}
