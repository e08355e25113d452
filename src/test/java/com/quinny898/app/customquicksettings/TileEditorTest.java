/*
 * Opens TileConfigActivity the way MainActivity does, on a JSON array file in app storage, and
 * checks each editing path by reading that file back after every step. writeTile seeds the file
 * with default tiles, open starts the editor on it, and saved re-parses it, so asserts see what
 * the editor last wrote. Three areas are driven: the TileOptionsFragment tree of presets, the
 * CustomFragment preference page with one numbered set of preferences per action, and the pickers
 * they start, which reply answers. A package-manager shadow fixes the feature list, and dialog
 * returns the newest dialog, so steps must follow the order in which dialogs open.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;
import com.quinny898.app.customquicksettings.fragments.CustomFragment;
import com.quinny898.app.customquicksettings.fragments.CustomPreferenceFragment;
import com.quinny898.app.customquicksettings.fragments.TileOptionsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/** The tile editor (TileConfigActivity), opened the way MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TileEditorTest.Features.class)
public class TileEditorTest {
    /** The device's feature list (Robolectric answers null). */
    @org.robolectric.annotation.Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Features extends org.robolectric.shadows.ShadowApplicationPackageManager {
        /**
         * Returns one feature, so any feature check the editor makes sees wifi and nothing else.
         */
        @org.robolectric.annotation.Implementation
        protected android.content.pm.FeatureInfo[] getSystemAvailableFeatures() {
            android.content.pm.FeatureInfo wifi = new android.content.pm.FeatureInfo();
            wifi.name = "android.hardware.wifi";
            return new android.content.pm.FeatureInfo[]{wifi};
        }
    }

    /**
     * Package name used both for resource lookups in str and as the package put into picker
     * results.
     */
    private static final String PKG = "com.quinny898.app.customquicksettings";
    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // This name is the one open passes as the fileName extra; the editor reads and writes this
        // file.
        file = new File(app.getFilesDir(), "tile_3.json");
    }

    private void writeTile(String... labels) throws Exception {
        JSONArray a = new JSONArray();
        for (String l : labels) {
            // Each action starts as the default tile for its label, with switchExtra set to 0 and
            // switchExtraName set to empty.
            JSONObject o = com.quinny898.app.customquicksettings.assets.TileUtils.createDefaultTile(l);
            o.put("switchExtra", 0);
            o.put("switchExtraName", "");
            a.put(o);
        }
        // The whole array is written as one JSON text, replacing any earlier file.
        try (FileWriter w = new FileWriter(file)) { w.write(a.toString()); }
    }

    private JSONArray saved() throws Exception {
        // Parses the file fresh on each call, after trimming surrounding whitespace; reading a
        // missing file throws, so tests that expect no file check file.exists instead.
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
    }

    private ActivityController<TileConfigActivity> open(boolean pro) {
        // isRooted is false for every editor opened here; only pro varies.
        Intent i = new Intent(app, TileConfigActivity.class).putExtra("fileName", "tile_3.json")
                .putExtra("isPro", pro).putExtra("isRooted", false);
        ActivityController<TileConfigActivity> c = Robolectric.buildActivity(TileConfigActivity.class, i).setup();
        // Idles so that fragments and posted loading have finished before the caller looks for
        // views.
        idle();
        return c;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static <T> T fragment(TileConfigActivity a, Class<T> cls) {
        // Returns the first attached fragment of that class, or null when none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    private static CustomPreferenceFragment prefs(TileConfigActivity a) {
        // The preference page lives inside CustomFragment as its preferenceFragment field.
        return fragment(a, CustomFragment.class).preferenceFragment;
    }

    private static TextView findText(View v, String text) {
        // Depth first: the first TextView in child order whose text equals the argument wins; null
        // when there is none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps a tree row (AndroidTreeView sets the listener on the row wrapper). */
    private static void tapRow(View root, String text) {
        // Finds the label, then climbs parents to the first view with a click listener, since the
        // label itself is not clickable.
        View v = findText(root, text);
        assertNotNull("row " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Idles so any dialog or picker the tap opens is ready for the next step.
        v.performClick();
        idle();
    }

    private static MaterialDialog dialog() { return (MaterialDialog) ShadowDialog.getLatestDialog(); }

    private static void pickItem(MaterialDialog d, int position) {
        // Passes the position and that row's text to the list dialog's selection callback, as a
        // tap on the row would.
        d.onItemSelected(d, new View(d.getContext()), position, d.getItems().get(position), false);
        idle();
    }

    /**
     * Looks up a string resource by its name, because the JSON assets name labels by resource
     * name; an unknown name gives id 0 and getString throws.
     */
    private String str(String name) { return app.getString(app.getResources().getIdentifier(name, "string", PKG)); }

    @Test
    public void loadsPreviewCyclesAndLeavingSavesAndBroadcasts() throws Exception {
        // Two actions, so the preview has two labels to alternate between and a short2 preference
        // exists.
        writeTile("First", "Second");
        ActivityController<TileConfigActivity> c = open(false);
        TileConfigActivity a = c.get();
        CustomPreferenceFragment p = prefs(a);
        // The test preference shows the first action's label as its summary.
        assertEquals("First", p.findPreference("test").getSummary().toString());
        assertNotNull(p.findPreference("short2"));
        TextView title = a.findViewById(R.id.preview_title);
        String shown = title.getText().toString();
        assertTrue(shown, shown.equals("First") || shown.equals("Second"));
        // The preview may start on either label; the other one is awaited.
        String next = shown.equals("First") ? "Second" : "First";
        // Polls for up to 6 s, sleeping 100 ms and idling each time, until the preview switches to
        // the other label.
        long end = System.currentTimeMillis() + 6000;
        while (!next.contentEquals(title.getText()) && System.currentTimeMillis() < end) { Thread.sleep(100); idle(); }
        assertEquals(next, title.getText().toString());

        // Clears earlier broadcasts so only the ones caused by pausing are checked.
        shadowOf(app).clearBroadcastIntents();
        // Pausing is what writes the file and sends TILE_MAIN_UPDATE.
        c.pause();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean main = false;
        for (Intent i : sent) main |= (PKG + ".intent.TILE_MAIN_UPDATE").equals(i.getAction());
        assertTrue("TILE_MAIN_UPDATE sent", main);
        // Both actions are written back.
        assertEquals(2, saved().length());

        // once the editor is closed, the preview timer no longer runs
        c.stop().destroy();
        // After destroy the text is set by hand; 3.5 s later, with the looper drained, it must be
        // unchanged, so no timer callback rewrote it.
        title.setText("closed");
        Thread.sleep(3500);
        idle();
        assertEquals("closed", title.getText().toString());
    }

    @Test
    public void presetsGateProAndTakeAppPickerResult() throws Exception {
        // No file is written beforehand, so the editor starts with no actions.
        ActivityController<TileConfigActivity> c = open(false);
        TileConfigActivity a = c.get();
        View tree = fragment(a, TileOptionsFragment.class).getView();
        // Row labels come from click_options.json, whose entries name string resources.
        JSONArray options = AssetJsonLoader.loadJsonArray(a, "click_options.json");

        // Option 2 (shortcut) needs pro
        tapRow(tree, str(options.getJSONObject(1).getString("name")));
        // Without pro, the second option only shows the requires_pro dialog and starts nothing.
        assertEquals(app.getString(R.string.requires_pro), dialog().getContentView().getText().toString());
        ShadowActivity sa = shadowOf(a);
        assertNull(sa.getNextStartedActivityForResult());

        // Option 1 (app) opens the app picker; its answer becomes the tile
        tapRow(tree, str(options.getJSONObject(0).getString("name")));
        // The first option starts AppPickerActivity for a result; its pkgName answer becomes an
        // intent click action with the package as its extra.
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(AppPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pkgName", PKG));
        idle();
        JSONObject tile = saved().getJSONObject(0);
        assertEquals("intent", tile.getString("shortClickType"));
        assertEquals(PKG, tile.getString("shortClickExtra"));
        // the Custom page shows the new action
        assertEquals(1, saved().length());
        // The file now holds one action, and short1 appears on the Custom page.
        assertNotNull(prefs(a).findPreference("short1"));
    }

    @Test
    public void presetWritesItsActions() throws Exception {
        writeTile("Old");
        // Pro, with one old action, so applying a preset must first ask to replace it.
        TileConfigActivity a = open(true).get();
        JSONObject presets = AssetJsonLoader.loadJsonObject(a, "presets.json");
        JSONObject toggles = AssetJsonLoader.loadJsonObject(a, "toggle_actions.json");
        String chosen = null;
        // Takes the first preset in key order whose name does not match the pattern and none of
        // whose entries end in weather; calendar and sound, skipped here, are shown in
        // presetsAskFirstForRootSecureAndPermissions to ask first.
        for (Iterator<String> k = presets.keys(); k.hasNext() && chosen == null; ) {
            String name = k.next();
            if (name.matches("flashlight|calendar.*|sound|data_usage|launch_activity|run_command.*|network_mode.*")) continue;
            boolean plain = true;
            JSONArray entries = presets.getJSONArray(name);
            for (int i = 0; i < entries.length(); i++) plain &= !entries.getString(i).endsWith("weather");
            if (plain) chosen = name;
        }
        JSONObject triggers = AssetJsonLoader.loadJsonObject(a, "preset_triggers.json");
        // For each entry whose trigger's long_action is settingsIntent, registers a settings
        // activity for the intent action named by long_extra, so the package manager can resolve
        // it.
        for (int i = 0; i < presets.getJSONArray(chosen).length(); i++) {
            JSONObject t = triggers.optJSONObject(presets.getJSONArray(chosen).getString(i));
            if (t != null && t.getString("long_action").equals("settingsIntent")) { // the device's settings screen
                android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
                ri.nonLocalizedLabel = "Settings";
                ri.activityInfo = new android.content.pm.ActivityInfo();
                ri.activityInfo.packageName = "com.android.settings";
                ri.activityInfo.name = "Settings";
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(t.getString("long_extra")), ri);
            }
        }
        // Applies the preset by name rather than through the tree.
        fragment(a, TileOptionsFragment.class).applyPresetWithConfirm(chosen);
        idle();
        // an existing tile is only replaced after confirming
        assertEquals("Old", saved().getJSONObject(0).getString("label"));
        // Confirming replaces the file with one action per preset entry; each records its
        // presetName, and the first has its toggle's action as switchList.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        JSONArray entries = presets.getJSONArray(chosen);
        JSONArray tiles = saved();
        assertEquals(entries.length(), tiles.length());
        assertEquals(entries.getString(0), tiles.getJSONObject(0).getString("presetName"));
        assertEquals(toggles.getJSONObject(entries.getString(0)).getString("action"), tiles.getJSONObject(0).getString("switchList"));
    }

    @Test
    public void customPageEditsAreSaved() throws Exception {
        writeTile("Only");
        TileConfigActivity a = open(true).get();
        CustomPreferenceFragment p = prefs(a);

        // add an action with the button, then delete it from its category
        a.findViewById(R.id.fab).performClick();
        // The button appended a second action to the file.
        idle();
        assertEquals(2, saved().length());
        // title
        p.findPreference("test").performClick();
        // The title goes through an input dialog and rewrites the label of action 0.
        MaterialDialog d = dialog();
        d.getInputEditText().setText("Renamed");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Renamed", saved().getJSONObject(0).getString("label"));

        // website as short click action: reachable from the tree and saved
        p.findPreference("short1").performClick();
        // short1 opens a dialog holding the tree of actions; tapping launch_website then asks for
        // a URL.
        idle();
        tapRow(dialog().getCustomView(), str("launch_website"));
        d = dialog();
        d.getInputEditText().setText("http://example.com/");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("website", saved().getJSONObject(0).getString("shortClickType"));
        assertEquals("http://example.com/", saved().getJSONObject(0).getString("shortClickExtra"));

        // collapse switch
        boolean before = saved().getJSONObject(1).getBoolean("longCollapse");
        // Category 1 holds the second action's preferences; its last preference is the collapse
        // switch, and one click flips longCollapse of action 1.
        android.support.v7.preference.PreferenceGroup cat2 =
                (android.support.v7.preference.PreferenceGroup) p.getPreferenceScreen().getPreference(1);
        Preference collapse = cat2.getPreference(cat2.getPreferenceCount() - 1);
        collapse.performClick();
        assertEquals(!before, saved().getJSONObject(1).getBoolean("longCollapse"));

        // delete an action from its category header
        RecyclerView list = p.getListView();
        // Measure and layout make the RecyclerView bind its rows so the Delete view exists; the
        // first Delete found is pressed and then confirmed.
        list.measure(1000, 8000); list.layout(0, 0, 1000, 8000);
        findText(list, "Delete").performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // One action is left, and edits to the title then land on index 0.
        assertEquals(1, saved().length());
        // the remaining action, now the first, takes edits
        p.findPreference("test").performClick();
        d = dialog();
        d.getInputEditText().setText("Kept");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Kept", saved().getJSONObject(0).getString("label"));
    }

    @Test
    public void autoSwitchPickSavesTheChosenEntry() throws Exception {
        writeTile("One", "Two");
        TileConfigActivity a = open(true).get();
        // switch1 opens the toggle list of the first action.
        prefs(a).findPreference("switch1").performClick();
        MaterialDialog d = dialog();
        // Example: with 20 items, row 16 is picked.
        int last = d.getItems().size() - 4; // last toggle entry before the three setting entries
        String label = d.getItems().get(last).toString();
        pickItem(d, last);
        JSONObject toggles = AssetJsonLoader.loadJsonObject(a, "toggle_actions.json");
        String expected = null;
        for (Iterator<String> k = toggles.keys(); k.hasNext(); ) {
            JSONObject t = toggles.getJSONObject(k.next());
            String st = t.getString("switchText");
            // Matches the picked label against each toggle's switchText resource, skipping toggles
            // with an empty switchText; the matching toggle's action is what switchList must hold.
            if (!st.isEmpty() && str(st).equals(label)) expected = t.getString("action");
        }
        assertEquals(expected, saved().getJSONObject(0).getString("switchList"));
    }

    @Test
    public void iconPickerResultReachesTheCustomPage() throws Exception {
        writeTile("One", "Two");
        TileConfigActivity a = open(false).get();
        // Icon source 0 of the second action opens IconPicker; answering with the wifi drawable id
        // must store iconType 1 and the entry name wifi on action 1.
        prefs(a).findPreference("icon2").performClick();
        pickItem(dialog(), 0);
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(IconPicker.class.getName(), started.intent.getComponent().getClassName());
        sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("id", R.drawable.wifi));
        idle();
        assertEquals(1, saved().getJSONObject(1).getInt("iconType"));
        assertEquals("wifi", saved().getJSONObject(1).getString("iconExtra"));
    }

    /** The tree row (wrapper with its children) whose own label is text. */
    private static View node(View root, String text) {
        // Same climb as tapRow, but it returns the row so that a child can be searched within that
        // expanded branch only.
        View v = findText(root, text);
        assertNotNull("row " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static void answer(String input) {
        // Fills the newest input dialog, presses positive and idles.
        MaterialDialog d = dialog();
        d.getInputEditText().setText(input);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Answers the activity the editor started last with RESULT_OK and data; returns the request. */
    private static Intent reply(TileConfigActivity a, Intent data) {
        // Null here means the last step started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("a picker was started", started);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        // Returns the request so callers can check what was asked for.
        return started.intent;
    }

    @Test
    public void presetsAskFirstForRootSecureAndPermissions() throws Exception {
        // Without pro and with no file yet.
        TileConfigActivity a = open(false).get();
        View tree = fragment(a, TileOptionsFragment.class).getView();
        // root-only preset: explained, nothing written
        tapRow(tree, str("root_toggles"));
        // The branch is tapped first to expand it, then the child is searched inside that branch
        // only.
        tapRow(node(tree, str("root_toggles")), str("screenshot"));
        // The root-only preset shows root_dialog formatted with the device model.
        assertEquals(app.getString(R.string.root_dialog, android.os.Build.MODEL), dialog().getContentView().getText().toString());
        // secure-settings preset: explained
        tapRow(tree, str("secure_toggles"));
        tapRow(node(tree, str("secure_toggles")), str("airplane_mode"));
        assertEquals(app.getString(R.string.secure_dialog), dialog().getContentView().getText().toString());
        // Neither explanation wrote the file.
        assertFalse(file.exists());

        // calendar: asks for the permission, applied once it is granted
        tapRow(tree, str("live_info"));
        tapRow(node(tree, str("live_info")), str("calendar"));
        assertFalse(file.exists());
        // Calendar requests READ_CALENDAR first, and the file stays absent until the result
        // callback reports the grant.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_CALENDAR, req.requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR);
        // The grant is set in the shadow and then reported through the callback, as the system
        // would do after the user accepts.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("calendar", saved().getJSONObject(0).getString("presetName"));

        // sound: asks for Do Not Disturb access in the settings, applied when it comes back granted
        tapRow(tree, str("toggles"));
        // Registers an activity for the sound_normal trigger's long_extra intent so that it
        // resolves.
        android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo(); // the device's sound settings
        settings.nonLocalizedLabel = "Sound";
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Sound";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AssetJsonLoader.loadJsonObject(a,
                "preset_triggers.json").getJSONObject("sound_normal").getString("long_extra")), settings);
        tapRow(node(tree, str("toggles")), str("sound"));
        confirm(); // replace the calendar tile
        // Access is granted before replying, so the check made when the settings screen returns
        // sees it granted.
        shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        Intent asked = reply(a, new Intent());
        // The request was the notification policy access screen, and the preset then applied is
        // sound_normal.
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, asked.getAction());
        assertEquals("sound_normal", saved().getJSONObject(0).getString("presetName"));
    }

    @Test
    public void presetsTakeShortcutAppShortcutWidgetAndWebsiteResults() throws Exception {
        // With pro and no file.
        TileConfigActivity a = open(true).get();
        View tree = fragment(a, TileOptionsFragment.class).getView();

        // shortcut: pick a shortcut-making activity, which is then asked for its shortcut
        tapRow(tree, str("launch_shortcut"));
        // The first request is an activity pick; it is answered with a shortcut maker, which is
        // then started for its shortcut.
        Intent maker = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(PKG, PKG + ".Maker");
        assertEquals(Intent.ACTION_PICK_ACTIVITY, reply(a, maker).getAction());
        Intent target = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com/"));
        // The maker's EXTRA_SHORTCUT_INTENT and name become a packagedIntent action labelled
        // Short.
        Intent asked = reply(a, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Short"));
        assertEquals(maker.getComponent(), asked.getComponent());
        JSONObject tile = saved().getJSONObject(0);
        assertEquals("packagedIntent", tile.getString("shortClickType"));
        assertEquals("Short", tile.getString("label"));

        // app shortcut (the existing tile is replaced after confirming)
        tapRow(tree, str("launch_app_shortcut"));
        confirm();
        // The app shortcut picker answers with type packagedIntent; the action is saved as
        // packagedIntentA with the data as its extra.
        reply(a, new Intent().putExtra("type", "packagedIntent").putExtra("packageName", PKG)
                .putExtra("componentName", "").putExtra("data", "SHORTCUT"));
        tile = saved().getJSONObject(0);
        assertEquals("packagedIntentA", tile.getString("shortClickType"));
        assertEquals("SHORTCUT", tile.getString("shortClickExtra"));

        // widget shown without touch, then a clickable widget
        tapRow(tree, str("show_widget"));
        confirm();
        // The show_widget request carries touch false; widget id 7 is saved as the string 7 under
        // widgetview, while click_widget saves 8 under widget.
        assertFalse(reply(a, new Intent().putExtra("label", "W").putExtra("id", 7).putExtra("pkg", PKG))
                .getBooleanExtra("touch", true));
        assertEquals("widgetview", saved().getJSONObject(0).getString("shortClickType"));
        assertEquals("7", saved().getJSONObject(0).getString("shortClickExtra"));
        tapRow(tree, str("click_widget"));
        confirm();
        reply(a, new Intent().putExtra("label", "W").putExtra("id", 8).putExtra("pkg", PKG));
        assertEquals("widget", saved().getJSONObject(0).getString("shortClickType"));
        assertEquals("8", saved().getJSONObject(0).getString("shortClickExtra"));

        // website, without fetching its icon
        tapRow(tree, str("launch_website"));
        confirm();
        // After the URL, the negative button of the follow-up dialog declines the icon, and the
        // website action is still saved.
        answer("http://example.com/");
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        tile = saved().getJSONObject(0);
        assertEquals("website", tile.getString("shortClickType"));
        assertEquals("http://example.com/", tile.getString("shortClickExtra"));
    }

    @Test
    public void customIconFromAppPackAndImageAndGreyed() throws Exception {
        writeTile("One");
        TileConfigActivity a = open(true).get();
        CustomPreferenceFragment p = prefs(a);
        // from an app
        shadowOf(app.getPackageManager()).setApplicationIcon(PKG, new android.graphics.drawable.ColorDrawable(0xff00ff00));
        // Icon sources by row: 1 app, 2 icon pack, 3 image; each answer is checked through
        // iconType and iconExtra.
        p.findPreference("icon1").performClick();
        pickItem(dialog(), 1);
        // An app icon gives iconType 2 with the package name as extra.
        assertEquals(AppPickerActivity.class.getName(), reply(a, new Intent().putExtra("pkgName", PKG)).getComponent().getClassName());
        assertEquals(2, saved().getJSONObject(0).getInt("iconType"));
        assertEquals(PKG, saved().getJSONObject(0).getString("iconExtra"));
        // from an icon pack
        p.findPreference("icon1").performClick();
        pickItem(dialog(), 2);
        android.graphics.Bitmap packIcon = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        // An icon pack bitmap gives iconType 3 with a non-empty encoded extra.
        assertEquals(IconPackPicker.class.getName(), reply(a, new Intent().putExtra("icon", packIcon)).getComponent().getClassName());
        assertEquals(3, saved().getJSONObject(0).getInt("iconType"));
        String packExtra = saved().getJSONObject(0).getString("iconExtra");
        assertFalse(packExtra.isEmpty());
        // from an image
        android.net.Uri image = android.net.Uri.parse("content://images/1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Registers PNG bytes under the content uri so the editor can read the picked image.
        shadowOf(app.getContentResolver()).registerInputStream(image, new java.io.ByteArrayInputStream(png.toByteArray()));
        p.findPreference("icon1").performClick();
        pickItem(dialog(), 3);
        assertEquals(Intent.ACTION_GET_CONTENT, reply(a, new Intent().setData(image)).getAction());
        assertEquals(3, saved().getJSONObject(0).getInt("iconType"));
        // The 16 by 16 image must replace the pack icon's extra while keeping iconType 3.
        assertNotEquals(packExtra, saved().getJSONObject(0).getString("iconExtra"));
        // greyed (the switch after the icon)
        android.support.v7.preference.PreferenceGroup cat =
                (android.support.v7.preference.PreferenceGroup) p.getPreferenceScreen().getPreference(0);
        // Preference 2 of the first category; one click turns greyed on.
        cat.getPreference(2).performClick();
        assertTrue(saved().getJSONObject(0).getBoolean("greyed"));
    }

    /** Opens a click action's tree and taps an item of its Advanced branch. */
    private void chooseAdvanced(CustomPreferenceFragment p, String pref, String item) {
        // Opens the click action's tree, expands advanced and taps the item inside that branch.
        p.findPreference(pref).performClick();
        idle();
        View tree = dialog().getCustomView();
        tapRow(tree, str("advanced"));
        tapRow(node(tree, str("advanced")), str(item));
    }

    @Test
    public void advancedClickActionsFromTheTree() throws Exception {
        writeTile("One");
        // without root (here: the secure-settings grant) the root command is explained, not offered
        chooseAdvanced(prefs(open(true).get()), "short1", "run_command_root");
        // Without WRITE_SECURE_SETTINGS, the root command only shows root_dialog.
        assertEquals(app.getString(R.string.root_dialog, android.os.Build.MODEL), dialog().getContentView().getText().toString());

        // With the grant, a new editor opens, and all six cases act on action 0, alternating short
        // and long click.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
        TileConfigActivity a = open(true).get();
        CustomPreferenceFragment p = prefs(a);
        String[][] cases = { // preference, advanced item
                {"short1", "launch_activity"}, {"long1", "run_command"}, {"short1", "run_command_root"},
                {"long1", "change_system_setting"}, {"short1", "change_global_setting"}, {"long1", "change_secure_setting"}};
        String[] expected = {"packagedIntentC", "shellCommand", "rootCommand", "settingSystem", "settingGlobal", "settingSecure"};
        for (int i = 0; i < cases.length; i++) {
            chooseAdvanced(p, cases[i][0], cases[i][1]);
            String extra;
            // Cases 1 and 2 ask for text, typed as echo plus the index.
            if (i == 1 || i == 2) {
                answer("echo " + i);
                extra = "echo " + i;
            } else if (i == 0) {
                // launch_activity starts ActivityPickerActivity, and the answer's data ACTIVITY
                // becomes the extra.
                Intent asked = reply(a, new Intent().putExtra("type", "packagedIntent").putExtra("packageName", "custom")
                        .putExtra("componentName", "").putExtra("data", "ACTIVITY"));
                assertEquals(com.quinny898.app.customquicksettings.activities.ActivityPickerActivity.class.getName(), asked.getComponent().getClassName());
                extra = "ACTIVITY";
            } else {
                // Cases 3 to 5 send table 0 to 2 in the request; the reply's name, type 1 and
                // value are stored joined by semicolons, for example n4;1;v.
                Intent asked = reply(a, new Intent().putExtra("type", 1).putExtra("table", i - 3)
                        .putExtra("name", "n" + i).putExtra("value", "v"));
                assertEquals(i - 3, asked.getIntExtra("table", -1));
                extra = "n" + i + ";1;v";
            }
            String kind = cases[i][0].startsWith("short") ? "short" : "long";
            JSONObject tile = saved().getJSONObject(0);
            // Each case overwrites the type and extra of the short or long click, chosen by the
            // preference prefix.
            assertEquals(cases[i][1], expected[i], tile.getString(kind + "ClickType"));
            assertEquals(cases[i][1], extra, tile.getString(kind + "ClickExtra"));
        }
    }
}
