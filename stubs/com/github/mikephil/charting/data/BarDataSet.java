// Stand-in for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public final String label;
    public boolean drawValues = true;
    public int color = Color.rgb(140, 234, 255);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setColor(int color) { this.color = color; }
}
