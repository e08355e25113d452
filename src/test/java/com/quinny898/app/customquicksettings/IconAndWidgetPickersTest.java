/*
 * Robolectric tests for AppPickerActivity, IconPicker, IconPackPicker and WidgetActivity that
 * install fake packages into the shadow package manager, register resolve results for the intents
 * each picker queries, drive its list, dialogs or activity results, and check the result code and
 * extras it returns. setUp makes AsyncTask work run inline so list loading finishes during setup
 * or idle, and keeps the shadow package manager that install writes to. The widget tests follow
 * the pick flow: the activity asks for ACTION_APPWIDGET_PICK with an allocated id, the test binds
 * a provider to that id and hands back the result, then acts on the MaterialDialog that appears.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/** App picker, built-in and icon-pack icon pickers, and the widget host. */
@RunWith(RobolectricTestRunner.class)
public class IconAndWidgetPickersTest {
    /**
     * Shadow of the application's package manager, set in setUp; install puts packages here and
     * tests add resolve results to it.
     */
    private ShadowPackageManager spm;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread so each picker's loading completes within
        // setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out at 1080x4000 so the RecyclerView creates child views for its rows.
     */
    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    /**
     * Installs a package with one exported activity, using label for both app and activity, and
     * returns the ActivityInfo so a ResolveInfo can point at it.
     */
    private ActivityInfo install(String pkg, String cls, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = cls;
        a.nonLocalizedLabel = label;
        a.exported = true;
        a.applicationInfo = app;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = app;
        pi.activities = new ActivityInfo[]{a};
        spm.installPackage(pi);
        return a;
    }

    @Test
    public void appPickerReturnsPickedPackage() {
        // The launcher query, MAIN with CATEGORY_LAUNCHER, resolves to the Notes activity.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = install("com.example.notes", "com.example.notes.Main", "Notes");
        spm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
        // longClick true in the launch intent must come back in the result intent.
        AppPickerActivity a = Robolectric.buildActivity(AppPickerActivity.class,
                new Intent().putExtra("longClick", true)).setup().get();
        idle();
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        layout(rv);
        View row = null;
        // Finds the Notes row by title and keeps its root view; if no row matches, row stays null
        // and the click below fails the test.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if ("Notes".contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText()))
                row = rv.getChildAt(i).findViewById(R.id.root);
        }
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The picked package comes back under pkgName.
        assertEquals("com.example.notes", shadowOf(a).getResultIntent().getStringExtra("pkgName"));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("longClick", false));
    }

    @Test
    public void appPickerRunsShortcutCreatorAndReturnsItsShortcut() {
        // With shortcutPicker true the picker lists the activities that answer
        // ACTION_CREATE_SHORTCUT; here that is NewNote.
        ResolveInfo creator = new ResolveInfo();
        creator.activityInfo = install("com.example.notes", "com.example.notes.NewNote", "Note");
        spm.addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), creator);
        AppPickerActivity a = Robolectric.buildActivity(AppPickerActivity.class,
                new Intent().putExtra("shortcutPicker", true)).setup().get();
        idle();
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        layout(rv);
        // Tapping the first row must start the creator for a result, with action CREATE_SHORTCUT
        // and its component.
        rv.getChildAt(0).findViewById(R.id.root).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.getAction());
        assertEquals("com.example.notes.NewNote", started.getComponent().getClassName());

        // The creator's shortcut names no component, only an action and data.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("notes://7"));
        // ShowNote is registered as the handler of the shortcut's intent; the picker must report
        // it as className after resolving that intent.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = install("com.example.notes", "com.example.notes.ShowNote", "Note");
        spm.addResolveInfoForIntent(shortcut, viewer);
        // The creator's result carries EXTRA_SHORTCUT_INTENT and EXTRA_SHORTCUT_NAME; the picker's
        // result must carry the resolved className, the packageName and the name Note 7.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note 7"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("com.example.notes.ShowNote", shadowOf(a).getResultIntent().getStringExtra("className"));
        assertEquals("com.example.notes", shadowOf(a).getResultIntent().getStringExtra("packageName"));
        assertEquals("Note 7", shadowOf(a).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void iconPickerReturnsBuiltInIconId() {
        // The NoActionBar theme is set on the activity before setup so it applies when the
        // activity is created.
        ActivityController<IconPicker> c = Robolectric.buildActivity(IconPicker.class);
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        IconPicker a = c.setup().get();
        // The grid is laid out, idled so loaded results land, then laid out again so the new rows
        // get views.
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.gridView);
        layout(grid);
        idle();
        layout(grid);
        // Position 0 is the first section's header, 1 its first icon.
        assertTrue(grid.getChildCount() > 2);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Position 1 is the first icon, so the id returned must be the first entry of
        // AssetJsonLoader.iconResources.
        assertEquals(AssetJsonLoader.iconResources[0], shadowOf(a).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void iconPackPickerReturnsIconFromInstalledPack() throws Exception {
        final String pack = "com.example.icons";
        ResolveInfo apply = new ResolveInfo();
        apply.activityInfo = install(pack, "com.example.icons.Apply", "Neat Icons");
        // The pack's drawables are read through its package context: give it an APK holding them.
        java.util.Properties config = new java.util.Properties();
        // Robolectric's test_config.properties names the APK holding this app's resources; using
        // it as the pack's sourceDir gives the pack context drawables to load.
        config.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        apply.activityInfo.applicationInfo.sourceDir = config.getProperty("android_resource_apk");
        apply.activityInfo.applicationInfo.publicSourceDir = apply.activityInfo.applicationInfo.sourceDir;
        // The pack is found through the org.adw.launcher.THEMES query.
        spm.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), apply);
        final Resources own = RuntimeEnvironment.getApplication().getResources();
        // getIdentifier below returns listId for xml/drawable, so IconPackLoader takes the getXml
        // path rather than the assets file; getXml ignores the id it is given.
        final int listId = R.xml.empty_prefs;
        // The pack's resources: its drawable.xml names two drawables, one of which it lacks.
        ShadowPackageManager.resources.put(pack, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                // xml lookups answer only drawable; other lookups resolve against this app's own
                // package, so wifi is found and no_such_icon gives 0.
                if ("xml".equals(type)) return "drawable".equals(name) ? listId : 0;
                return own.getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    // Each getXml call parses the same inline two-item list with a plain pull
                    // parser.
                    final XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                    p.setInput(new StringReader("<resources><item drawable=\"wifi\"/><item drawable=\"no_such_icon\"/></resources>"));
                    // A dynamic proxy lets the pull parser pass as an XmlResourceParser: each call
                    // is forwarded to it except close, which returns null without forwarding.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class[]{XmlResourceParser.class}, new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                                    return m.getName().equals("close") ? null : m.invoke(p, args);
                                }
                            });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        IconPackPicker a = Robolectric.buildActivity(IconPackPicker.class).setup().get();
        idle();
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picking item 0, the pack, loads its icons; no_such_icon has no drawable, so the grid
        // holds one item, wifi.
        chooser.onItemSelected(chooser, new View(a), 0, "Neat Icons", false);
        idle();
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.gridView);
        layout(grid);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Tapping that icon must return it as an icon Bitmap extra wider than 1 pixel.
        grid.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap icon = shadowOf(a).getResultIntent().getParcelableExtra("icon");
        assertTrue(icon.getWidth() > 1);
    }

    @Test
    public void iconPackPickerWithoutPacksOrWithPackGoneEnds() {
        // With no THEMES resolve results the picker shows no_icon_packs and stays open until the
        // positive button is pressed, then finishes.
        IconPackPicker a = Robolectric.buildActivity(IconPackPicker.class).setup().get();
        idle();
        MaterialDialog message = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_icon_packs), message.getContentView().getText().toString());
        assertFalse(a.isFinishing());
        message.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // Second case: the pack is installed when the chooser opens but deleted before its item is
        // picked; the picker must end with RESULT_CANCELED and finish.
        ResolveInfo apply = new ResolveInfo();
        apply.activityInfo = install("com.example.icons", "com.example.icons.Apply", "Neat Icons");
        spm.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), apply);
        a = Robolectric.buildActivity(IconPackPicker.class).setup().get();
        idle();
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Uninstalled while the chooser shows.
        spm.deletePackage("com.example.icons");
        chooser.onItemSelected(chooser, new View(a), 0, "Neat Icons", false);
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /**
     * A provider for the clock package whose initialLayout is a layout from this app's R.
     */
    private AppWidgetProviderInfo clockWidget() {
        ActivityInfo receiver = install("com.example.clock", "com.example.clock.ClockWidget", "Clock");
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        info.providerInfo = receiver;
        info.initialLayout = R.layout.list_single_row;
        return info;
    }

    @Test
    public void widgetPickedPlacedSavedThenReplayed() throws Exception {
        AppWidgetProviderInfo info = clockWidget();
        // Started without extras, the activity allocates a widget id and asks for
        // ACTION_APPWIDGET_PICK with it.
        WidgetActivity a = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The provider is bound to that id before the pick result is handed back, so the activity
        // can read the widget's info.
        shadowOf(AppWidgetManager.getInstance(a)).addBoundWidget(id, info);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The placement dialog: a touch at 120,80 on touchBlocker sets the point, and the positive
        // button saves it and returns.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View blocker = dialog.getCustomView().findViewById(R.id.touchBlocker);
        blocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 80f, 0));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The result carries the widget id, the provider's label and its package.
        assertEquals(id, result.getIntExtra("id", -1));
        assertEquals("Clock", String.valueOf(result.getCharSequenceExtra("label")));
        assertEquals("com.example.clock", result.getStringExtra("pkg"));

        // Replay: the stored point is marked and the activity closes after the tap.
        WidgetActivity replay = Robolectric.buildActivity(WidgetActivity.class,
                new Intent().putExtra("id", String.valueOf(id))).setup().get();
        // The marker's leftMargin equals the saved x, 120; the y value is not checked.
        View marker = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.touchPoint);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(120, ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        idle();
        assertTrue(replay.isFinishing());
    }

    @Test
    public void widgetViewerUsesChosenBackground() throws Exception {
        AppWidgetProviderInfo info = clockWidget();
        // touch false skips placement; after the pick a background chooser appears, and item 0,
        // light, must save background 0 as JSON keyed by the id in the _widgetviewer preferences.
        WidgetActivity a = Robolectric.buildActivity(WidgetActivity.class,
                new Intent().putExtra("touch", false)).setup().get();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(a)).addBoundWidget(id, info);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        MaterialDialog theme = (MaterialDialog) ShadowDialog.getLatestDialog();
        theme.onItemSelected(theme, new View(a), 0, "light", false);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject saved = new JSONObject(a.getSharedPreferences(a.getPackageName() + "_widgetviewer", 0)
                .getString(String.valueOf(id), ""));
        assertEquals(0, saved.getInt("background"));

        // Reopening with the id and touch false must show a light dialog titled with the label and
        // with touchBlocker gone; the theme is read from the builder's private field by
        // reflection.
        WidgetActivity viewer = Robolectric.buildActivity(WidgetActivity.class,
                new Intent().putExtra("id", String.valueOf(id)).putExtra("touch", false)).setup().get();
        MaterialDialog shown = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        java.lang.reflect.Field themeField = MaterialDialog.Builder.class.getDeclaredField("theme");
        themeField.setAccessible(true);
        assertEquals(com.afollestad.materialdialogs.Theme.LIGHT, themeField.get(shown.getBuilder()));
        assertEquals(View.GONE, shown.getCustomView().findViewById(R.id.touchBlocker).getVisibility());
        assertEquals("Clock", shown.getTitleView().getText().toString());
    }

    @Test
    public void widgetPickerLeftWithoutDataThenChangeOrOk() {
        WidgetActivity a = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled pick shows a dialog: neutral starts a new pick, and after that one is
        // cancelled too, positive ends with RESULT_CANCELED and finishes.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
