// Stand-in for the chart library's XY renderer: x labels, series colour, y range and label style
// for the bar chart; the other settings (legend, pan, zoom, margins) are kept by nothing.
package org.a.c;

import java.util.Map;
import java.util.TreeMap;

public class d {
    final Map<Double, String> xLabels = new TreeMap<>();
    c series;
    float labelSize = 10f;
    int labelColor = 0xFF444444;
    double yMax;

    /** addXTextLabel. */
    public void a(double x, String text) {
        xLabels.put(x, text);
    }

    /** addSeriesRenderer. */
    public void a(c renderer) {
        series = renderer;
    }

    /** setLabelsTextSize. */
    public void a(float size) {
        labelSize = size;
    }

    /** setXLabelsColor. */
    public void u(int color) {
        labelColor = color;
    }

    /** setYAxisMax. */
    public void d(double max) {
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

    public void f(boolean flag) {
    }

    public void c(boolean x, boolean y) {
    }

    public void a(int scale, int color) {
    }

    public void c(boolean flag) {
    }

    public void d(boolean flag) {
    }

    public void e(double spacing) {
    }

    public void a(boolean flag) {
    }

    public void b(int color) {
    }

    public void p(int color) {
    }

    public void a(double min) {
    }

    public void c(double min) {
    }

    public void b(double max) {
    }

    public void n(int count) {
    }

    public void b(boolean x, boolean y) {
    }
}
