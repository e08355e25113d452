package com.quinny898.app.customquicksettings.tileservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Pre-N engines: the per-tile legacy service and QuickTileService's SystemUI intent tiles. */
@RunWith(RobolectricTestRunner.class)
public class PreNTilesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void legacyServiceAnswersTileClicks() throws Exception {
        NativeTileServiceTest.writeTile(app, 5, NativeTileServiceTest.action("One", false, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "", 0),
                NativeTileServiceTest.action("Two", false, "android.settings.SOUND_SETTINGS", "android.settings.DISPLAY_SETTINGS", "", 0));
        com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService5 s =
                Robolectric.buildService(com.quinny898.app.customquicksettings.tileservices.legacy.CQSTileService5.class).create().get();
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());

        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TILE_CLICK").putExtra("tileId", "5"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        app.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK").putExtra("tileId", "CUSTOMTILE5"));
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.DISPLAY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void quickTileServicePublishesIntentTiles() throws Exception {
        NativeTileServiceTest.writeTile(app, 6, NativeTileServiceTest.action("Torch", false, "android.settings.WIFI_SETTINGS", "", "", 0));
        QuickTileService s = Robolectric.buildService(QuickTileService.class).create().get();
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
        Intent published = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("CUSTOMTILE6".equals(i.getAction())) published = i;
        }
        assertNotNull(published);
        assertEquals("Torch", published.getStringExtra("label"));
    }
}
