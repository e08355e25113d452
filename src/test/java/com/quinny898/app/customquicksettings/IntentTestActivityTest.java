/*
 * Checks under Robolectric how IntentTestActivity shows the extras of the intent that started it.
 * Each extra becomes a text view in the content frame, and the line gives the value's type, the
 * key and the value.
 */
package com.quinny898.app.customquicksettings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentTestActivityTest {
    @Test
    public void showsEachExtraOnALine() {
        Intent i = new Intent().putExtra("name", "foo");
        // setup() runs create, start and resume, so the views exist before the test looks them up.
        IntentTestActivity a = Robolectric.buildActivity(IntentTestActivity.class, i).setup().get();
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        assertEquals("String: name V: foo", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void showsANullExtra() {
        // The cast picks the String overload of putExtra. For a null value the expected line shows
        // null where the type name would go.
        Intent i = new Intent().putExtra("name", (String) null);
        IntentTestActivity a = Robolectric.buildActivity(IntentTestActivity.class, i).setup().get();
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        assertEquals("null: name V: null", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
