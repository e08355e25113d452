/*
 * Robolectric tests for the app's main menu screens: tile rearranging, adding, editing and
 * removing native and legacy tiles, the settings list, the about screen and the ADB guide. Most
 * tests drive the UI by clicks or direct handler calls. They check outcomes through the
 * "sysui_qs_tiles" and other secure settings, tile service component enabled states, shared
 * preferences, and intents recorded by Robolectric. A change in the tile list is simulated by
 * writing that secure setting and then idling the main looper, so screens that watch it can react.
 * The static helpers lay out views, fetch the latest MaterialDialog, tap list rows and find views
 * by text, and the tests share them for these steps.
 */
package com.quinny898.app.customquicksettings.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.content.SharedPreferences;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.assets.TileTouchCallback;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService0;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.TileConfigActivity;
import com.quinny898.app.customquicksettings.assets.ValueListener;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuScreensTest {
    /**
     * The Robolectric application used as the context for settings, package manager and clipboard
     * access.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The form a custom tile for CQSTileService3 takes in the tile list; writing it into
     * "sysui_qs_tiles" makes it look as if that tile had just been added.
     */
    static final String SPEC = "custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService3)";

    /**
     * Returns the raw comma-separated tile list, or null when the setting was never written.
     */
    String tiles() {
        return Settings.Secure.getString(app.getContentResolver(), "sysui_qs_tiles");
    }

    static void layout(View v) {
        // Exact width but at most 20000 pixels of height, so a list measures to its full content
        // and creates every row rather than only those in a screen's height.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1000, v.getMeasuredHeight());
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps row i of the latest list dialog. */
    static void pickItem(int i) {
        RecyclerView items = dialog().getRecyclerView();
        layout(items);
        // The child index matches the row's position only because layout starts from the top and
        // every row has been created.
        items.getChildAt(i).performClick();
    }

    /** The view under root whose text is text. */
    static View find(View root, String text) {
        // Depth-first, checking a view before its children, so the first exact text match wins;
        // null means no view under root shows that text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void rearrangeReordersSwipesWithUndoAddsAndSaves() {
        // Starts with three tiles while the saved original list has a fourth, dnd, which is what
        // the first add offers.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,bt,cell");
        // Written to the default shared-preferences file, the one named after the package with
        // "_preferences".
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("originalTiles", "wifi,bt,cell,dnd").commit();
        RearrangeActivity a = Robolectric.buildActivity(RearrangeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        ValueListener adapter = (ValueListener) list.getAdapter();
        // Moves position 0 to 1 through the adapter's listener, turning the order into bt, wifi,
        // cell.
        adapter.onItemMove(0, 1);
        layout(list);
        // Swiping the row at position 2, cell, removes it until undone; the list has to be laid
        // out first or the view holder would not exist.
        new TileTouchCallback(adapter).onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        assertEquals(2, list.getAdapter().getItemCount());
        // Lets the undo message be shown so its action text can be found in the window.
        ShadowLooper.idleMainLooper();
        // Undo puts cell back, taking the count from 2 to 3.
        find(a.getWindow().getDecorView(), a.getString(R.string.undo)).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        a.findViewById(R.id.fab).performClick();
        pickItem(0); // dnd, the one original tile missing from the list
        a.findViewById(R.id.fab).performClick();
        pickItem(0); // custom, as every original tile is listed now
        dialog().getInputEditText().setText("hotspot");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Saving writes the reordered list followed by the two added tiles in the order they were
        // added.
        assertEquals("bt,wifi,cell,dnd,hotspot", tiles());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming reset writes the literal "default" to the tile list.
        assertEquals("default", tiles());
    }

    @Test
    public void rearrangeAsksToSaveAfterSwipeOrAddAndResetEmptiesTheList() {
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,bt");
        RearrangeActivity a = Robolectric.buildActivity(RearrangeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        layout(list);
        // Removes wifi, leaving an unsaved change for the back press to ask about.
        new TileTouchCallback((ValueListener) list.getAdapter()).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        a.onBackPressed();
        // Confirming the save prompt writes the list without wifi.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("bt", tiles());

        a = Robolectric.buildActivity(RearrangeActivity.class).setup().get();
        list = a.findViewById(R.id.recyclerView);
        a.findViewById(R.id.fab).performClick();
        pickItem(0); // wifi
        // An unsaved add also triggers the prompt, so the activity stays open while the dialog is
        // up.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        // After the dismissal the list shows bt plus the added wifi.
        assertEquals(2, list.getChildCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Here reset leaves no rows on screen, unlike the first test, where it wrote "default" to
        // the setting.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void nativeSlotIsEnabledThenOpensEditorAndDeleteDisablesIt() {
        Intent add = new Intent(app, AddRemoveNativeTileActivity.class).putExtra("tile", 3);
        // With only a "tile" extra the activity enables tile service 3's component during setup.
        AddRemoveNativeTileActivity a = Robolectric.buildActivity(AddRemoveNativeTileActivity.class, add).setup().get();
        ComponentName c = new ComponentName(app, CQSTileService3.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(c));
        // Adds that tile to the list; the activity reacts once the looper is idled.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi," + SPEC);
        ShadowLooper.idleMainLooper();
        // The editor is started for the slot's JSON file, and the add screen closes itself.
        assertEquals("tile_3.json", shadowOf(a).getNextStartedActivity().getStringExtra("fileName"));
        assertTrue(a.isFinishing());
        // A second launch for the same slot with "delete" disables the component again.
        Robolectric.buildActivity(AddRemoveNativeTileActivity.class, new Intent(add).putExtra("delete", true)).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(c));
    }

    @Test
    public void editSlotFinishesWhenItsTileServiceAnswersTheCheck() {
        Intent edit = new Intent(app, AddRemoveNativeTileActivity.class).putExtra("tile", 3).putExtra("edit", true);
        AddRemoveNativeTileActivity a = Robolectric.buildActivity(AddRemoveNativeTileActivity.class, edit).setup().get();
        // In edit mode the activity first starts the slot's tile service with a "check" extra,
        // captured here from the application's started services.
        Intent check = shadowOf(app).getNextStartedService();
        assertTrue(check.getBooleanExtra("check", false));
        // Delivers that intent to a real CQSTileService3; its answer lets the edit screen finish
        // after the looper runs.
        Robolectric.buildService(CQSTileService3.class, check).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void legacyTileIsAddedThroughTheTuner() {
        Intent start = new Intent(app, AddRemoveLegacyTileActivity.class).putExtra("id", 4);
        AddRemoveLegacyTileActivity a = Robolectric.buildActivity(AddRemoveLegacyTileActivity.class, start).setup().get();
        // The legacy path puts the tile's name on the clipboard and opens the System UI tuner for
        // the user to add it there.
        a.findViewById(R.id.buttonStart).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CUSTOMTILE4", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.android.systemui.tuner.TunerActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A legacy tile shows up in the list as intent(NAME); seeing it makes the screen open the
        // tile editor.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,intent(CUSTOMTILE4)");
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(TileConfigActivity.class.getName(), editor.getComponent().getClassName());
        // Slot 4 maps to tile_4.json, as slot 3 maps to tile_3.json in the native case.
        assertEquals("tile_4.json", editor.getStringExtra("fileName"));
    }

    @Test
    public void everySettingStoresItsValueOrWritesItsSystemSetting() {
        RuntimeEnvironment.setQualifiers("h3000dp"); // the whole list on screen
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi," + SPEC);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("isSecure", true)).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = f.getPreferenceManager().getSharedPreferences();
        // Each key is clicked once, flipping it from its default; the asserts below show which
        // ones store a preference and which write a secure setting or a static flag.
        for (String key : new String[]{"w_fahrenheit", "showBatteryPercentage", "brightness", "fancyAnimation", "fullRows",
                "dontDeleteTiles", "lightPreview", "debug", "disableAnalytics"}) {
            f.findPreference(key).performClick();
        }
        // lightPreview is read with a default of true, so the single click is expected to have
        // stored false.
        assertTrue(prefs.getBoolean("w_fahrenheit", false));
        assertTrue(prefs.getBoolean("showBatteryPercentage", false));
        assertFalse(prefs.getBoolean("lightPreview", true));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "qs_show_brightness", 1));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "sysui_qs_fancy_anim", 1));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "sysui_qs_move_whole_rows", 1));
        assertTrue(DebugLog.debug);
        assertFalse(DebugLog.analyticsEnabled);
        PackageManager pm = app.getPackageManager();
        ComponentName zero = new ComponentName(app, CQSTileService0.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(zero));
        // A second click disables tile service 0, while the enabled state of service 3 is checked
        // next and stays enabled; of the two, only service 3 is in the tile list set above.
        f.findPreference("dontDeleteTiles").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(zero));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, CQSTileService3.class)));
        // Clicked again after the asserts, so the static DebugLog fields, which outlive this
        // activity, are toggled a second time.
        f.findPreference("debug").performClick();
        f.findPreference("disableAnalytics").performClick();

        f.findPreference("contractResetDay").performClick();
        // Row index 4 is the fifth choice, stored as the string "5".
        pickItem(4);
        assertEquals("5", prefs.getString("contractResetDay", "1"));
        f.findPreference("widgetClickDelay").performClick();
        // Row index 3 is stored as the int 500, under "widget_delay" rather than the preference's
        // own key.
        pickItem(3);
        assertEquals(500, prefs.getInt("widget_delay", 10));

        RangeBar bar = (RangeBar) f.getListView().findViewById(R.id.rangebar);
        bar.setSeekPinByValue(4);
        // The quick tile count is written only after a delay, so the looper's clock is advanced
        // 600 ms before checking it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(4, Settings.Secure.getInt(app.getContentResolver(), "sysui_qqs_count", 0));
    }

    @Test
    public void addScreensLeftBeforeTheTileIsAddedStopWatchingTheTileList() {
        ActivityController<AddRemoveNativeTileActivity> n = Robolectric.buildActivity(AddRemoveNativeTileActivity.class,
                new Intent(app, AddRemoveNativeTileActivity.class).putExtra("tile", 3)).setup();
        // Both add screens are backed out of and destroyed before their tile ever appears in the
        // list.
        n.get().onBackPressed();
        n.pause().stop().destroy();
        ActivityController<AddRemoveLegacyTileActivity> l = Robolectric.buildActivity(AddRemoveLegacyTileActivity.class,
                new Intent(app, AddRemoveLegacyTileActivity.class).putExtra("id", 4)).setup();
        l.get().onBackPressed();
        l.pause().stop().destroy();
        // Adds both tiles at once; each screen, had it still been watching, would open the editor
        // here.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi," + SPEC + ",intent(CUSTOMTILE4)");
        ShadowLooper.idleMainLooper();
        // Nothing was started anywhere in the application, so neither destroyed screen reacted to
        // the change.
        assertNull(shadowOf(app).getNextStartedActivity()); // neither screen opens the editor
    }

    @Test
    public void keepAllTilesOffWithoutTileListAndTileCountSavedAfterLeaving() {
        RuntimeEnvironment.setQualifiers("h3000dp");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("isSecure", true)).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Two clicks on a fresh settings screen with no tile list written still end with service 0
        // disabled.
        f.findPreference("dontDeleteTiles").performClick();
        f.findPreference("dontDeleteTiles").performClick();
        ComponentName zero = new ComponentName(app, CQSTileService0.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(zero));
        ((RangeBar) f.getListView().findViewById(R.id.rangebar)).setSeekPinByValue(4);
        // The activity is destroyed before the delayed count write is due, and the write is still
        // expected to land.
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(4, Settings.Secure.getInt(app.getContentResolver(), "sysui_qqs_count", 0));
    }

    @Test
    public void aboutOpensLicencesLinksAndMailsTheReportWithItsLog() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        ((View) find(root, a.getString(R.string.licences)).getParent().getParent()).performClick();
        // The licences row is clicked through the grandparent of its title text, the clickable
        // row, and is expected to open a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Each link row must start an ACTION_VIEW intent with an http or https address.
        for (String link : new String[]{a.getString(R.string.privacy_policy), a.getString(R.string.join_google), a.getString(R.string.twitter_follow)}) {
            ((View) find(root, link).getParent().getParent()).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
        }

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Uses a real background thread for this part, so the report task runs concurrently with
        // the test and has to be waited for.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ((View) find(root, a.getString(R.string.email_report)).getParent().getParent()).performClick();
        assertEquals(a.getString(R.string.send_log), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = null;
        // Polls every 20 ms, up to 300 times, idling the main looper each time so the task's
        // result can start the chooser; if it never appears, chooser stays null and the next line
        // fails.
        for (int i = 0; i < 300 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(a).getNextStartedActivity();
        }
        // The chooser wraps the actual mail intent, which must carry a subject containing "(" and
        // a stream pointing to a log file that exists.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("("));
        android.net.Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new java.io.File(log.getPath()).exists());
    }

    @Test
    public void adbGuideShowsTheGrantCommand() {
        ADBGuideActivity a = Robolectric.buildActivity(ADBGuideActivity.class).setup().get();
        // The guide text is the first child of the first view inside the content frame, and it
        // must include the full pm grant command for the app's package.
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString()
                .contains("pm grant com.quinny898.app.customquicksettings android.permission.WRITE_SECURE_SETTINGS"));
    }
}
