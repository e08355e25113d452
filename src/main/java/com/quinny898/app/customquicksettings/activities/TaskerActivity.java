/*
 * Builds a screen where a plugin host sets up an edit to one custom tile: which tile, a new label
 * and a greyed state, returned as the activity result. onCreate clears the two static lists and
 * starts TaskerTileLoader. The loader reads tile JSON files on a background thread, then attaches
 * TaskerFragment, so the fragment sees complete lists. tilePaths and tileLabels run in parallel,
 * with index i naming the same tile. The fragment restores a saved tileId, state and title from
 * the launch intent, lets the user change them through dialogs and a switch, and on Done returns
 * tileId, visible, state and title with a blurb naming the tile.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.xpece.android.support.preference.SwitchPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskerActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Absolute tile file paths. The field is static so the static fragment class reads what the
     * loader filled; index i pairs with tileLabels.
     */
    static List<String> tilePaths = new ArrayList<>();
    /**
     * Tile labels, read from element 0 of each tile's JSON array.
     */
    static List<String> tileLabels = new ArrayList<>();
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        TileUtils.dumpIntentExtras(getIntent(), "CQSTA");
        // Each launch gets fresh lists, so the loader does not append to tiles left over from an
        // earlier run.
        tilePaths = new ArrayList<>();
        tileLabels = new ArrayList<>();
        new TaskerTileLoader().execute();
    }

    public static class TaskerFragment extends PreferenceFragmentCompat {
        /**
         * Path of the tile to edit; on Done, the tileId is parsed back out of its file name.
         */
        String tilePath = null;
        /**
         * New label to apply. While it is null, the label row shows the do-not-change text and
         * null is returned under title.
         */
        String title = null;
        /**
         * Greyed state, either restored from the intent or set by the switch, and returned under
         * the state key.
         */
        boolean greyed = false;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.empty_prefs);
            Intent intent = getActivity()
                    .getIntent();
            // The host hands a saved setting back inside its bundle extra.
            if (intent.hasExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
                intent = new Intent().putExtras(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
            if (intent.hasExtra("tileId")) {
                // Example: tileId 4 gives the files directory path followed by tile_4.json.
                tilePath = TileUtils
                        .getFilesDirPath(getActivity())
                        + "tile_"
                        + intent.getIntExtra("tileId", -1)
                        + ".json";
            }
            // These are the same keys the Done handler writes into its bundle, so a reopened edit
            // shows its saved values.
            if (intent.hasExtra("state")) {
                greyed = intent.getBooleanExtra("state", false);
            }
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            final Preference doneButton = new Preference(getActivity());
            final Preference tilePref = new Preference(getActivity());
            tilePref.setTitle(getString(R.string.tile));
            tilePref.setSummary(getString(R.string.pick_tile_to_interact_with));
            tilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    dialog.items(tileLabels
                            .toArray(new CharSequence[tileLabels.size()]));
                    dialog.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog,
                                      View v,
                                      int which,
                                      CharSequence text) {
                            tilePref.setSummary(tileLabels.get(which));
                            tilePath = tilePaths.get(which);
                            // A tile pick alone enables Done, because label and greyed state
                            // already have usable defaults.
                            doneButton.setEnabled(true);
                        }
                    });
                    dialog.title(TaskerFragment.this.getString(R.string.tile));
                    dialog.show();
                    return false;
                }
            });

            // Linear search for the saved path. If nothing matches, i ends equal to the list size
            // and the summary keeps the pick prompt.
            if (tilePath != null) {
                int i;
                for (i = 0; i < tilePaths.size(); i++) {
                    if (tilePaths.get(i).equals(tilePath)) {
                        break;
                    }
                }
                if (i < tilePaths.size()) {
                    tilePref.setSummary(tileLabels.get(i));
                }
            }
            getPreferenceScreen()
                    .addPreference(tilePref);
            final Preference labelPref = new Preference(getActivity());
            labelPref.setTitle(getString(R.string.label));
            labelPref.setSummary(getString(R.string.do_not_change));
            if (title != null) {
                labelPref.setSummary(title);
            }
            labelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    // The input field is prefilled with the current title.
                    dialog.input(null, title, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // the text is read when the dialog is confirmed
                        }
                    });
                    dialog.title(TaskerFragment.this.getString(R.string.label));
                    dialog.positiveText(TaskerFragment.this.getString(android.R.string.ok));
                    dialog.negativeText(TaskerFragment.this.getString(R.string.cancel));
                    dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // On OK, whatever the field holds, including an empty string, becomes
                            // the new title and the row summary.
                            if (dialog.getInputEditText().getText() != null) {
                                title = dialog.getInputEditText().getText().toString();
                                labelPref.setSummary(title);
                            }
                        }
                    });
                    dialog.show();
                    return false;
                }
            });

            getPreferenceScreen()
                    .addPreference(labelPref);
            final SwitchPreference greyedPref = new SwitchPreference(
                    getActivity());
            greyedPref.setTitle(getString(R.string.tile_greyed));
            greyedPref.setSummary(getString(R.string.tile_greyed_c));
            greyedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Copies the switch value into greyed at once; returning true lets the switch
                    // keep the change.
                    greyed = (boolean) newValue;
                    return true;
                }
            });
            // Applied after the listener is attached so the saved state shows; setChecked does not
            // call the change listener, so greyed is left as restored.
            greyedPref.setChecked(greyed);
            getPreferenceScreen().addPreference(greyedPref);
            doneButton.setTitle(getString(R.string.done));
            // Done starts enabled only when the launch intent carried a saved tileId; otherwise a
            // tile must be picked first.
            if (!intent.hasExtra("tileId")) {
                doneButton.setEnabled(false);
            }
            doneButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent resultIntent = new Intent();

                    Bundle resultBundle = new Bundle();
                    // Parses the id from the path: for tile_7.json the text after tile_ is 7.json,
                    // which becomes 7 once .json is removed.
                    resultBundle
                            .putInt(
                                    "tileId",
                                    Integer.parseInt(tilePath.substring(
                                            tilePath.indexOf("tile_") + 5)
                                            .replace(".json", "")));
                    // visible is always true from this screen, state carries greyed, and title may
                    // be null.
                    resultBundle.putBoolean("visible", true);
                    resultBundle.putBoolean("state", greyed);
                    resultBundle.putString("title", title);
                    // The host stores this bundle and hands it back on edit. The blurb below uses
                    // the tile row's summary, which holds the picked or restored tile's label.
                    resultIntent
                            .putExtra(
                                    "com.twofortyfouram.locale.intent.extra.BUNDLE",
                                    resultBundle);
                    // blurb is displayed in the Tasker UI
                    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                            TaskerFragment.this.getString(R.string.edit_tile_tasker, tilePref.getSummary()));
                    // RESULT_OK with this intent hands the setting to the host, and finish closes
                    // the editor.
                    getActivity().setResult(RESULT_OK, resultIntent);
                    getActivity().finish();
                    return false;
                }
            });
            getPreferenceScreen().addPreference(doneButton);
        }
    }

    class TaskerTileLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Comma-separated list of the tiles in the system quick settings panel, read from
            // secure settings.
            String qsTiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
            int bypass = TileUtils.getTileBypassMode(TaskerActivity.this);
            // With no panel list, tiles load only in bypass mode 2, which scans the files
            // directory for every tile_*.json; otherwise both lists stay empty.
            if (qsTiles == null || qsTiles.isEmpty() || bypass == 2) {
                if (bypass == 2) {
                    File dir = new File(TileUtils.getFilesDirPath(TaskerActivity.this));
                    for (File child : dir.listFiles()) {
                        if (child.getName().startsWith("tile_") && child.getName().endsWith(".json")) {
                            JSONArray requiredData = TileUtils.loadJsonArray(child
                                    .getAbsolutePath(), TaskerActivity.this);
                            if (requiredData != null) {
                                try {
                                    // The label is read before either add, so a file without one
                                    // adds nothing and the two lists stay aligned.
                                    JSONObject mainObject = requiredData.getJSONObject(0);
                                    tileLabels.add(mainObject.getString("label"));
                                    tilePaths.add(child
                                            .getAbsolutePath());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                // Keeps panel order, so the picker lists tiles in the order they appear in the
                // panel.
                List<String> tiles = Arrays.asList(qsTiles.split(","));
                for (String tile : tiles) {
                    DebugLog.log("CQSD", "T " + tile);
                    String path = "";
                    // Example: intent(CUSTOMTILE12) becomes tile_12.json.
                    if (tile.matches("intent\\(CUSTOMTILE([0-9]{0,})\\)")) {
                        path = tile.replace("intent(", "").replace(")", "")
                                .replace("CUSTOMTILE", "tile_") + ".json";
                        DebugLog.log("CQSD", path);
                    } else if (tile.matches("custom\\(com.quinny898.app.customquicksettings/.tileservices.CQSTileService([0-9]{0,})\\)")) {
                        // Example: the CQSTileService3 entry becomes tile_3.json, matching the
                        // file naming of the other form.
                        path = "tile_" + tile.replace("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService", "").replace(")", "") + ".json";
                    }
                    File f = new File(TileUtils.getFilesDirPath(TaskerActivity.this) + path);
                    // Only entries whose tile file exists are read.
                    if (f.exists()) {
                        JSONArray requiredData = TileUtils.loadJsonArray(f
                                .getAbsolutePath(), TaskerActivity.this);
                        if (requiredData != null) {
                            try {
                                JSONObject mainObject = requiredData.getJSONObject(0);
                                tileLabels.add(mainObject.getString("label"));
                                tilePaths.add(f.getAbsolutePath());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            showFragment(v);
        }

        public void showFragment(Void v) {
            // The fragment fills android.R.id.content with no layout. commitAllowingStateLoss
            // avoids the exception commit would throw if loading ends after the activity saved its
            // state.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            new TaskerFragment()).commitAllowingStateLoss();
        }

    }
}
