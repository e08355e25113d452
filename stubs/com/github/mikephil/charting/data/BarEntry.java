// Stand-in for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry {
    public final float x, y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
