// Stand-in for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.data;

public class BarData {
    public final BarDataSet set;
    public float barWidth = 0.85f;

    public BarData(BarDataSet set) {
        this.set = set;
    }

    public void setBarWidth(float width) { barWidth = width; }
}
