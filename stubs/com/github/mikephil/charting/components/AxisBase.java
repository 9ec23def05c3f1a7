/*
 * Stand-in for MPAndroidChart, which no package registry here serves: only the members this app
 * calls. It keeps what it is given and draws nothing.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    public void setDrawGridLines(boolean enabled) { }
}
