/*
 * Exercises MainActivity and the screens it opens, under Robolectric. setUp runs AsyncTasks on a
 * real thread pool and hands the app a billing binder. Each test seeds tile files through
 * writeTile and the sysui_qs_tiles secure setting. startMain then marks the intro as seen and
 * polls until the startup checks settle, and the test reads the result from the tile list, the
 * latest dialog and the queue of started intents. Tests that force SDK_INT to 23 reach the
 * intent-based and property-detected paths, and tearDown puts SDK_INT back afterwards.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.quinny898.app.customquicksettings.activities.AddRemoveLegacyTileActivity;
import com.quinny898.app.customquicksettings.activities.AddRemoveNativeTileActivity;
import com.quinny898.app.customquicksettings.activities.PermissionActivity;
import com.quinny898.app.customquicksettings.activities.SettingsActivity;
import com.quinny898.app.customquicksettings.tileservices.CQSTileService0;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String PKG = "com.quinny898.app.customquicksettings";
    /**
     * The start of a sysui_qs_tiles entry for one of the app's numbered tile services. Callers
     * append the number and ")", so NATIVE + "0)" names CQSTileService0.
     */
    static final String NATIVE = "custom(" + PKG + "/.tileservices.CQSTileService";
    Application app;
    ActivityController<MainActivity> main;
    /**
     * Read when the test instance is created, before any test overrides it, so tearDown can
     * restore the real level.
     */
    int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Swaps in a real thread pool so background tasks run on other threads, while await idles
        // the main looper to deliver their results.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Every test starts with this default service; ownedProPurchaseHidesTheProItem binds a
        // different one over it.
        bindBilling(new InAppBillingService());
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Does what the system does on bindService: hands the app the billing service's binder. */
    void bindBilling(InAppBillingService service) {
        // The shadow hands the binder only to a bindService call whose intent matches this one, so
        // the action and the package both have to agree.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PKG, InAppBillingService.class.getName()), service.onBind(bind));
    }

    /**
     * Polls up to 300 times, sleeping 20 ms after each idle, which is about 6 seconds. A timeout
     * is silent and leaves the assertions that follow to fail. The final idle flushes anything
     * posted after the last check.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    void introShown() {
        // This is the flag that finishing the intro stores, as the first test asserts; with it
        // set, MainActivity does not redirect to the intro.
        app.getSharedPreferences(PKG + "_intro", 0).edit().putBoolean("shown", true).commit();
    }

    void writeTile(int n, String json) throws Exception {
        // Files are named tile_N.json in the app's files directory, and FileWriter replaces any
        // earlier contents.
        FileWriter w = new FileWriter(new File(app.getFilesDir(), "tile_" + n + ".json"));
        w.write(json);
        w.close();
    }

    /**
     * One tile action as JSON, with %s as its label. Tile files hold a JSON array of these; the
     * list row shows the first label and an action count such as "1/2".
     */
    static final String ACTION = "{\"label\":\"%s\",\"iconType\":1,\"iconExtra\":\"wifi\",\"greyed\":false,"
            + "\"shortClickType\":\"website\",\"shortClickExtra\":\"http://a.example\",\"longClickType\":\"\","
            + "\"longClickExtra\":\"\",\"switchList\":\"\",\"switchExtra\":0,\"switchExtraName\":\"\"}";

    /** Starts the main screen and waits until the startup checks have run. */
    MainActivity startMain() throws Exception {
        introShown();
        // Keeps the controller in main so a test can later drive pause, stop and destroy.
        final MainActivity a = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView r = a.findViewById(R.id.recyclerView);
                // Startup counts as done in any of three cases: the activity finished; the list
                // has an adapter and the latest dialog has closed; or a showing dialog has text
                // other than the loading message.
                return a.isFinishing() || (r.getAdapter() != null && ShadowDialog.getLatestDialog() != null
                        && !ShadowDialog.getLatestDialog().isShowing()) || dialogText() != null && !dialogText().equals(a.getString(R.string.loading));
            }
        });
        return a;
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is not a MaterialDialog, or when it is not
        // showing; it also returns null when the dialog has no content view.
        if (!(d instanceof MaterialDialog) || !d.isShowing()) return null;
        TextView c = ((MaterialDialog) d).getContentView();
        return c == null ? null : c.getText().toString();
    }

    static MaterialDialog dialog() {
        // The cast throws if the latest dialog is not a MaterialDialog, so callers use this only
        // after dialogText has shown one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    Intent nextStarted(Activity a, Class<?> c) {
        Intent i;
        // Intents that do not match are taken off the queue as well, so a later call cannot find
        // them.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    @Test
    public void firstStartShowsIntroAndFinishingItOpensTheMainScreen() {
        // Nothing marks the intro as shown here, so MainActivity finishes at once and starts the
        // intro.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());

        AppIntroActivity a = Robolectric.buildActivity(AppIntroActivity.class, intro).setup().get();
        // Done stores the shown flag and starts MainActivity, so the second build stays open and
        // shows the add button.
        a.onDonePressed();
        assertTrue(app.getSharedPreferences(PKG + "_intro", 0).getBoolean("shown", false));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(second.isFinishing());
        assertNotNull(second.findViewById(R.id.fab));
    }

    @Test
    public void listsNativeTilesFromSettingAndFilesAndEnablesTheirServices() throws Exception {
        // Tile 0 holds two actions, hence "1/2"; tile 1 has no file and is expected to show as
        // unconfigured.
        writeTile(0, "[" + String.format(ACTION, "Web") + "," + String.format(ACTION, "Second") + "]");
        // The wifi entry is not one of the app's tiles, so only the two custom entries make rows.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi," + NATIVE + "0)," + NATIVE + "1)");
        MainActivity a = startMain();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 2);
        // The RecyclerView binds no rows until it is measured and laid out, and only then does
        // getChildAt return views.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Web", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(a.getString(R.string.action, "1/2"), ((TextView) row.findViewById(R.id.actionCount)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.subtitle)).getText().length() > 0);
        assertEquals(a.getString(R.string.unconfigured_tile),
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.placeholder).getVisibility());
        // Listing tile 0 is expected to have enabled the CQSTileService0 component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, CQSTileService0.class)));
    }

    @Test
    public void emptyListShowsPlaceholderAndMissingPermissionOpensPermissionScreen() throws Exception {
        // Nothing is seeded and no permission is granted, so the list stays empty and startup goes
        // to the permission screen.
        MainActivity a = startMain();
        await(() -> a.findViewById(R.id.placeholder).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.placeholder).getVisibility());
        assertNotNull(nextStarted(a, PermissionActivity.class));
    }

    @Test
    public void unsupportedModeShowsIncompatibleDialogAndTryAnywaySetsBypass() throws Exception {
        // At SDK 23 with no bypass stored, the incompatible dialog appears; its negative button
        // leads to a warning whose positive button stores the bypass.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        MainActivity a = startMain();
        assertEquals(a.getString(R.string.incompatible_c), dialogText());
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(a.getString(R.string.warning_bypass), dialogText());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(app.getSharedPreferences(PKG + "_bypass", 0).getBoolean("bypass", false));
    }

    @Test
    public void intentModeAddsSysuiTileAndOpensEditor() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        app.getSharedPreferences(PKG + "_bypass", 0).edit().putBoolean("bypass", true).commit();
        // The stored bypass skips the incompatible dialog, and the granted permission lets the app
        // write the secure setting itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Slot 0 is taken, so adding should append intent(CUSTOMTILE1) and open the editor on
        // tile_1.json.
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", "wifi,intent(CUSTOMTILE0)");
        writeTile(0, "[" + String.format(ACTION, "Zero") + "]");
        MainActivity a = startMain();
        await(() -> ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        a.findViewById(R.id.fab).performClick();
        assertEquals(a.getString(R.string.warning_tile_add), dialogText()); // no SystemUI default list here
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Settings.Secure.getString(app.getContentResolver(), "sysui_qs_tiles").endsWith(",intent(CUSTOMTILE1)"));
        assertEquals("tile_1.json", nextStarted(a, TileConfigActivity.class).getStringExtra("fileName"));
    }

    @Test
    public void intentModeWithoutSecureSettingsAddsThroughTheTunerWizard() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        app.getSharedPreferences(PKG + "_bypass", 0).edit().putBoolean("bypass", true).commit();
        // No secure-settings permission is granted, so adding is expected to go through
        // AddRemoveLegacyTileActivity; id 0 is the first number when no intent tiles exist.
        app.getSharedPreferences(PKG + "_accessibility", 0).edit().putBoolean("enabled", true).commit();
        MainActivity a = startMain();
        // Closes a startup dialog through its negative button, if one is showing, before the add
        // button is used.
        if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        a.findViewById(R.id.fab).performClick();
        assertEquals(0, nextStarted(a, AddRemoveLegacyTileActivity.class).getIntExtra("id", -1));
    }

    @Test
    public void cmModeListsEveryTileFileAndAddOpensTheEditor() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        // The override makes the app detect this platform; reset in finally keeps it from reaching
        // other tests even when an assertion fails.
        ShadowSystemProperties.override("ro.cm.build.version.plat.sdk", "5");
        try {
            writeTile(0, "[" + String.format(ACTION, "Zero") + "]");
            // Files 0 and 2 are both listed without any setting entry, and adding picks the
            // missing number 1.
            writeTile(2, "[" + String.format(ACTION, "Two") + "]");
            MainActivity a = startMain();
            RecyclerView list = a.findViewById(R.id.recyclerView);
            await(() -> list.getAdapter().getItemCount() == 2);
            assertEquals(2, list.getAdapter().getItemCount());
            if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
            a.findViewById(R.id.fab).performClick();
            assertEquals("tile_1.json", nextStarted(a, TileConfigActivity.class).getStringExtra("fileName"));
        } finally {
            ShadowSystemProperties.reset();
        }
    }

    @Test
    public void nativeModeAddOpensSlotScreenAndTwentyTilesHitTheLimit() throws Exception {
        StringBuilder spec = new StringBuilder("wifi");
        for (int i = 0; i < 20; i++) {
            // All 20 slots are in the setting but file 3 is skipped, so the list still counts 20
            // rows and the add button reports the limit.
            if (i != 3) writeTile(i, "[" + String.format(ACTION, "T" + i) + "]");
            spec.append(",").append(NATIVE).append(i).append(")");
        }
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", spec.toString());
        MainActivity a = startMain();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 20);
        if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        a.findViewById(R.id.fab).performClick();
        assertEquals(a.getString(R.string.tile_limit_c), dialogText());
        dialog().dismiss();

        // Dropping tile 19 from both the file and the setting frees its slot. 19 is the only
        // number from 0 to 19 no longer in the setting, so the slot screen gets 19.
        new File(app.getFilesDir(), "tile_19.json").delete();
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", spec.toString().replace("," + NATIVE + "19)", ""));
        // The list shrinks without a restart, because the activity observes the sysui_qs_tiles
        // setting.
        await(() -> list.getAdapter().getItemCount() == 19);
        a.findViewById(R.id.fab).performClick();
        assertEquals(19, nextStarted(a, AddRemoveNativeTileActivity.class).getIntExtra("tile", -1));
    }

    @Test
    public void tapEditsAndDeletePassesTheTileNumber() throws Exception {
        writeTile(5, "[" + String.format(ACTION, "Five") + "]");
        Settings.Secure.putString(app.getContentResolver(), "sysui_qs_tiles", NATIVE + "5)");
        MainActivity a = startMain();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);
        if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // A tap on a row opens the editor on that tile's file.
        list.getChildAt(0).performClick();
        assertEquals("tile_5.json", nextStarted(a, TileConfigActivity.class).getStringExtra("fileName"));

        assertTrue("long press consumed, so no tap follows", list.getChildAt(0).performLongClick());
        // The dialog's own list also needs a measure and layout before its first row can be
        // clicked, which leads to the delete confirmation naming the tile.
        dialog().getRecyclerView().measure(500, 500);
        dialog().getRecyclerView().layout(0, 0, 500, 500);
        dialog().getRecyclerView().getChildAt(0).performClick();
        assertEquals(a.getString(R.string.delete_tile_x, "Five"), dialogText());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting goes through AddRemoveNativeTileActivity with the delete flag and the tile
        // number 5, and the row then drops out of the list.
        Intent del = nextStarted(a, AddRemoveNativeTileActivity.class);
        assertTrue(del.getBooleanExtra("delete", false));
        assertEquals(5, del.getIntExtra("tile", -1));
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void closingTheMainScreenReleasesItsListeners() throws Exception {
        MainActivity a = startMain();
        if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        // The open screen holds a receiver for TILE_MAIN_UPDATE. Destroying it must unregister
        // that receiver and the content observer on sysui_qs_tiles.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(PKG + ".intent.TILE_MAIN_UPDATE")).isEmpty());
        main.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PKG + ".intent.TILE_MAIN_UPDATE")).isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.Secure.getUriFor("sysui_qs_tiles")).isEmpty());
    }

    @Test
    public void oldTileListGivesNewTilesAFreeIdAndConsumesLongPress() {
        // Tile rows go into tiles.db. Ids 5 and 4 are saved out of order, next to a -1 system row,
        // and the new tile's expected id 6 is one past the largest stored id.
        Tile.deleteAll(Tile.class);
        new Tile("Five", 5, "wifi", "0", "", "0", "", "", "false", "false").save();
        new Tile("Four", 4, "wifi", "0", "", "0", "", "", "false", "false").save(); // rows reordered
        new Tile("Wi-Fi", -1, "wifi", "-1", "wifi", "", "", "", "false", "false").save(); // system tile
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        ConfigActivityFragment f = new ConfigActivityFragment();
        // commitNow attaches the fragment right away, so newTile can run without idling; the
        // activity is only created, never resumed.
        a.getFragmentManager().beginTransaction().add(f, "old").commitNow();
        f.newTile(false, false, true);
        assertEquals(6, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("id", -1));
        RecyclerView list = f.getView().findViewById(R.id.list);
        // A true return means the long press was consumed, so no tap follows it.
        assertTrue("long press consumed", f.adapter.onCreateViewHolder(list, 0).itemView.performLongClick());
    }

    @Test
    public void oldDatabaseIsExportedToTileFilesAndRemoved() throws Exception {
        // Saving the Tile creates tiles.db. Startup is expected to export tile 2 to tile_2.json
        // and then delete the database.
        new Tile("Old tile", 2, "wifi", "0", "", "0", "", "", "false", "false").save();
        assertTrue(app.getDatabasePath("tiles.db").exists());
        startMain();
        await(() -> new File(app.getFilesDir(), "tile_2.json").exists() && !app.getDatabasePath("tiles.db").exists());
        assertTrue(new File(app.getFilesDir(), "tile_2.json").exists());
        assertFalse(app.getDatabasePath("tiles.db").exists());
    }

    @Test
    public void menuOpensSettingsAndBuyProStaysUnpaid() throws Exception {
        MainActivity a = startMain();
        if (dialogText() != null) dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        // RoboMenu lets the options menu be inflated and queried without a real action bar.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertNotNull(nextStarted(a, SettingsActivity.class));
        a.onOptionsItemSelected(menu.findItem(R.id.action_pro));
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) assertNotEquals(1001, r.requestCode);
        Menu again = new RoboMenu(a);
        a.onCreateOptionsMenu(again);
        assertTrue(again.findItem(R.id.action_pro).isVisible());
    }

    @Test
    public void ownedProPurchaseHidesTheProItem() throws Exception {
        // The stub's getPurchases reports one entry, "pro", in each of the three lists. With it
        // bound, the pro menu item is expected to be hidden.
        bindBilling(new InAppBillingService() {
            @Override
            public android.os.IBinder onBind(Intent intent) {
                return new IInAppBillingService.Stub() {
                    public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return null; }

                    public Bundle getPurchases(int v, String p, String t, String c) {
                        Bundle b = new Bundle();
                        ArrayList<String> one = new ArrayList<>();
                        one.add("pro");
                        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", one);
                        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", one);
                        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", one);
                        return b;
                    }
                };
            }
        });
        MainActivity a = startMain();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_pro).isVisible());
    }
}
