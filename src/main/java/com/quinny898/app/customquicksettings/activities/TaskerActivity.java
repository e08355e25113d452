package com.quinny898.app.customquicksettings.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.n;
import android.view.View;

import com.afollestad.materialdialogs.f;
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

/**
 * Lets the user pick a saved tile and set its label and greyed state, then hands these back as a
 * plugin result bundle. tilePaths and tileLabels run in parallel: index i in each one is the same
 * tile.
 */
public class TaskerActivity extends android.support.v7.app.c_2 {
    static List<String> tilePaths = new ArrayList<>();
    static List<String> tileLabels = new ArrayList<>();
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        TileUtils.dumpIntentExtras(getIntent(), "CQSTA");
        // Fresh lists on each creation keep tiles from an earlier launch from being listed twice.
        // The loader fills them before the fragment is added.
        tilePaths = new ArrayList<>();
        tileLabels = new ArrayList<>();
        TaskerTileLoader tl = new TaskerTileLoader();
        tl.execute();
    }

    /**
     * title stays null until a label is confirmed. greyed is sent and read back under the key
     * "state".
     */
    public static class TaskerFragment extends n {
        String tilePath = null;
        String title = null;
        boolean greyed = false;

        @Override
        public void b(Bundle savedInstanceState, String rootKey) {

            // Load the preferences from an XML resource
            e(R.xml.empty_prefs);
            Intent intent = o()
                    .getIntent();
            // Same path form as in the loader's files directory. For example, tileId 3 gives
            // "…tile_3.json", which is compared against tilePaths below.
            if (intent.hasExtra("tileId")) {
                tilePath = TileUtils
                        .getFilesDirPath(o())
                        + "tile_"
                        + intent.getIntExtra("tileId", -1)
                        + ".json";
            }
            // Restores the earlier values when an existing setting is reopened. Each field keeps
            // its default when its extra is absent.
            if (intent.hasExtra("state")) {
                greyed = intent.getBooleanExtra("state", false);
            }
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            final Preference doneButton = new Preference(o());
            final Preference tilePref = new Preference(o());
            tilePref.b(a(R.string.tile));
            tilePref.a(a(R.string.pick_tile_to_interact_with));
            tilePref.a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    f.a_2 dialog = new f.a_2(o());
                    dialog.a(tileLabels
                            .toArray(new CharSequence[tileLabels.size()]));
                    dialog.a(new f.e_2() {
                        @Override
                        public void a(f dialog,
                                      View v,
                                      int which,
                                      CharSequence text) {
                            tilePref.a(tileLabels.get(which));
                            tilePath = tilePaths.get(which);
                            // Unlike the action picker, choosing a tile alone is enough to enable
                            // Done.
                            doneButton.a(true);
                        }
                    });
                    dialog.a(TaskerFragment.this.a(R.string.tile));
                    dialog.c();
                    return false;
                }
            });

            // When no entry matches, the loop ends with i equal to the list size. The summary then
            // keeps its default text.
            if (tilePath != null) {
                int i;
                for (i = 0; i < tilePaths.size(); i++) {
                    if (tilePaths.get(i).equals(tilePath)) {
                        break;
                    }
                }
                if (i < tilePaths.size()) {
                    tilePref.a(tileLabels.get(i));
                }
            }
            b()
                    .d(tilePref);
            final Preference labelPref = new Preference(o());
            labelPref.b(a(R.string.label));
            labelPref.a(a(R.string.do_not_change));
            // A saved title replaces the default summary.
            if (title != null) {
                labelPref.a(title);
            }
            labelPref.a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    f.a_2 dialog = new f.a_2(o());
                    dialog.a(null, title, new f.d_2() {
                        @Override
                        public void a(f dialog, CharSequence input) {
                            // the text is read when the dialog is confirmed
                        }
                    });
                    dialog.a(TaskerFragment.this.a(R.string.label));
                    dialog.c(TaskerFragment.this.a(android.R.string.ok));
                    dialog.e(TaskerFragment.this.a(R.string.cancel));
                    dialog.a(new f.k() {
                        @Override
                        public void a(f dialog, com.afollestad.materialdialogs.b_2 which) {
                            // Confirming stores the field's text, even an empty string. Until that
                            // happens, title stays null and the bundle carries null for it.
                            if (dialog.h().getText() != null) {
                                title = dialog.h().getText().toString();
                                labelPref.a(title);
                            }
                        }
                    });
                    dialog.c();
                    return false;
                }
            });

            b()
                    .d(labelPref);
            final SwitchPreference greyedPref = new SwitchPreference(
                    o());
            greyedPref.b(a(R.string.tile_greyed));
            greyedPref.a(a(R.string.tile_greyed_c));
            greyedPref.a(new Preference.c_2() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // Keeps greyed in step with the switch, so Done sends the value currently
                    // shown.
                    greyed = (boolean) newValue;
                    return true;
                }
            });
            // The switch starts from the incoming "state" extra, or false when that extra is
            // absent.
            greyedPref.e(greyed);
            b().d(greyedPref);
            doneButton.b(a(R.string.done));
            // Without a saved tile, Done starts disabled until a tile is picked.
            if (!intent.hasExtra("tileId")) {
                doneButton.a(false);
            }
            doneButton.a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    Intent resultIntent = new Intent();

                    Bundle resultBundle = new Bundle();
                    // Recovers the id from the file name. For "…/tile_12.json", the text after
                    // "tile_" is "12.json", and stripping ".json" leaves 12. The first "tile_" in
                    // the path must be the file name's prefix.
                    resultBundle
                            .putInt(
                                    "tileId",
                                    Integer.parseInt(tilePath.substring(
                                            tilePath.indexOf("tile_") + 5)
                                            .replace(".json", "")));
                    // Always true from this screen.
                    resultBundle.putBoolean("visible", true);
                    // Stored under "state", the same key read back when the setting is reopened.
                    resultBundle.putBoolean("state", greyed);
                    resultBundle.putString("title", title);
                    resultIntent
                            .putExtra(
                                    "com.twofortyfouram.locale.intent.extra.BUNDLE",
                                    resultBundle);
                    // blurb is displayed in the Tasker UI
                    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                            TaskerFragment.this.a(R.string.edit_tile_tasker, tilePref.x()));
                    o().setResult(RESULT_OK, resultIntent);
                    o().finish();
                    return false;
                }
            });
            b().d(doneButton);
        }
    }

    /**
     * Builds the tile lists off the main thread, because it reads a system setting and parses JSON
     * files.
     */
    class TaskerTileLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String qsTiles = Settings.Secure.getString(getContentResolver(), "sysui_qs_tiles");
            int bypass = TileUtils.getTileBypassMode(TaskerActivity.this);
            // With bypass mode 2, every tile_*.json file in the files directory is listed.
            // Otherwise only tiles named in the quick settings setting are listed. A null or empty
            // setting without bypass 2 leaves the lists empty.
            if (qsTiles == null || qsTiles.isEmpty() || bypass == 2) {
                if (bypass == 2) {
                    File dir = new File(TileUtils.getFilesDirPath(TaskerActivity.this));
                    for (File child : dir.listFiles()) {
                        if (child.getName().startsWith("tile_") && child.getName().endsWith(".json")) {
                            JSONArray requiredData = TileUtils.loadJsonArray(child
                                    .getAbsolutePath(), TaskerActivity.this);
                            if (requiredData != null) {
                                try {
                                    // Element 0 must hold "label". Both adds come after getString,
                                    // so a file that fails is skipped without misaligning the two
                                    // lists.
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
                // The setting is comma-separated. For example, "wifi,intent(CUSTOMTILE4)" yields
                // two specs.
                List<String> tiles = Arrays.asList(qsTiles.split(","));
                for (String tile : tiles) {
                    DebugLog.log("CQSD", "T " + tile);
                    String path = "";
                    // For example, "intent(CUSTOMTILE4)" becomes "tile_4.json". The service form
                    // maps its trailing number the same way.
                    if (tile.matches("intent\\(CUSTOMTILE([0-9]{0,})\\)")) {
                        path = tile.replace("intent(", "").replace(")", "")
                                .replace("CUSTOMTILE", "tile_") + ".json";
                        DebugLog.log("CQSD", path);
                    } else if (tile.matches("custom\\(com.example.app.customquicksettings/.tileservices.CQSTileService([0-9]{0,})\\)")) {
                        path = "tile_" + tile.replace("custom(com.example.app.customquicksettings/.tileservices.CQSTileService", "").replace(")", "") + ".json";
                    }
                    File f = new File(TileUtils.getFilesDirPath(TaskerActivity.this) + path);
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
            // Runs after doInBackground, so the fragment only sees fully built lists.
            showFragment(v);
        }

        public void showFragment(Void v) {
            h().a()
                    .b(android.R.id.content,
                            new TaskerFragment()).c();
        }

    }
}
