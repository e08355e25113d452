/*
 * Builds a screen where a plugin host sets up an action that switches one custom tile to a chosen
 * action number, and returns that choice as the activity result. onCreate clears the three static
 * lists and starts TaskerActionTileLoader. The loader fills the lists from tile JSON files on a
 * background thread, and only then, in onPostExecute, attaches TaskerActionFragment, so the
 * fragment always reads fully loaded lists. The lists run in parallel: index i of tilePaths,
 * tileLabels and actionCounts describes the same tile. The fragment restores a saved tile and
 * action from the launch intent, lets the user pick both through dialogs, and on Done returns
 * tileId and action with a display blurb.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskerActionActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Absolute paths of the loaded tile files. The field is static so the fragment, a static
     * nested class, can read what the loader wrote; index i lines up with tileLabels and
     * actionCounts.
     */
    static List<String> tilePaths = new ArrayList<>();
    /**
     * Actions per listed tile, taken as the length of the tile's JSON array, so a file holding 3
     * entries offers three action rows.
     */
    static List<Integer> actionCounts = new ArrayList<>();
    /**
     * Display label of each listed tile, read from element 0 of its JSON array.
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
        // Each launch gets fresh lists; otherwise the static lists would still hold the previous
        // run's tiles, and the loader would append duplicates after them.
        tilePaths = new ArrayList<>();
        actionCounts = new ArrayList<>();
        tileLabels = new ArrayList<>();
        // Loading runs off the main thread, and the fragment is attached only when it completes.
        new TaskerActionTileLoader().execute();
    }

    public static class TaskerActionFragment extends PreferenceFragmentCompat {
        /**
         * Path of the chosen tile file, built from the saved tileId or taken from tilePaths on a
         * pick. The tileId returned on Done is parsed back out of this text.
         */
        String tilePath = null;
        /**
         * Index into the shared lists, or -1 while no listed tile is chosen.
         */
        int selectedTile = -1;
        /**
         * Zero-based action index, shown to the user formatted as index plus one.
         */
        int selectedAction = -1;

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
                // Example: tileId 4 gives the files directory path followed by tile_4.json, which
                // the lookup below compares against tilePaths.
                tilePath = TileUtils.getFilesDirPath(getActivity()) + "tile_" + intent.getIntExtra("tileId", -1) + ".json";
            }
            if (intent.hasExtra("action")) {
                selectedAction = intent.getIntExtra("action", -1);
            }
            final Preference doneButton = new Preference(getActivity());
            final Preference tilePref = new Preference(getActivity());
            tilePref.setTitle(getString(R.string.tile));
            tilePref.setSummary(getString(R.string.pick_tile_to_interact_with));
            tilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    // Rows are the labels in list order, so the picked position also indexes
                    // tilePaths.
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
                            selectedTile = which;
                            // Done needs both picks, so it enables here only if an action was
                            // already chosen.
                            if (selectedAction != -1) {
                                doneButton.setEnabled(true);
                            }
                        }
                    });
                    dialog.title(TaskerActionFragment.this.getString(R.string.tile));
                    dialog.show();
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            // Resolves a saved tile to its list index. If that file is no longer listed,
            // selectedTile stays -1 and the summary keeps the pick prompt.
            if (tilePath != null) {
                for (int i = 0; i < tilePaths.size(); i++) {
                    if (tilePaths.get(i).equals(tilePath)) {
                        selectedTile = i;
                        break;
                    }
                }
                if (selectedTile != -1) {
                    tilePref.setSummary(tileLabels.get(selectedTile));
                }
            }
            getPreferenceScreen()
                    .addPreference(tilePref);
            final Preference actionPref = new Preference(getActivity());
            actionPref.setTitle(getString(R.string.switch_to_action));
            if (selectedTile != -1) {
                // Example: a saved action 2 is shown with action_x formatted with 3.
                actionPref.setSummary(getString(R.string.action_x, selectedAction + 1));
            }
            actionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Actions are counted per tile, so there is nothing to offer until a listed
                    // tile is chosen.
                    if (selectedTile == -1) return false;
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
                    dialog.title(TaskerActionFragment.this.getString(R.string.switch_to_action));
                    List<String> choices = new ArrayList<>();
                    // Builds one row per action of the chosen tile; a count of 3 gives rows
                    // formatted with 1, 2 and 3, and the picked row position becomes
                    // selectedAction.
                    for (int i = 0; i < actionCounts.get(selectedTile); i++) {
                        choices.add(TaskerActionFragment.this.getString(R.string.action_x, i + 1));
                    }
                    dialog.items(choices.toArray(new String[choices.size()]));
                    dialog.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View v, int which, CharSequence t) {
                            // Mirrors the tile dialog: Done enables once both a tile path and an
                            // action are set.
                            if (tilePath != null) {
                                doneButton.setEnabled(true);
                            }
                            actionPref.setSummary(TaskerActionFragment.this.getString(R.string.action_x, which + 1));
                            selectedAction = which;
                        }
                    });
                    dialog.show();
                    return false;
                }
            });

            getPreferenceScreen()
                    .addPreference(actionPref);
            doneButton.setTitle(getString(R.string.done));

            // Opened fresh, with a tile that is no longer listed, or with a tile but no action,
            // Done starts disabled until both picks are made.
            if (selectedTile == -1) {
                doneButton.setEnabled(false);
            } else if (!intent.hasExtra("action")) {
                doneButton.setEnabled(false);
            }
            doneButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent resultIntent = new Intent();
                    Bundle resultBundle = new Bundle();
                    // Recovers the id from the path text: for tile_7.json the part after tile_ is
                    // 7.json, which becomes 7 once .json is removed.
                    resultBundle
                            .putInt(
                                    "tileId",
                                    Integer.parseInt(tilePath.substring(
                                            tilePath.indexOf("tile_") + 5)
                                            .replace(".json", "")));
                    resultBundle.putInt("action", selectedAction);
                    // The host stores this bundle and passes it back when the setting is edited,
                    // so its keys must match the ones read at the top of onCreatePreferences.
                    resultIntent
                            .putExtra(
                                    "com.twofortyfouram.locale.intent.extra.BUNDLE",
                                    resultBundle);
                    // blurb is displayed in the Tasker UI
                    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                            TaskerActionFragment.this.getString(R.string.edit_tile_tasker, tileLabels.get(selectedTile)));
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

    class TaskerActionTileLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Comma-separated list of the tiles in the system quick settings panel, read from
            // secure settings.
            String qsTiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
            int bypass = TileUtils.getTileBypassMode(TaskerActionActivity.this);
            // With no panel list, tiles load only in bypass mode 2, and otherwise the lists stay
            // empty. Mode 2 scans the files directory for every tile_*.json instead of following
            // the panel.
            if (qsTiles == null || qsTiles.isEmpty() || bypass == 2) {
                if (bypass == 2) {
                    File dir = new File(TileUtils.getFilesDirPath(TaskerActionActivity.this));
                    for (File child : dir.listFiles()) {
                        if (child.getName().startsWith("tile_") && child.getName().endsWith(".json")) {

                            JSONArray requiredData = TileUtils.loadJsonArray(child
                                    .getAbsolutePath(), TaskerActionActivity.this);
                            if (requiredData != null) {
                                try {
                                    // Element 0 carries the label, and the array length is the
                                    // action count. All three adds come after getString returns,
                                    // so a file without a label adds nothing and the lists stay
                                    // aligned.
                                    JSONObject mainObject = requiredData.getJSONObject(0);
                                    tileLabels.add(mainObject.getString("label"));
                                    tilePaths.add(child.getAbsolutePath());
                                    actionCounts.add(requiredData.length());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                // Keeps panel order, so the picker lists tiles as they appear in the panel.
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
                        // Example: the CQSTileService3 entry becomes tile_3.json, so both tile
                        // forms map to the same file naming.
                        path = "tile_" + tile.replace("custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService", "").replace(")", "") + ".json";
                    }
                    File f = new File(TileUtils.getFilesDirPath(TaskerActionActivity.this) + path);
                    // Only entries whose file exists are read, so tiles whose files were removed
                    // drop out of the list.
                    if (f.exists()) {
                        JSONArray requiredData = TileUtils.loadJsonArray(f
                                .getAbsolutePath(), TaskerActionActivity.this);
                        if (requiredData != null) {
                            try {
                                JSONObject mainObject = requiredData.getJSONObject(0);
                                tileLabels.add(mainObject.getString("label"));
                                tilePaths.add(f.getAbsolutePath());
                                actionCounts.add(requiredData.length());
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
            // Replacing android.R.id.content makes the fragment fill the activity without a
            // layout. commitAllowingStateLoss avoids the exception commit would throw if loading
            // ends after the activity saved its state.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            new TaskerActionFragment()).commitAllowingStateLoss();
        }

    }
}
