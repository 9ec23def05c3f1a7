/*
 * Stand-in for MPAndroidChart, which no package registry here serves: only the members this app
 * calls. It keeps what it is given and draws nothing.
 */
package com.github.mikephil.charting.utils;

/** The chart's drawing area; nothing in this app reads it. */
public class ViewPortHandler {
}
