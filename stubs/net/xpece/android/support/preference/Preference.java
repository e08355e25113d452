// Stand-in for net.xpece.android:support-preference (not served here): hands on to preference-v7.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's class, adds no icon tinting or other styling.
 */
public class Preference extends android.support.v7.preference.Preference {
    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
