/*
 * Walks the app screen by screen inside a JUnit run. launch builds the first intent from system
 * properties. It then follows each started activity in turn: it lets the main looper settle, dumps
 * the view tree through print, writes a PNG through save, and optionally clicks a view. The next
 * started intent becomes the next screen.
 */
package com.quinny898.app.customquicksettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start command (see README): starts an activity under Robolectric, follows the activities it starts,
 * and for each screen prints its visible views (class, id name, text) and saves it as target/screen-N-NAME.png.
 * -Dactivity=NAME (default MainActivity, relative to the app package), -Dextras="key=value;key=value" (strings),
 * -Dclick=ID_NAME (clicks that view wherever a screen has it, e.g. the intro's nextButton, then follows on).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TileEditorTest.Features.class) // the device's feature list
public class Launch {
    @Test
    public void launch() throws Exception {
        // The name may be a full class name starting with "com.", a simple name, or a name with a
        // leading dot; for example ".MainActivity" loses its dot and becomes APP +
        // ".MainActivity".
        String name = System.getProperty("activity", "MainActivity");
        Intent intent = new Intent().setClassName(APP, name.startsWith("com.") ? name : APP + "." + name.replaceFirst("^\\.", ""));
        String extras = System.getProperty("extras", "");
        // An empty property splits into one empty piece, which has no "=" and is skipped. A piece
        // such as "a=b=c" splits at the first "=", giving key "a" and value "b=c"; every value is
        // put as a String.
        for (String pair : extras.split(";")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // At most five screens are followed, and the walk also ends once no further activity was
        // started.
        for (int i = 0; intent != null && i < 5; i++) {
            // An intent with no component would have to be resolved by the system, which cannot
            // happen here, so it is printed and the walk stops.
            if (intent.getComponent() == null) {
                System.out.println("== asks the system for " + intent);
                break;
            }
            // asSubclass throws if the named class is not an Activity, so the run fails instead of
            // building something else.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== started " + c.getName());
            // visible() attaches the window so the decor view is measured and laid out; save
            // depends on that for its width and height.
            Activity a = Robolectric.buildActivity(c, intent).setup().visible().get();
            // 48 waits of 250 ms give background work about 12 seconds, and idling after each wait
            // delivers results posted back to the main thread.
            for (int wait = 0; wait < 48; wait++) { // lets background loads come back
                Thread.sleep(250);
                ShadowLooper.idleMainLooper();
            }
            // An activity that already finished itself is neither printed nor saved, but the
            // intent it started is still followed.
            if (!a.isFinishing()) {
                print(a.getWindow().getDecorView(), "");
                save(a, "target/screen-" + i + "-" + c.getSimpleName() + ".png");
            }
            // getIdentifier returns 0 for an unknown name, including the default "none", so
            // without -Dclick nothing is clicked.
            int click = a.getResources().getIdentifier(System.getProperty("click", "none"), "id", APP);
            if (click != 0 && a.findViewById(click) != null) {
                a.findViewById(click).performClick();
                ShadowLooper.idleMainLooper();
            }
            // Takes the oldest intent the activity started; null ends the loop.
            intent = Shadows.shadowOf(a).getNextStartedActivity();
        }
    }

    /**
     * Draws the decor view at its current size into an ARGB_8888 bitmap and writes it as a PNG.
     * The directory in out must already exist, because FileOutputStream does not create it.
     */
    private static void save(Activity a, String out) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screen saved to " + out);
    }

    /**
     * The app package, used both to build activity class names and to look up id resources by
     * name.
     */
    private static final String APP = "com.quinny898.app.customquicksettings";

    /**
     * Prints depth-first with two more spaces of indent per level. A view that is not VISIBLE
     * returns before its children, so its whole subtree is left out.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        // getResourceEntryName throws for an id with no resource entry, and such views are printed
        // without an id.
        try {
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        // Only TextView and its subclasses have text printed, in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
