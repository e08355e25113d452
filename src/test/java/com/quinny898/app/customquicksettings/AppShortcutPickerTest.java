/*
 * Robolectric tests for AppShortcutPickerActivity that build a real APK with aapt at test time,
 * install it into the shadow package manager together with Resources read from that APK, and then
 * drive the picker as a user would: accept its first dialog, expand the app's group row, tap a
 * shortcut child, and decode the Intent returned as a Base64 Parcel. The second test enlarges the
 * manifest with random meta-data and also calls parseShortcutsXml directly with a shortcut entry
 * that has no icon attribute. AsyncTask work runs inline through an overridden executor, and the
 * main looper is idled after each step so posted work has finished before the next assertion.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.activities.AppShortcutPickerActivity;
import com.quinny898.app.customquicksettings.holders.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** App shortcut picker: an app built here with aapt (the build's own tool) declares a shortcuts XML. */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutPickerTest {
    /**
     * The package of the built test app; the manifest, the shortcut intent's targetPackage and
     * targetClass, and the Resources registration all use it, so changing it changes every
     * expected value.
     */
    static final String PKG = "com.example.mail";

    /**
     * Creates any missing parent directories first, so paths such as res/values/strings.xml can be
     * written into a fresh temp directory.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Installs an APK whose manifest points android.app.shortcuts at res/xml/shortcuts.xml. */
    private static void installShortcutApp(String applicationMetaData) throws Exception {
        // createTempDirectory gives each call its own directory, so the two tests do not share
        // build files.
        File dir = Files.createTempDirectory("shortcutapp").toFile();
        // The android namespace declaration, reused on the manifest and shortcuts roots so that
        // android: attributes resolve when aapt compiles them.
        String a = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";
        // The shortcuts meta-data sits on the .Compose activity; applicationMetaData is spliced
        // inside application, which lets the second test grow the manifest without touching the
        // shortcut.
        write(new File(dir, "AndroidManifest.xml"), "<manifest " + a + " package=\"" + PKG + "\"><application android:label=\"Mail\">"
                + "<activity android:name=\".Compose\" android:exported=\"true\"><meta-data android:name=\"android.app.shortcuts\""
                + " android:resource=\"@xml/shortcuts\"/></activity>" + applicationMetaData + "</application></manifest>");
        // Short and long labels are string resources, so the picker has to resolve them through
        // the app's Resources; the first test expects the long label as the row subtitle.
        write(new File(dir, "res/values/strings.xml"), "<resources><string name=\"compose\">Compose</string>"
                + "<string name=\"compose_long\">Write a new message</string></resources>");
        // One shortcut whose intent has action SEND, an explicit component and one extra; the
        // first test checks all three on the returned Intent.
        write(new File(dir, "res/xml/shortcuts.xml"), "<shortcuts " + a + "><shortcut android:shortcutId=\"compose\""
                + " android:shortcutShortLabel=\"@string/compose\" android:shortcutLongLabel=\"@string/compose_long\">"
                + "<intent android:action=\"android.intent.action.SEND\" android:targetPackage=\"" + PKG + "\""
                + " android:targetClass=\"" + PKG + ".Compose\"><extra android:name=\"to\" android:value=\"me\"/></intent>"
                + "</shortcut></shortcuts>");
        File apk = new File(dir, "mail.apk");
        // Links against framework-res.apk at that fixed path so android: attributes compile; aapt
        // has to be on the PATH of the test run.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit means no APK was built; failing here keeps later, less clear errors from
        // hiding the cause.
        assertEquals(0, p.waitFor());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Reads the package info straight from the built archive; GET_ACTIVITIES asks for the
        // activity list along with it.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        // Points both source directories at the built file so code that opens the installed APK
        // reads this one.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        // The AssetManager constructor and addAssetPath are not part of the public SDK, so both
        // are reached by reflection; the resulting Resources resolve the app's @string and @xml
        // entries.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Registered under PKG so the shadow package manager hands these Resources out for that
        // package.
        ShadowPackageManager.resources.put(PKG, new Resources(assets, null, null));
    }

    /**
     * Runs the tasks queued on the paused main looper, so posted results and UI updates land
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the RecyclerView out on a fixed 1080x4000 area so it creates child views, then returns
     * the first child whose title equals title; measuring again on each call picks up rows added
     * by an expand.
     */
    private static View row(RecyclerView rv, String title) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (title.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText()))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    @Test
    public void picksShortcutFromInstalledAppsShortcutsXml() throws Exception {
        installShortcutApp("");
        // AsyncTask work runs synchronously on the calling thread, so the picker's loading
        // finishes within setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        AppShortcutPickerActivity a = Robolectric.buildActivity(AppShortcutPickerActivity.class,
                new Intent().putExtra("isRooted", false)).setup().get();
        // Lets the picker show its first MaterialDialog; the next line accepts it with the
        // positive button, and the idle after that lets the list fill.
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The picker's list is the first child of the content frame.
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the Mail group row expands it; after idling, its shortcut appears as a child row
        // below it.
        row(rv, "Mail").performClick();
        idle();
        View shortcut = row(rv, "Compose");
        // The subtitle is the long label resolved from the app's strings.xml.
        assertEquals("Write a new message", ((TextView) shortcut.findViewById(R.id.subtitle)).getText().toString());
        // The child row's click listener is on its root view, so that is what is clicked.
        shortcut.findViewById(R.id.root).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("packagedIntent", result.getStringExtra("type"));
        // The data extra holds the picked Intent as a Base64 Parcel; after unmarshall the position
        // is at the end, so it is rewound to 0 before Intent.CREATOR reads it.
        byte[] bytes = Base64.decode(result.getStringExtra("data"), 0);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Intent picked = Intent.CREATOR.createFromParcel(parcel);
        // The shortcut XML named the component, the action and one extra; all three must survive
        // the round trip.
        assertEquals(PKG + ".Compose", picked.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, picked.getAction());
        assertEquals("me", picked.getStringExtra("to"));
    }

    @Test
    public void readsManifestLargerThanOneInflaterChunkAndSystemShortcutWithoutIcon() throws Exception {
        // Four meta-data values of at least 12000 random base-36 characters each make the manifest
        // large; random text does not compress down, and the fixed seed 1 keeps the APK the same
        // on every run.
        StringBuilder padding = new StringBuilder();
        Random random = new Random(1);
        for (int i = 0; i < 4; i++) {
            StringBuilder value = new StringBuilder();
            while (value.length() < 12000) value.append(Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
            padding.append("<meta-data android:name=\"pad").append(i).append("\" android:value=\"").append(value).append("\"/>");
        }
        installShortcutApp(padding.toString());
        // The same inline executor as in the first test, written as a method reference.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppShortcutPickerActivity a = Robolectric.buildActivity(AppShortcutPickerActivity.class,
                new Intent().putExtra("isRooted", false)).setup().get();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Finding the Mail row shows the large manifest was read; row throws when the title is
        // missing.
        row((RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0), "Mail");

        // The shortcut has no icon attribute and gives its intent as an intent-base URI string;
        // the first App returned must hold exactly that one shortcut.
        List<App> apps = a.parseShortcutsXml("<shortcuts><package name=\"" + PKG + "\"><shortcut title=\"Compose\" activity=\""
                + PKG + "/" + PKG + ".Compose\"><intent intent-base=\"#Intent;action=android.intent.action.SEND;component="
                + PKG + "/.Compose;end\"/></shortcut></package></shortcuts>");
        assertEquals(1, apps.get(0).getItems().size());
    }
}
