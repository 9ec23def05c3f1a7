/*
 * Stand-in for MPAndroidChart, which no package registry here serves: only the members this app
 * calls. It keeps what it is given and draws nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private String noDataText = "";
    private LineData data;
    private MarkerView marker;
    private boolean dragEnabled = true;
    private boolean highlightPerTapEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public String getNoDataText() { return noDataText; }

    public void setNoDataText(String text) { noDataText = text; }

    public LineData getData() { return data; }

    public LineData getLineData() { return data; }

    public void setData(LineData data) { this.data = data; }

    public void clear() {
        data = null;
        invalidate();
    }

    public MarkerView getMarker() { return marker; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    public boolean isDragEnabled() { return dragEnabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public boolean isHighlightPerTapEnabled() { return highlightPerTapEnabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTapEnabled = enabled; }

    /**
     * Empty here; MPAndroidChart switches the view's layer type between hardware and software.
     */
    public void setHardwareAccelerationEnabled(boolean enabled) { }

    /**
     * Does nothing here, whereas MPAndroidChart animates the data in along the x axis over the
     * given time.
     */
    public void animateX(int durationMillis) { }

    public void setAutoScaleMinMaxEnabled(boolean enabled) { }

    public void setMinOffset(float minOffset) { }

    public void setDrawBorders(boolean enabled) { }

    public void setDrawMarkers(boolean enabled) { }

    public void setDrawGridBackground(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setTouchEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    /**
     * Only invalidates; MPAndroidChart also recalculates the data's min and max and the chart
     * offsets.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }
}
