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
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    static final String SPEC = "custom(com.quinny898.app.customquicksettings/.tileservices.CQSTileService3)";

    String tiles() {
        return Settings.Secure.getString(app.getContentResolver(), "sysui_qs_tiles");
    }

    @Test
    public void rearrangeReordersSwipesWithUndoAndSaves() {
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,bt,cell");
        RearrangeActivity a = Robolectric.buildActivity(RearrangeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        ValueListener adapter = (ValueListener) list.getAdapter();
        adapter.onRangeChanged(0, 1);
        adapter.onValueChanged(2);
        assertEquals(2, list.getAdapter().getItemCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals("bt,wifi", tiles());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals("default", tiles());
    }

    @Test
    public void nativeSlotIsEnabledThenOpensEditorAndDeleteDisablesIt() {
        Intent add = new Intent(app, AddRemoveNativeTileActivity.class).putExtra("tile", 3);
        AddRemoveNativeTileActivity a = Robolectric.buildActivity(AddRemoveNativeTileActivity.class, add).setup().get();
        ComponentName c = new ComponentName(app, CQSTileService3.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(c));
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi," + SPEC);
        ShadowLooper.idleMainLooper();
        assertEquals("tile_3.json", shadowOf(a).getNextStartedActivity().getStringExtra("fileName"));
        assertTrue(a.isFinishing());
        Robolectric.buildActivity(AddRemoveNativeTileActivity.class, new Intent(add).putExtra("delete", true)).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(c));
    }

    @Test
    public void editSlotFinishesWhenItsTileServiceAnswersTheCheck() {
        Intent edit = new Intent(app, AddRemoveNativeTileActivity.class).putExtra("tile", 3).putExtra("edit", true);
        AddRemoveNativeTileActivity a = Robolectric.buildActivity(AddRemoveNativeTileActivity.class, edit).setup().get();
        Intent check = shadowOf(app).getNextStartedService();
        assertTrue(check.getBooleanExtra("check", false));
        Robolectric.buildService(CQSTileService3.class, check).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void legacyTileIsAddedThroughTheTuner() {
        Intent start = new Intent(app, AddRemoveLegacyTileActivity.class).putExtra("id", 4);
        AddRemoveLegacyTileActivity a = Robolectric.buildActivity(AddRemoveLegacyTileActivity.class, start).setup().get();
        a.findViewById(R.id.buttonStart).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CUSTOMTILE4", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.android.systemui.tuner.TunerActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,intent(CUSTOMTILE4)");
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(TileConfigActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("tile_4.json", editor.getStringExtra("fileName"));
    }

    @Test
    public void settingsWriteTheirSystemSettings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("isSecure", true)).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat fancy = (SwitchPreferenceCompat) f.findPreference("fancyAnimation");
        fancy.getOnPreferenceChangeListener().onPreferenceChange(fancy, false);
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "sysui_qs_fancy_anim", 1));
    }

    @Test
    public void aboutListsCardsAndOpensLicences() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        LinearLayout column = (LinearLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ViewGroup licences = (ViewGroup) column.getChildAt(1);
        assertEquals(a.getString(R.string.licences), ((TextView) ((ViewGroup) licences.getChildAt(1)).getChildAt(0)).getText().toString());
        licences.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adbGuideShowsTheGrantCommand() {
        ADBGuideActivity a = Robolectric.buildActivity(ADBGuideActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString()
                .contains("pm grant com.quinny898.app.customquicksettings android.permission.WRITE_SECURE_SETTINGS"));
    }
}
