// Stand-in for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    public boolean drawLabels = true;
    public IAxisValueFormatter valueFormatter;
    public float textSize = 10f;
    public int textColor = Color.BLACK;

    /**
     * Ignored here, as setDrawAxisLine is; MPAndroidChart's setters turn those lines on or off.
     */
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setDrawAxisLine(boolean enabled) { }
    public void setValueFormatter(IAxisValueFormatter f) { valueFormatter = f; }
    public void setTextSize(float size) { textSize = size; }
    public void setTextColor(int color) { textColor = color; }
}
