/*
 * Mutable holder for a tile's icon, label, target object, action string and integer state.
 * getSupportLevel derives a level from whether a target is set and from a system property read
 * through SystemProps.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.Context;
import android.graphics.Bitmap;

public class TileState {

    private Bitmap icon;
    private CharSequence label;
    private Object target;
    /**
     * A new state reads 2 until setState is called.
     */
    private int state = 2;
    private String action;

    public int getState() {
        return state;
    }

    /**
     * Returns 0 whenever a target is set. Otherwise it returns 2 if the property
     * ro.cm.build.version.plat.sdk reads as anything other than the -1 default, and 1 if it does
     * not.
     */
    public int getSupportLevel(Context context) {
        if (target != null) {
            return 0;
        }

        if (SystemProps
                .getSystemPropertyInt(context, "ro.cm.build.version.plat.sdk", -1) != -1) {
            return 2;
        }
        return 1;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }

    public Object getTarget() {
        return target;
    }

    public String getAction() {
        return action;
    }
}
