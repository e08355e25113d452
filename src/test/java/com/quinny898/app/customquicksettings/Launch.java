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
 * prints each visible view (class, id name, text) and saves a PNG of the last screen.
 * -Dactivity=NAME (default MainActivity, relative to the app package), -Dextras="key=value;key=value" (strings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Intent intent = new Intent().setClassName(APP, name.startsWith("com.") ? name : APP + "." + name.replaceFirst("^\\.", ""));
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(";")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Activity shown = null;
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== started " + c.getName());
            Activity a = Robolectric.buildActivity(c, intent).setup().visible().get();
            ShadowLooper.idleMainLooper();
            if (!a.isFinishing()) shown = a;
            intent = Shadows.shadowOf(a).getNextStartedActivity();
        }
        if (shown == null) return;
        View root = shown.getWindow().getDecorView();
        print(root, "");
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        String out = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screen of " + shown.getClass().getSimpleName() + " saved to " + out);
    }

    private static final String APP = "com.quinny898.app.customquicksettings";

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
