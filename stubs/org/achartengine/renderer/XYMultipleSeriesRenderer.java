// Stand-in for the chart library's XY renderer: x labels, series colour, y range and label style
// for the bar chart; the other settings (legend, pan, zoom, margins) are kept by nothing.
package org.achartengine.renderer;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    final Map<Double, String> xLabels = new TreeMap<>();
    SimpleSeriesRenderer series;
    float labelSize = 10f;
    int labelColor = 0xFF444444;
    double yMax;

    public void addXTextLabel(double x, String text) {
        xLabels.put(x, text);
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        // Each call replaces the last renderer, where the library's renderer keeps them all in a
        // list.
        series = renderer;
    }

    public void setLabelsTextSize(float size) {
        labelSize = size;
    }

    public void setXLabelsColor(int color) {
        labelColor = color;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public int seriesColor() {
        return series != null ? series.color : 0xFF42C0FB;
    }

    public String labelAt(double x) {
        return xLabels.get(x);
    }

    public float labelSize() {
        return labelSize;
    }

    public int labelColor() {
        return labelColor;
    }

    public double yMax() {
        return yMax;
    }

    /**
     * These setters keep nothing, unlike the library, whose chart applies each.
     */
    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setShowGrid(boolean show) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setApplyBackgroundColor(boolean apply) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setMarginsColor(int color) {
    }

    public void setXAxisMin(double min) {
    }

    public void setYAxisMin(double min) {
    }

    public void setXAxisMax(double max) {
    }

    public void setXLabels(int count) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }
}
