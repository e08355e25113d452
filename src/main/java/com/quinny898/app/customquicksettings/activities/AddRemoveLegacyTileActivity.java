/*
 * Guides adding a tile through the System UI Tuner. It copies a tag built from the "id" intent
 * extra to the clipboard, opens the tuner, and observes the secure setting "sysui_qs_tiles". Each
 * change triggers a check for the matching tile entry. When the entry is found, it opens
 * TileConfigActivity for that tile's JSON file and closes; otherwise it shows a dialog about the
 * tile name. The observer is registered in onCreate and unregistered on success, when the tuner
 * can't be opened, and in onDestroy.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.TileConfigActivity;

public class AddRemoveLegacyTileActivity extends AppCompatActivity {
    boolean copyRequested = false;
    private ContentObserver settingsObserver;

    /**
     * For id 3 this looks for "intent(CUSTOMTILE3)" in the setting and, if found, opens config for
     * "tile_3.json"; a missing id is treated as 0.
     */
    private void verifyTileAdded() {
        String tiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
        if (tiles == null || !tiles.contains("intent(CUSTOMTILE" + getIntent().getIntExtra("id", 0) + ")")) {
            // If this screen's window cannot host a dialog when the setting changes, show throws
            // BadTokenException and the message is skipped.
            try {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(getString(R.string.wrong_tile_name));
                builder.content(getString(R.string.wrong_tile_name_c));
                builder.positiveText(getString(android.R.string.ok));
                builder.show();
            } catch (android.view.WindowManager.BadTokenException ignored) {
            }
        } else {
            // The isRooted and isPro flags are passed through, defaulting to false.
            // REORDER_TO_FRONT brings an existing config screen forward instead of stacking a new
            // one.
            startActivity(new Intent(this, TileConfigActivity.class)
                    .putExtra("isRooted", getIntent().getBooleanExtra("isRooted", false))
                    .putExtra("isPro", getIntent().getBooleanExtra("isPro", false))
                    .putExtra("fileName", "tile_" + getIntent().getIntExtra("id", 0) + ".json")
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // Unregistering before finish stops later edits to the setting from running this check
            // again. Errors are ignored because onDestroy unregisters again.
            if (settingsObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(settingsObserver);
                } catch (Exception ignored) {

                }
            }

            finish();
        }
    }

    public void copyTagAndOpenTuner() {
        copyRequested = true;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text, for example "CUSTOMTILE3", is what verifyTileAdded then looks for
        // inside "intent(...)".
        ClipData clip = ClipData.newPlainText("tile", "CUSTOMTILE" + String.valueOf(getIntent().getIntExtra("id", 0)));
        clipboard.setPrimaryClip(clip);
        Intent i = new Intent();
        // With NO_HISTORY the tuner is not kept in the back stack once left, so going back returns
        // here.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The tuner is addressed by an explicit component; if the device lacks it, startActivity
        // throws, and the catch shows the incompatibility message and closes.
        i.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.tuner.TunerActivity"));
        try {
            startActivity(i);
        } catch (Exception e) {
            Snackbar.make(findViewById(R.id.buttonStart), getString(R.string.error_incompatible), Snackbar.LENGTH_LONG).show();
            if (settingsObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(settingsObserver);
                } catch (Exception ignored) {

                }
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions_stepper);

        Button start = (Button) findViewById(R.id.buttonStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyTagAndOpenTuner();
            }
        });

        // The Handler is created on the main thread, so onChange runs there and verifyTileAdded
        // can show dialogs and start activities.
        settingsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                DebugLog.log("CQSD", "TILE CHANGE");
                verifyTileAdded();
            }
        };
        // notifyForDescendants is false, so only changes to this exact setting URI trigger the
        // observer.
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("sysui_qs_tiles"), false, settingsObserver);

        TextView stepTitle = (TextView) findViewById(R.id.stepper4_title);
        stepTitle.setText(getString(R.string.enter_name));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_tile_t));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns false even after handling the home button.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Leaving before the tile is added must not leave the observer acting for this screen.
        if (settingsObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception ignored) {

            }
        }
        super.onDestroy();
    }
}
