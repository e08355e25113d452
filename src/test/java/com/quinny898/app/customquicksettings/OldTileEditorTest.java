/*
 * Exercises the older preference-based editors, NewTileActivity and TilePickerAction, by calling
 * their preference listeners directly and answering the dialogs and pickers they open. It then
 * reads the stored Tile rows or the returned bundle. The helpers chain: prefs drains the main
 * looper and finds the PreferenceFragment, open clicks a preference and returns the newest dialog,
 * choose selects a row in it, type fills and confirms an input dialog, and icon answers the picker
 * an icon choice starts. Because every helper takes the latest dialog, the calls must follow the
 * order in which the editor opens its dialogs.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.os.Bundle;
import android.widget.TextView;
import android.util.Base64;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.activities.AddRemoveLegacyTileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** NewTileActivity, the older editor: creates a Tile, edits it, saves it; TilePickerAction edits one for Tasker. */
@RunWith(RobolectricTestRunner.class)
public class OldTileEditorTest {
    /**
     * Replaced by each editor instance a test starts; every helper acts on the current one.
     */
    private NewTileActivity activity;

    private PreferenceFragment prefs() {
        // Fragment transactions are applied on the main looper, so idling first lets
        // findFragmentById see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.list);
    }

    private MaterialDialog open(String key) {
        Preference p = prefs().findPreference(key);
        // Calls the click listener directly rather than tapping a list row, so no layout pass is
        // needed.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(String key, int item) {
        MaterialDialog d = open(key);
        // Feeds the row position straight into the dialog's selection callback, then drains the
        // looper so any follow-up dialog is open for the next step.
        d.onItemSelected(d, new android.view.View(activity), item, "item", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String text) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Acts on the newest dialog, which must be an input dialog opened by an earlier step.
        d.getInputEditText().setText(text);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Picks the icon source at the given index and answers the screen it starts. */
    private void icon(int item, Intent result) {
        choose("icon", item);
        // Takes the activity the icon choice started for a result and answers it with RESULT_OK
        // and the given data.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void createsEditsAndSavesATile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tile.deleteAll(Tile.class);
        // Extra id 5 is the slot used by the saved row and by its CUSTOMTILE5 broadcast.
        activity = Robolectric.buildActivity(NewTileActivity.class,
                new Intent(app, NewTileActivity.class).putExtra("id", 5).putExtra("pro", true)).setup().get();
        // Without root the tile is first added to the quick settings, then the editor shows.
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddRemoveLegacyTileActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(5, setup.intent.getIntExtra("id", 0));
        // Answering RESULT_OK is what lets the editor go on to its preferences.
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK, null);

        open("title");
        type("Mail");
        // Click item 3 asks for text; the URL typed next is saved as the extras with type "2", as
        // the assertions after saving show.
        choose("click", 3);
        type("https://example.org/");
        // Long-click item 4 opens a second list of toggles; picking row 7 ends up as type_long "4"
        // and extras_long "7".
        choose("longclick", 4);
        MaterialDialog toggles = (MaterialDialog) ShadowDialog.getLatestDialog();
        toggles.onItemSelected(toggles, new android.view.View(activity), 7, "Auto brightness", false);
        Preference sysUi = prefs().findPreference("dismissSysUi");
        // Both dismiss listeners are called with true, and the values are stored as the strings
        // "true".
        sysUi.getOnPreferenceChangeListener().onPreferenceChange(sysUi, true);
        Preference lock = prefs().findPreference("dismissLockScreen");
        lock.getOnPreferenceChangeListener().onPreferenceChange(lock, true);

        // Icon source 0 answers with a drawable id; the tile keeps that resource's entry name,
        // here airplane.
        icon(0, new Intent().putExtra("id", R.drawable.airplane));
        assertEquals("airplane", activity.tile.getIcon());
        // Source 3 answers with a Bitmap extra, which the tile stores as Base64 text; decoding it
        // must give back some bytes.
        icon(3, new Intent().putExtra("icon", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(Base64.decode(activity.tile.getIcon(), 0).length > 0);
        // Storage permission is granted before file source 1 is tried with a real PNG written to a
        // temporary file.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File png = File.createTempFile("pick", ".png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String packIcon = activity.tile.getIcon();
        icon(1, new Intent().setData(Uri.fromFile(png)));
        // The icon differs from the previous one, so the image from the file replaced it.
        assertTrue(!packIcon.equals(activity.tile.getIcon()));
        // Gives this package an application icon so that it has something to offer in the app list
        // that source 2 opens.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new android.graphics.drawable.ColorDrawable());
        choose("icon", 2);
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // The app list loads off the main thread: the loop polls up to 100 times at 50 ms, about 5
        // s, until a new dialog replaces the loading one.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == loading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.widget.ListView apps = (android.widget.ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // Row 0 is expected to be this package; the tile then stores the package name as its icon.
        apps.performItemClick(null, 0, 0);
        assertEquals(app.getPackageName(), activity.tile.getIcon());

        // The floating button saves the row, finishes the editor and publishes the tile.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
        List<Tile> tiles = Tile.listAll(Tile.class);
        assertEquals(1, tiles.size());
        Tile t = tiles.get(0);
        assertEquals("Mail", t.getTitle());
        assertEquals(5, t.getTileId());
        assertEquals("2", t.getType());
        assertEquals("https://example.org/", t.getExtras());
        assertEquals("4", t.getType_long());
        assertEquals("7", t.getExtras_long());
        assertEquals("true", t.getDismiss_statusbar());
        assertEquals("true", t.getDismiss_lockscreen());
        boolean published = false;
        // Scans every broadcast for a CUSTOMTILE5 publish carrying the new label.
        for (Intent i : shadowOf(app).getBroadcastIntents()) published |= "CUSTOMTILE5".equals(i.getAction()) && "Mail".equals(i.getStringExtra("label"));
        assertTrue(published);

        // Edit: the stored tile is loaded, changed and saved in place.
        activity = Robolectric.buildActivity(NewTileActivity.class, new Intent(app, NewTileActivity.class)
                .putExtra("id", 5).putExtra("edit", true).putExtra("pro", true)).setup().get();
        // Only the title changes; the URL set earlier must survive and the row count must stay 1,
        // so editing updates the stored row in place.
        open("title");
        type("Post");
        activity.findViewById(R.id.fab).performClick();
        tiles = Tile.listAll(Tile.class);
        assertEquals(1, tiles.size());
        assertEquals("Post", tiles.get(0).getTitle());
        assertEquals("https://example.org/", tiles.get(0).getExtras());
    }

    @Test
    public void tilePickerActionKeepsOneListAndTheTypedTitleAfterRotation() {
        Tile.deleteAll(Tile.class);
        // One stored tile exists so the picker has a tile to work with.
        new Tile("Old tile", 0, "settings", "1", "", "1", "", "", "false", "false").save();
        // A bundle from an earlier edit, passed under the plugin bundle key, starts with a
        // different title.
        Bundle previous = new Bundle();
        previous.putString("title", "Renamed");
        String bundleKey = "com.twofortyfouram.locale.intent.extra.BUNDLE";
        org.robolectric.android.controller.ActivityController<TilePickerAction> c = Robolectric.buildActivity(
                TilePickerAction.class, new Intent().putExtra(bundleKey, previous)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Preference title = ((PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.list)).findPreference("title");
        title.getOnPreferenceClickListener().onPreferenceClick(title);
        // The title is typed before recreate; the checks after it show the typed text survives the
        // configuration change and the fragment is not added twice.
        type("Typed");
        c.recreate();
        TilePickerAction a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.getFragmentManager().getFragments().size());
        assertEquals("Typed", ((TextView) a.findViewById(R.id.previewTitle)).getText().toString());
        a.findViewById(R.id.fab).performClick();
        // The result bundle, under the same key, carries the typed title.
        assertEquals("Typed", shadowOf(a).getResultIntent().getBundleExtra(bundleKey).getString("title"));
    }

    @Test
    public void editorCopesWithMissingTileGoneAppIconAndOldDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tile.deleteAll(Tile.class);
        // a tile id that is no longer stored: the editor closes, without starting itself again
        activity = Robolectric.buildActivity(NewTileActivity.class, new Intent(app, NewTileActivity.class)
                .putExtra("id", 42).putExtra("edit", true)).setup().get();
        // An edit request for an id with no stored row finishes at once and starts no activity,
        // including a new editor.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // icon from an app that was since uninstalled
        new Tile("Gone", 7, "com.example.app", "4", "2", "", "", "", "false", "false").save();
        // The stored icon names a package that is not installed; the editor must still open.
        activity = Robolectric.buildActivity(NewTileActivity.class, new Intent(app, NewTileActivity.class)
                .putExtra("id", 7).putExtra("edit", true).putExtra("pro", true)).setup().get();
        assertTrue(!activity.isFinishing());
        // before Android 6 the camera toggle needs no runtime grant
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 through reflection and restored in finally, so later tests see the
        // real level even if a step throws.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 22);
        try {
            // Click item 4 opens the toggle list; row 3 must be saved as type "4" and extras "3"
            // without a permission request in between.
            choose("click", 4);
            MaterialDialog toggles = (MaterialDialog) ShadowDialog.getLatestDialog();
            toggles.onItemSelected(toggles, new android.view.View(activity), 3, "Flashlight", false);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
        Tile t = Tile.listAll(Tile.class).get(0);
        assertEquals("4", t.getType());
        assertEquals("3", t.getExtras());
    }

    @Test
    public void rootedSaveWhoseSecureWriteTookAddsTheTileOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Tile.deleteAll(Tile.class);
        // sysui_qs_tiles starts as a single entry so the appended value can be compared exactly.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi");
        activity = Robolectric.buildActivity(NewTileActivity.class, new Intent(app, NewTileActivity.class)
                .putExtra("id", 9).putExtra("root", true)).setup().get();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tile spec is appended once after a comma: wifi becomes wifi,intent(CUSTOMTILE9).
        assertEquals("wifi,intent(CUSTOMTILE9)", android.provider.Settings.Secure.getString(app.getContentResolver(), "sysui_qs_tiles"));
        // the root shell, which would append the tile again, is not run (here it has no settings command and toasts)
        assertEquals(null, org.robolectric.shadows.ShadowToast.getLatestToast());
        // Exactly one row is stored after the save.
        assertEquals(1, Tile.listAll(Tile.class).size());
    }
}
