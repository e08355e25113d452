/*
 * Tests CQSListenerService. Once created, it must run in the foreground and turn a change in a
 * watched global setting into a broadcast carrying the new state. On destroy it must remove its
 * content observers and its tether receiver. Each test builds the service through Robolectric,
 * writes the setting, notifies its URI and idles the main looper so the observer callback runs
 * before broadcasts are read.
 */
package com.quinny898.app.customquicksettings.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CQSListenerServiceTest.SyncListenerShadow.class)
public class CQSListenerServiceTest {
    /** Robolectric has no sync manager behind addStatusChangeListener; accept the listener. */
    @Implements(ContentResolver.class)
    public static class SyncListenerShadow extends ShadowContentResolver {
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return new Object();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void broadcastsWatchedSettingChange() {
        CQSListenerService s = Robolectric.buildService(CQSListenerService.class).create().get();
        // A nonzero last foreground notification id shows the service went into the foreground
        // while being created.
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
        // The value is written before notifyChange, so the observer reads 1 when it runs.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.WIFI_ON), null);
        ShadowLooper.idleMainLooper();
        int state = -1;
        // Keeps the state from the last WIFI broadcast; -1 remains if none was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.quinny898.app.customquicksettings.action.WIFI".equals(i.getAction())) state = i.getIntExtra("state", -1);
        }
        assertEquals(1, state);
    }

    @Test
    public void clearedPolicySettingReadsOffAndDestroyReleasesListeners() {
        org.robolectric.android.controller.ServiceController<CQSListenerService> c = Robolectric.buildService(CQSListenerService.class).create();
        // policy_control set to null must be reported as state 0 in the IMMERSIVE broadcast.
        Settings.Global.putString(app.getContentResolver(), "policy_control", null);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("policy_control"), null);
        ShadowLooper.idleMainLooper();
        int state = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.quinny898.app.customquicksettings.action.IMMERSIVE".equals(i.getAction())) state = i.getIntExtra("state", -1);
        }
        assertEquals(0, state);

        c.destroy();
        // After destroy, no observer may remain on the WIFI_ON URI and no registered receiver
        // filter may still list the tether action.
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(Settings.Global.getUriFor(Settings.Global.WIFI_ON)).size());
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertEquals(false, w.getIntentFilter().hasAction("android.net.conn.TETHER_STATE_CHANGED"));
        }
    }
}
