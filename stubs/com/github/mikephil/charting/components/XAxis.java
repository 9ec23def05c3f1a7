/*
 * Stand-in for MPAndroidChart, which no package registry here serves: only the members this app
 * calls. It keeps what it is given and draws nothing.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {
    private IAxisValueFormatter valueFormatter;
    private float granularity = 1f;
    private float spaceMin;
    private float spaceMax;

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public float getGranularity() { return granularity; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public float getSpaceMin() { return spaceMin; }

    public void setSpaceMin(float space) { spaceMin = space; }

    public float getSpaceMax() { return spaceMax; }

    public void setSpaceMax(float space) { spaceMax = space; }

    public void setDrawLabels(boolean enabled) { }

    public void setDrawLimitLinesBehindData(boolean enabled) { }

    public void setDrawAxisLine(boolean enabled) { }
}
