// Stand-in for MPAndroidChart (not served here): only the members the app calls.
// It draws the bars (scaled to the largest value) and the x labels onto its canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private BarData data;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);

    public BarChart(Context context) {
        super(context);
    }

    /**
     * The description is ignored here, whereas MPAndroidChart draws its text in a corner of the
     * chart.
     */
    public void setDescription(Description description) { }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public void setData(BarData data) { this.data = data; invalidate(); }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }

    /**
     * Draws only the grid background, the bars and the x labels; unlike MPAndroidChart, it never
     * draws the y axes, legend or value labels set up on the chart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float labelHeight = xAxis.drawLabels ? xAxis.textSize * getResources().getDisplayMetrics().density * 1.5f : 0;
        float chartHeight = getHeight() - labelHeight;
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(0, 0, getWidth(), chartHeight, paint);
        if (data == null || data.set.entries.isEmpty()) return;
        int count = data.set.entries.size();
        float max = 0;
        for (BarEntry e : data.set.entries) max = Math.max(max, e.y);
        float slot = getWidth() / (float) count;
        paint.setTextSize(labelHeight / 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (BarEntry e : data.set.entries) {
            float centre = slot * (e.x + 0.5f), half = slot * data.barWidth / 2;
            paint.setColor(data.set.color);
            float top = max <= 0 ? chartHeight : chartHeight - chartHeight * e.y / max;
            canvas.drawRect(centre - half, top, centre + half, chartHeight, paint);
            if (xAxis.drawLabels) {
                paint.setColor(xAxis.textColor);
                String label = xAxis.valueFormatter != null ? xAxis.valueFormatter.getFormattedValue(e.x, xAxis) : String.valueOf(e.x);
                canvas.drawText(label, centre, getHeight() - labelHeight / 4, paint);
            }
        }
    }

    /** The chart as drawn, in a bitmap of the view's laid-out size. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
