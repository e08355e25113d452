/*
 * Robolectric tests check TileUtils.launchAction, which takes an action type plus two extra
 * strings, against the intent each type starts, read back through
 * ShadowApplication.getNextStartedActivity. Setting-type actions instead write to Settings and
 * report false. A locked keyguard adds a DialogActivity start as well. Other tests run a real
 * shell command through ShellActivity, find the soonest event from a fake calendar provider, open
 * a stored launcher shortcut, and call the NFC secondary action with no hardware.
 */
package com.quinny898.app.customquicksettings.assets;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Base64;

import com.quinny898.app.customquicksettings.RemoteViewActivity;
import com.quinny898.app.customquicksettings.WidgetActivity;
import com.quinny898.app.customquicksettings.activities.DialogActivity;
import com.quinny898.app.customquicksettings.activities.ShellActivity;
import com.quinny898.app.customquicksettings.holders.LauncherShortcut;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TileUtils.launchAction starts what each action type names. */
@RunWith(RobolectricTestRunner.class)
public class CoreActionsTest {
    private Context context;
    private ShadowApplication app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = shadowOf((Application) context);
    }

    private Intent launch(String action, String extra, String shortExtra) {
        // The action name is the assertion message, so a false return names the type that failed;
        // the intent returned is the latest start.
        assertTrue(action, TileUtils.launchAction(context, action, extra, shortExtra));
        return app.getNextStartedActivity();
    }

    @Test
    public void everyActionTypeStartsWhatItNames() {
        String pkg = context.getPackageName();
        String main = pkg + ".MainActivity";
        // The "intent" type takes a package name and starts that package's MainActivity.
        assertEquals(main, launch("intent", pkg, "").getComponent().getClassName());
        // "componentName" takes "package/class" text and starts exactly that component.
        assertEquals(new ComponentName(pkg, main),
                launch("componentName", pkg + "/" + main, "").getComponent());

        Intent packaged = new Intent("com.example.SHORTCUT").putExtra("k", "v");
        Parcel parcel = Parcel.obtain();
        packaged.writeToParcel(parcel, 0);
        // packagedIntent takes Base64 (flags 0) of a marshalled Intent parcel, and the started
        // intent keeps its action and extras.
        Intent started = launch("packagedIntent", Base64.encodeToString(parcel.marshall(), 0), "");
        assertEquals("com.example.SHORTCUT", started.getAction());
        assertEquals("v", started.getStringExtra("k"));

        started = launch("website", "https://example.org/a", "");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/a"), started.getData());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, launch("settingsIntent", Settings.ACTION_WIFI_SETTINGS, "").getAction());

        started = launch("shellCommand", "echo hi", "");
        // Shell commands go to ShellActivity in a "command" extra; the root flag is false for
        // shellCommand and true for rootCommand.
        assertEquals(ShellActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("echo hi", started.getStringExtra("command"));
        assertFalse(started.getBooleanExtra("root", false));
        assertTrue(launch("rootCommand", "id", "").getBooleanExtra("root", false));

        assertEquals("android.intent.action.SET_ALARM", launch("alarm", "", "").getAction());
        // The calendar type opens a time URI under the calendar authority, followed by a value the
        // test does not check.
        assertTrue(launch("calendar", "", "").getData().toString().startsWith("content://com.android.calendar/time/"));
        started = launch("widget", "7", "");
        assertEquals(WidgetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("id"));
        assertFalse(launch("widgetview", "7", "").getBooleanExtra("touch", true));
        // For bbc_weather the action name becomes the "type" extra and the short extra becomes
        // "extra".
        started = launch("bbc_weather", "", "2643743");
        assertEquals(RemoteViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bbc_weather", started.getStringExtra("type"));
        assertEquals("2643743", started.getStringExtra("extra"));
        assertEquals("calculator", launch("calculator", "", "").getStringExtra("type"));
    }

    @Test
    public void settingActionsWriteTheSetting() {
        // A direct write needs no activity, so launchAction reports false.
        assertFalse(TileUtils.launchAction(context, "settingSystem", "screen_off_timeout;1;60000", ""));
        // The extra reads "name;type;value": type 1 here stores 60000 as an int in System
        // settings.
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), "screen_off_timeout", 0));
        assertFalse(TileUtils.launchAction(context, "settingGlobal", "mobile_data;1;0", ""));
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1));
        assertFalse(TileUtils.launchAction(context, "settingSecure", "doze_enabled;0;1", ""));
        // Type 0 stores the value as text, so it is read back with getString as "1".
        assertEquals("1", Settings.Secure.getString(context.getContentResolver(), "doze_enabled"));
    }

    @Test
    public void lockedKeyguardOpensDialogActivityFirst() {
        // Restricted input mode makes the keyguard report itself locked.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertTrue(TileUtils.launchAction(context, "website", "https://example.org", ""));
        // getNextStartedActivity hands back the latest start first: the action, then DialogActivity.
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        Intent dialog = app.getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The DialogActivity intent carries type -1, and with it the activity finishes during
        // create, as asserted.
        assertEquals(-1, dialog.getIntExtra("type", 0));
        assertTrue(Robolectric.buildActivity(DialogActivity.class, dialog).create().get().isFinishing());
    }

    @Test
    public void shellActivityRunsTheShellCommand() throws Exception {
        File out = new File(context.getFilesDir(), "shell_out.txt");
        // createActionIntent builds the ShellActivity intent without starting it; creating the
        // activity runs the command, which writes "done" and a newline into the files directory.
        Intent shell = TileUtils.createActionIntent(context, "shellCommand", "echo done > " + out.getAbsolutePath(), "");
        Robolectric.buildActivity(ShellActivity.class, shell).create();
        assertEquals("done\n", TileUtils.readFileText(out.getAbsolutePath()));
    }

    /** A calendar whose events of the coming week come back unsorted. */
    public static class WeekOfEvents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and always returns ids 3, 1, 2 starting 3, 1 and
         * 2 days from now, so only a sort by dtstart picks id 1.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor events = new MatrixCursor(new String[]{"_id", "dtstart"});
            long now = System.currentTimeMillis(), day = 86400000L;
            events.addRow(new Object[]{3, now + 3 * day});
            events.addRow(new Object[]{1, now + day});
            events.addRow(new Object[]{2, now + 2 * day});
            return events;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void nextEventOpensTheSoonestEvent() {
        // Registers the fake under the calendar authority and grants READ_CALENDAR, so the
        // next-event lookup can query it; the expected event 1 is the one a day away.
        Robolectric.setupContentProvider(WeekOfEvents.class, "com.android.calendar");
        app.grantPermissions(Manifest.permission.READ_CALENDAR);
        assertEquals("content://com.android.calendar/events/1", launch("calendar_next", "", "").getData().toString());
    }

    @Test
    public void storedAppShortcutOpensItsIntent() throws Exception {
        LauncherShortcut shortcut = new LauncherShortcut();
        shortcut.name = "Compose";
        shortcut.intent = new Intent("com.example.COMPOSE").putExtra("to", "me");
        shortcut.icon = new ColorDrawable(0xFF2196F3);
        // The shortcut's JSON "intent" field is passed as packagedIntent data and must start the
        // stored action with its extra.
        Intent started = launch("packagedIntent", shortcut.toJSON().getString("intent"), "");
        assertEquals("com.example.COMPOSE", started.getAction());
        assertEquals("me", started.getStringExtra("to"));
    }

    @Test
    public void nfcToggleWithoutNfcHardwareDoesNotCrash() throws Exception {
        // Nothing is asserted; the test passes as long as the call returns without throwing.
        new SystemToggles().runSecondaryAction(2, context);
    }
}
