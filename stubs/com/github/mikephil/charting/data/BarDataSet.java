// Stand-in for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public int color = Color.rgb(140, 234, 255);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setDrawValues(boolean enabled) { }
    public void setColor(int color) { this.color = color; }
}
