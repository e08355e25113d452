/*
 * Robolectric tests that run native quick settings tile services and check what the system would
 * see. Each test first writes a tile_N.json action list with writeTile, building each entry with
 * action. It then builds the matching CQSTileServiceN and calls onStartListening and onClick as
 * the system would. Between calls it advances the main looper, so delayed clicks and broadcasts
 * can run, before reading the Tile and the started activities. PreNTilesTest reuses action and
 * writeTile, which is why both are public and static.
 */
package com.quinny898.app.customquicksettings.tileservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A native tile as the system runs it: CQSTileServiceN bound, listening and tapped. */
@RunWith(RobolectricTestRunner.class)
public class NativeTileServiceTest {
    /**
     * Used both as the switchList of the switch-synced actions and as the broadcast action that
     * reports their state.
     */
    static final String WIFI = "com.quinny898.app.customquicksettings.action.WIFI";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both click types are settingsIntent, so the click extras are activity actions the tests
     * expect to see started. In these tests greyed false is expected to show as STATE_ACTIVE and
     * true as STATE_INACTIVE. switchExtra is the value of the "state" extra that selects this
     * action; an empty switchList marks a plain action.
     */
    public static JSONObject action(String label, boolean greyed, String shortExtra, String longExtra, String switchList, int switchExtra) throws Exception {
        return new JSONObject().put("label", label).put("iconType", 1).put("iconExtra", "settings").put("greyed", greyed)
                .put("shortClickType", "settingsIntent").put("shortClickExtra", shortExtra)
                .put("longClickType", "settingsIntent").put("longClickExtra", longExtra)
                .put("shortCollapse", false).put("longCollapse", false)
                .put("switchList", switchList).put("switchExtra", switchExtra).put("switchExtraName", "state");
    }

    /**
     * The number n must match the service class under test, because CQSTileServiceN is expected to
     * read tile_N.json. FileWriter truncates, so an existing file for n is replaced. Actions keep
     * their argument order, and the first is the one shown first.
     */
    public static void writeTile(Application app, int n, JSONObject... actions) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : actions) a.put(o);
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "tile_" + n + ".json"))) {
            w.write(a.toString());
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next start in
     * order, or null once none is left.
     */
    private String nextActivityAction() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getAction();
    }

    @Test
    public void showsTileFileAndRunsShortThenLongClick() throws Exception {
        writeTile(app, 3, action("One", false, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "", 0),
                action("Two", true, "android.settings.SOUND_SETTINGS", "android.settings.DISPLAY_SETTINGS", "", 0));
        CQSTileService3 service = Robolectric.buildService(CQSTileService3.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals("One", tile.getLabel());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertNotNull(tile.getIcon());

        // A single tap starts nothing at once; the short action only runs once 300 ms of looper
        // time have passed.
        service.onClick();
        assertNull(nextActivityAction());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("android.settings.WIFI_SETTINGS", nextActivityAction());
        // After the short click the tile has moved on to the second action. That action is greyed,
        // so it shows as inactive.
        assertEquals("Two", tile.getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // Two taps with no looper time between them count as a long click on the current action.
        // Here that is Two, so Two's long extra, DISPLAY_SETTINGS, starts at once.
        service.onClick();
        service.onClick();
        assertEquals("android.settings.DISPLAY_SETTINGS", nextActivityAction());
        // A second of looper time passes and still nothing starts: the double tap left no short
        // click pending.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(nextActivityAction());
    }

    @Test
    public void switchSyncedTileFollowsStateBroadcast() throws Exception {
        writeTile(app, 4, action("Wifi off", true, "", "", WIFI, 0), action("Wifi on", false, "", "", WIFI, 1));
        CQSTileService4 service = Robolectric.buildService(CQSTileService4.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();

        // A state extra of 1 matches the switchExtra of "Wifi on", so that action is shown. Idling
        // the looper below delivers the broadcast.
        app.sendBroadcast(new Intent(WIFI).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals("Wifi on", tile.getLabel());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        app.sendBroadcast(new Intent(WIFI).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Wifi off", tile.getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }

    @Test
    public void clickBeforeListeningRunsTheActionAndExternalStateIsShown() throws Exception {
        writeTile(app, 5, action("Five", false, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "", 0));
        CQSTileService5 service = Robolectric.buildService(CQSTileService5.class).create().get();
        // Clicked before onStartListening, the tile is expected to run its first action's short
        // click anyway.
        service.onClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("android.settings.WIFI_SETTINGS", nextActivityAction());

        service.onStartListening();
        // Sets the tile inactive from outside, even though action Five is not greyed. The tile is
        // named by the string "5" under the "tile" extra.
        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TASKER").putExtra("tile", "5").putExtra("active", false));
        ShadowLooper.idleMainLooper();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
    }
}
