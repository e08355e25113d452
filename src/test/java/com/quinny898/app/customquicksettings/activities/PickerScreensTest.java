/*
 * Robolectric tests drive the activity picker, its extras editor and the setting picker through
 * their own views and dialogs, then check the result intent each one hands back. Setup installs
 * one package, "Shop", holding one exported activity, "Checkout", and makes AsyncTask work run
 * inline, so list loads are done before idle() drains the main looper. pickerWithIntentFields
 * builds a picker, fills its intent fields and returns an extras array as if the extras editor had
 * sent it back. pickCheckout then clicks the app row and its activity row. The tests decode the
 * result either as a Base64 parcelled Intent or, in root mode, as an "am start" command line.
 */
package com.quinny898.app.customquicksettings.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

/** Activity, extras and setting pickers, on packages installed through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    @Before
    public void setUp() {
        // Every AsyncTask background step now runs on the calling thread as soon as it is queued,
        // so the loads a picker starts during setup() are finished before the test looks for rows;
        // only their posted callbacks still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The label "Shop" becomes the app row's title and "Checkout" the activity row's title,
        // which is how pickCheckout finds them.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.shop";
        app.nonLocalizedLabel = "Shop";
        ActivityInfo checkout = new ActivityInfo();
        checkout.packageName = app.packageName;
        checkout.name = "com.example.shop.Checkout";
        checkout.nonLocalizedLabel = "Checkout";
        checkout.exported = true;
        checkout.applicationInfo = app;
        PackageInfo pi = new PackageInfo();
        pi.packageName = app.packageName;
        pi.applicationInfo = app;
        pi.activities = new ActivityInfo[]{checkout};
        // Registers the package with the shadow PackageManager, so the picker's package queries
        // return it like an installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * In paused-looper mode, work posted to the main thread (such as AsyncTask completion
     * callbacks) runs only when the looper is idled here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns the row whose title reads text. */
    private static View row(RecyclerView rv, String text) {
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out at a fixed 1080 by 4000 pixels before scanning; only rows that fit in that height
        // exist as children and can be matched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = (TextView) rv.getChildAt(i).findViewById(R.id.title);
            // getText returns a CharSequence, so contentEquals compares characters rather than
            // object identity.
            if (title != null && text.contentEquals(title.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static RecyclerView content(Activity a) {
        // Assumes the activity put its RecyclerView as the first child of the content frame; any
        // other layout fails with a ClassCastException.
        return (RecyclerView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The isRooted extra selects between a parcelled-intent result and a shell-command result; the
     * intent fields are public and are set directly instead of through their dialogs.
     */
    private ActivityPickerActivity pickerWithIntentFields(boolean rooted) throws Exception {
        ActivityPickerActivity a = Robolectric.buildActivity(ActivityPickerActivity.class,
                new Intent().putExtra("isRooted", rooted)).setup().get();
        idle();
        a.action = "android.intent.action.VIEW";
        a.data = "shop://cart";
        a.mimeType = "text/plain";
        a.packageFilter = "com.example.shop";
        // Each extra is {name, type, value}; the root-mode expectation shows how the codes map: 0
        // becomes --es (string), 2 becomes --ei (int), 5 becomes --eia (int array) and 12 becomes
        // --esal (string list).
        JSONArray extras = new JSONArray()
                .put(new JSONObject().put("name", "coupon").put("type", 0).put("value", "X1"))
                .put(new JSONObject().put("name", "qty").put("type", 2).put("value", 3))
                .put(new JSONObject().put("name", "ids").put("type", 5).put("value", new JSONArray().put(4).put(5)))
                .put(new JSONObject().put("name", "tags").put("type", 12).put("value", new JSONArray().put("a").put("b")));
        // Hands the JSON back the way the extras editor returns it, as a string extra named
        // "extras" on a RESULT_OK result.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("extras", extras.toString()));
        return a;
    }

    private static void pickCheckout(Activity a) {
        RecyclerView rv = content(a);
        // The app row is clicked first so that its activity rows are listed; row() lays the list
        // out again, so the newly added "Checkout" row can be found.
        row(rv, "Shop").performClick();
        row(rv, "Checkout").performClick();
    }

    @Test
    public void activityPickerReturnsPackagedIntentWithAllFields() throws Exception {
        ActivityPickerActivity a = pickerWithIntentFields(false);
        pickCheckout(a);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("packagedIntent", result.getStringExtra("type"));
        // The data extra is Base64 text of a marshalled Intent parcel, the same form the
        // packagedIntent action in CoreActionsTest decodes.
        byte[] bytes = Base64.decode(result.getStringExtra("data"), Base64.DEFAULT);
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end, so it is rewound to 0 before the Intent
        // is read back.
        p.setDataPosition(0);
        Intent picked = Intent.CREATOR.createFromParcel(p);
        assertEquals(new ComponentName("com.example.shop", "com.example.shop.Checkout"), picked.getComponent());
        assertEquals("android.intent.action.VIEW", picked.getAction());
        assertEquals("shop://cart", picked.getDataString());
        assertEquals("text/plain", picked.getType());
        assertEquals("com.example.shop", picked.getPackage());
        assertEquals("X1", picked.getStringExtra("coupon"));
        assertEquals(3, picked.getIntExtra("qty", 0));
        assertArrayEquals(new int[]{4, 5}, picked.getIntArrayExtra("ids"));
        assertEquals(java.util.Arrays.asList("a", "b"), picked.getStringArrayListExtra("tags"));
    }

    @Test
    public void rootModeReturnsAmStartCommandWithArrayExtras() throws Exception {
        ActivityPickerActivity a = pickerWithIntentFields(true);
        // Setting showNonExported along with root mode produces the command form of the result.
        a.showNonExported = true;
        pickCheckout(a);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("command", result.getStringExtra("type"));
        // Extras come first in JSON order: strings are single-quoted, ints are bare and arrays are
        // comma-joined. The component, action, data and type flags follow, and the package filter
        // is the final argument.
        assertEquals("am start --es 'coupon' 'X1' --ei 'qty' 3 --eia 'ids' 4,5 --esal 'tags' 'a,b'"
                + " -n 'com.example.shop/com.example.shop.Checkout' -a 'android.intent.action.VIEW'"
                + " -d 'shop://cart' -t 'text/plain' 'com.example.shop'", result.getStringExtra("data"));
    }

    @Test
    public void placeholderRowReturnsCustomIntent() throws Exception {
        ActivityPickerActivity a = pickerWithIntentFields(false);
        {
            // The placeholder row is titled with the no_activity string; the click goes to the
            // title's parent view rather than to the row view that row() returns.
            View placeholder = row(content(a), a.getString(R.string.no_activity));
            ((View) placeholder.findViewById(R.id.title).getParent()).performClick();
        }
        Intent result = shadowOf(a).getResultIntent();
        assertNotNull(result);
        // Choosing the placeholder yields packageName "custom" while keeping the packagedIntent
        // type.
        assertEquals("custom", result.getStringExtra("packageName"));
        assertEquals("packagedIntent", result.getStringExtra("type"));
    }

    @Test
    public void extrasEditorKeepsScalarEditAndReplacesEditedArray() throws Exception {
        JSONArray extras = new JSONArray()
                .put(new JSONObject().put("name", "greeting").put("type", 0).put("value", "hi"))
                .put(new JSONObject().put("name", "nums").put("type", 5).put("value", new JSONArray().put(1).put(2)));
        // The editor starts from two extras: string "greeting" = "hi" and int array "nums" =
        // [1,2].
        ActivityPickerExtrasActivity editor = Robolectric.buildActivity(ActivityPickerExtrasActivity.class,
                new Intent().putExtra("extras", extras.toString())).setup().get();
        RecyclerView rv = (RecyclerView) editor.findViewById(R.id.recyclerView);

        // Edit the string extra in its dialog.
        row(rv, editor.formatExtraLabel(0, "greeting")).performClick();
        // A scalar extra is edited in place: its row opens a dialog whose custom view holds the
        // value field, and the positive button stores the new text.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText value = (EditText) dialog.getCustomView().findViewById(R.id.value);
        value.setText("hello");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Edit the int array in its own screen, keeping its name, adding one item.
        row(rv, editor.formatExtraLabel(5, "nums")).performClick();
        // Clicking an array row starts ActivityPickerExtrasAddActivity; Robolectric only records
        // the intent, so the test builds that activity from it.
        Intent addIntent = shadowOf(editor).getNextStartedActivity();
        ActivityPickerExtrasAddActivity add = Robolectric.buildActivity(ActivityPickerExtrasAddActivity.class,
                addIntent).setup().get();
        // The fab asks for one new item; entering "3" appends it after the existing 1 and 2.
        add.findViewById(R.id.fab).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("3");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The add screen's result is fed back to the editor by hand, with the same request code
        // used for extras elsewhere.
        editor.onActivityResult(1, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        JSONArray saved = new JSONArray(shadowOf(editor).getResultIntent().getStringExtra("extras"));
        assertEquals(2, saved.length());
        assertEquals("hello", saved.getJSONObject(0).getString("value"));
        // The order of the two extras is unchanged, the string holds its dialog edit and the array
        // is replaced by the edited [1,2,3].
        assertEquals("[1,2,3]", saved.getJSONObject(1).getJSONArray("value").toString());
    }

    @Test
    public void settingPickerReturnsTypedValue() {
        // A Global value of 2 already exists under the name, so the test checks that the picker
        // returns the typed value 5 rather than the stored one.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "zen_test_level", 2);
        SettingPickerActivity a = Robolectric.buildActivity(SettingPickerActivity.class,
                new Intent().putExtra("table", 1).putExtra("picker", true)).setup().get();
        idle();
        a.findViewById(R.id.fab).performClick();
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Selects list position 1 ("Integer") directly, without clicking a dialog row; that
        // position is what comes back as the result's type.
        types.onItemSelected(types, new View(a), 1, "Integer", false);
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("zen_test_level");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog value = (MaterialDialog) ShadowDialog.getLatestDialog();
        value.getInputEditText().setText("5");
        value.getActionButton(DialogAction.POSITIVE).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1, result.getIntExtra("type", -1));
        // Even for an Integer the value is returned as the string "5", together with the name and
        // the table number from the launch intent.
        assertEquals("5", result.getStringExtra("value"));
        assertEquals("zen_test_level", result.getStringExtra("name"));
        assertEquals(1, result.getIntExtra("table", -1));
    }
}
