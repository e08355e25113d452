/*
 * Drives the older tile path end to end under Robolectric. Tile rows saved in setUp are published
 * by BootCompletedReceiver, or by TileUpdateService when TileUpdateReceiver starts it, as
 * broadcasts whose action is CUSTOMTILE plus the tile id. Each broadcast carries a label, an icon,
 * visibility and onClick/onLongClick PendingIntents. The helpers read those broadcasts back from
 * the shadow application, and setting changes are pushed to the registered observers by hand so
 * that republishing can be checked. Sending the stored PendingIntents reaches the CLICK receiver,
 * which opens a website or flips a global or system setting.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.Settings;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

/** The older Sugar-ORM tiles published as SystemUI broadcast tiles, and their CLICK receiver. */
@RunWith(RobolectricTestRunner.class)
public class OldBroadcastTilesTest {
    /**
     * Action that every published tile's onClick PendingIntent must wrap, and the action
     * CQSTileService3 broadcasts when clicked; assertPublished and the native-tile test both
     * compare against it.
     */
    private static final String CLICK = "com.quinny898.app.customquicksettings.CLICK";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears stored tiles so each test starts from exactly the three rows below, whose ids 1
        // to 3 match the CUSTOMTILE1 to CUSTOMTILE3 actions the tests look for.
        Tile.deleteAll(Tile.class);
        // The tests expect these clicks: tile 1 (type "2" with a URL) opens that URL, tile 2 (type
        // "5", extra "1") flips airplane mode, and tile 3 (type "4", extra "7") flips automatic
        // brightness, while tile 3's long-click fields ("2" and the long URL) open the long URL.
        new Tile("Web", 1, "plus", "2", "https://example.org/", "0", "", "site", "false", "true").save();
        new Tile("Plane", 2, "airplane", "5", "1", "0", "", "toggle", "false", "false").save();
        new Tile("Auto", 3, "brightness_auto", "4", "7", "2", "https://example.org/long", "toggle", "false", "false").save();
    }

    /**
     * Filters every broadcast the application has sent so far by action, keeping send order, so
     * the last element is the newest publish of that tile.
     */
    private List<Intent> published(String tag) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (tag.equals(i.getAction())) out.add(i);
        return out;
    }

    private void assertPublished(String tag, String label, String type) {
        List<Intent> sent = published(tag);
        assertTrue(tag, sent.size() > 0);
        // Only the newest publish is checked, because a tile is sent again whenever its setting
        // changes.
        Intent tile = sent.get(sent.size() - 1);
        assertEquals(label, tile.getStringExtra("label"));
        assertTrue(tile.getBooleanExtra("visible", false));
        // Either icon form passes: a nonzero drawable resource id or encoded bitmap bytes.
        assertTrue(tile.getIntExtra("iconId", 0) != 0 || tile.getByteArrayExtra("iconBitmap") != null);
        // getSavedIntent exposes the Intent wrapped in the PendingIntent, so its action and type
        // extra can be read without sending it.
        Intent click = shadowOf((PendingIntent) tile.getParcelableExtra("onClick")).getSavedIntent();
        assertEquals(CLICK, click.getAction());
        assertEquals(type, click.getStringExtra("type"));
        assertNotNull(shadowOf((PendingIntent) tile.getParcelableExtra("onLongClick")).getSavedIntent().getStringExtra("type"));
    }

    private void fireObservers(android.net.Uri uri) {
        // Calls dispatchChange on each observer registered for the uri, then drains the main
        // looper so any work they post, such as a republish, has run before the caller asserts.
        for (ContentObserver o : shadowOf(app.getContentResolver()).getContentObservers(uri)) o.dispatchChange(false, uri);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootPublishesEveryTileAndTogglesFollowTheirSetting() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertPublished("CUSTOMTILE1", "Web", "2");
        assertPublished("CUSTOMTILE2", "Plane", "5");
        assertPublished("CUSTOMTILE3", "Auto", "4");
        // Counts publishes of tile 2 before airplane mode flips, so the check below shows the
        // observer caused at least one new broadcast.
        int before = published("CUSTOMTILE2").size();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        fireObservers(Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(published("CUSTOMTILE2").size() > before);
    }

    @Test
    public void updateBroadcastRepublishesThroughTheService() {
        new TileUpdateReceiver().onReceive(app, new Intent("any"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TileUpdateService.class.getName(), started.getComponent().getClassName());
        // Two start commands reach one service instance; the observer count checked at the end
        // expects the second start not to register a second brightness observer.
        Robolectric.buildService(TileUpdateService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        assertPublished("CUSTOMTILE1", "Web", "2");
        assertPublished("CUSTOMTILE2", "Plane", "5");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        fireObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE));
        List<Intent> auto = published("CUSTOMTILE3");
        // The state extra 1 follows the brightness mode just written, so the republished tile
        // tracks the setting.
        assertEquals(1, auto.get(auto.size() - 1).getIntExtra("state", -1));
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE)).size());
    }

    @Test
    public void nfcRootTileIsPublishedOnADeviceWithoutNfc() throws Exception {
        // Without NFC hardware, the tile is still expected to be published, and getRootToggleState
        // for extra 2 is expected to report 0.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        new Tile("Nfc", 4, "nfc", "5", "2", "0", "", "toggle", "false", "false").save();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertPublished("CUSTOMTILE4", "Nfc", "5");
        assertEquals(0, TileUpdateService.getRootToggleState(2, app));
    }

    /** The older native tile service as a numbered slot declares it. */
    public static class CQSTileService3 extends com.quinny898.app.customquicksettings.tileservices.CQSTileService {}

    @Test
    public void oldNativeTileSendsTheLongClickTypeAndShowsTheSentIconPackage() {
        // The service's slot number maps to tile id 3 (Auto), whose long-click fields are "2" and
        // the long URL; after two clicks, the last CLICK broadcast must carry those fields.
        CQSTileService3 s = Robolectric.buildService(CQSTileService3.class).create().get();
        s.onClick();
        s.onClick();
        List<Intent> clicks = published(CLICK);
        assertEquals("2", clicks.get(clicks.size() - 1).getStringExtra("type"));
        assertEquals("https://example.org/long", clicks.get(clicks.size() - 1).getStringExtra("extra"));

        // Simulates an update sent to the service; the tile's icon must be built from the given
        // resource id inside the named package.
        s.onStartCommand(new Intent().putExtra("label", "Auto").putExtra("iconId", android.R.drawable.star_on).putExtra("iconPackage", "android"), 0, 1);
        assertEquals("android", s.getQsTile().getIcon().getResPackage());
    }

    @Test
    public void clickOnPublishedTileRunsItsAction() throws Exception {
        // The clicks below use the first publish of each tile, that is, the PendingIntents created
        // at boot.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ((PendingIntent) published("CUSTOMTILE1").get(0).getParcelableExtra("onClick")).send();
        // Drains the main looper so the CLICK broadcast is delivered and its receiver has run
        // before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/", web.getDataString());

        // Airplane mode starts at 0, so a result of 1 shows the toggle flipped it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        ((PendingIntent) published("CUSTOMTILE2").get(0).getParcelableExtra("onClick")).send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));

        // Brightness mode starts at 0 for the same reason; the click must leave it at 1.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        ((PendingIntent) published("CUSTOMTILE3").get(0).getParcelableExtra("onClick")).send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        ((PendingIntent) published("CUSTOMTILE3").get(0).getParcelableExtra("onLongClick")).send();
        // The long-click PendingIntent of tile 3 is expected to start a view of its long URL.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/long", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
