/*
 * Tests run the Tasker/Locale plug-in screens the way the host does: each editor opens with
 * EDIT_SETTING and returns a bundle, and a FIRE_SETTING broadcast of that bundle has to change a
 * live tile. Setup writes tile 3 with actions "One" and "Two", puts CQSTileService3 in the
 * quick-settings tile list, runs AsyncTask work inline and starts the service listening, so
 * getQsTile shows each change. edit() opens an editor (optionally with a previous bundle) and
 * returns its preference screen. choose() picks a dialog list item, done() presses the done
 * preference and reads the bundle, and fire() broadcasts it.
 */
package com.quinny898.app.customquicksettings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.Tile;
import com.quinny898.app.customquicksettings.TilePickerAction;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService3;
import com.quinny898.app.customquicksettings.tileservices.NativeTileServiceTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Locale/Tasker plug-in driven as the host drives it: EDIT_SETTING, then FIRE_SETTING with the saved bundle. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    /**
     * The same key carries the bundle in all three places: into an editor, out of it, and in the
     * fire broadcast.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    final Application app = RuntimeEnvironment.getApplication();
    CQSTileService3 service;
    AppCompatActivity editor;

    @Before
    public void setUp() throws Exception {
        // Tile id 3 is what choosing the first tile entry later yields as the bundle's tileId; the
        // two actions give the labels "One" and "Two".
        NativeTileServiceTest.writeTile(app, 3, NativeTileServiceTest.action("One", false, "", "", "", 0),
                NativeTileServiceTest.action("Two", false, "", "", "", 0));
        // Puts CQSTileService3 in the system tile list next to wifi, using the custom(component)
        // form.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles",
                "wifi,custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService3)");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(CQSTileService3.class).create().get();
        // The service is created and told it is listening before any fire, so getQsTile returns
        // the tile that the broadcasts update.
        service.onStartListening();
    }

    private PreferenceScreen edit(Class<? extends AppCompatActivity> c, Bundle previous) {
        Intent i = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        if (previous != null) i.putExtra(BUNDLE, previous);
        editor = Robolectric.buildActivity(c, i).setup().get();
        // The preference fragment is read only after posted main-thread work has run, and the
        // screen it returns is what every test indexes into.
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragmentCompat) editor.getSupportFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private void choose(Preference p, int which) {
        p.performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Selection is made by index, so the item text is empty and a throwaway View stands in for
        // the clicked row.
        d.onItemSelected(d, new View(app), which, "", false);
    }

    private Bundle done(PreferenceScreen ps, int index) {
        ps.getPreference(index).performClick();
        // done() fails unless the editor has finished with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getBundleExtra(BUNDLE);
    }

    private void fire(Bundle saved) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(BUNDLE, saved));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void taskerActivityEditsLabelAndStateOfTile() {
        PreferenceScreen ps = edit(TaskerActivity.class, null);
        // With no tile chosen yet, the done preference (position 3) is disabled.
        assertFalse(ps.getPreference(3).isEnabled());
        choose(ps.getPreference(0), 0);
        ps.getPreference(1).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText("Busy");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Toggles the state preference, so the saved bundle carries state true.
        ps.getPreference(2).performClick();
        Bundle saved = done(ps, 3);
        assertEquals(3, saved.getInt("tileId"));
        assertEquals("Busy", saved.getString("title"));
        assertTrue(saved.getBoolean("state"));

        // Reopening with the saved bundle must restore the tile summary, title, toggle and an
        // enabled done.
        ps = edit(TaskerActivity.class, saved);
        assertEquals("One", ps.getPreference(0).getSummary());
        assertEquals("Busy", ps.getPreference(1).getSummary());
        assertTrue(((TwoStatePreference) ps.getPreference(2)).isChecked());
        assertTrue(ps.getPreference(3).isEnabled());

        fire(saved);
        assertEquals("Busy", service.getQsTile().getLabel());
        // After firing, the tile shows the saved title and ends STATE_INACTIVE, as asserted.
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, service.getQsTile().getState());
    }

    @Test
    public void taskerActionActivitySwitchesTileAction() {
        PreferenceScreen ps = edit(TaskerActionActivity.class, null);
        choose(ps.getPreference(0), 0);
        // Action position 1 is saved as action 1; firing it shows "Two", the label of the second
        // action written in setup.
        choose(ps.getPreference(1), 1);
        Bundle saved = done(ps, 2);
        assertEquals(3, saved.getInt("tileId"));
        assertEquals(1, saved.getInt("action"));
        assertTrue(edit(TaskerActionActivity.class, saved).getPreference(2).isEnabled());

        fire(saved);
        assertEquals("Two", service.getQsTile().getLabel());
    }

    @Test
    public void taskerActionWithUnlistedTileKeepsDoneOffAndIgnoresActionTap() {
        // Tile 7 was never written, so the previous bundle refers to a tile that is not listed.
        Bundle gone = new Bundle();
        gone.putInt("tileId", 7);
        gone.putInt("action", 0);
        PreferenceScreen ps = edit(TaskerActionActivity.class, gone);
        ps.getPreference(1).performClick();
        assertFalse(ps.getPreference(2).isEnabled());
    }

    @Test
    public void taskerScreensLoadedAfterLeavingStillGetTheirFragment() {
        for (Class<? extends AppCompatActivity> c : Arrays.asList(TaskerActivity.class, TaskerActionActivity.class)) {
            List<Runnable> loads = new ArrayList<>();
            // Each load is queued instead of run, so both activities go through their lifecycle
            // before any load finishes.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            Intent i = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
            ActivityController<? extends AppCompatActivity> a = Robolectric.buildActivity(c, i).setup();
            // The first activity is paused, saves its state and stops before its load completes.
            a.pause().saveInstanceState(new Bundle()).stop();
            // A second screen is destroyed while its load is still pending; running that load
            // afterwards must not throw.
            Robolectric.buildActivity(c, i).setup().pause().stop().destroy(); // closed while loading
            for (Runnable load : loads) load.run();
            ShadowLooper.idleMainLooper();
            // Although state was already saved, the stopped activity still ends up with its
            // preference fragment.
            assertNotNull(a.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
        }
    }

    @Test
    public void tilePickerActionReturnsBundleForOldTile() {
        // This tile is expected to come back as tileId 0 in the picker's bundle.
        new Tile("Old tile", 0, "settings", "1", "", "1", "", "", "false", "false").save();
        Bundle previous = new Bundle();
        previous.putString("title", "Renamed");
        previous.putBoolean("state", false);
        previous.putBoolean("visible", true);
        Activity a = Robolectric.buildActivity(TilePickerAction.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, previous)).setup().get();
        // The fab returns a bundle that carries over the previous bundle's title and state for the
        // chosen tile.
        a.findViewById(com.quinny898.app.customquicksettings.R.id.fab).performClick();
        Bundle saved = shadowOf(a).getResultIntent().getBundleExtra(BUNDLE);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Renamed", saved.getString("title"));
        assertFalse(saved.getBoolean("state"));
        assertEquals(0, saved.getInt("tileId"));
    }
}
