// Stand-in for net.xpece.android:support-preference (not served here): hands on to preference-v7.
package net.xpece.android.support.preference;

import android.content.Context;

public class SwitchPreference extends android.support.v7.preference.SwitchPreferenceCompat {
    public SwitchPreference(Context context) {
        super(context);
    }
}
