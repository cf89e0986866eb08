// Stand-in for the chart library's pie series: labels and values. No class of the real library
// takes both arrays at once, so it is named for its use.
package org.achartengine.model;

public class PieSeries {
    private double[] values = new double[0];

    public PieSeries(String title) {
    }

    public void setSlices(String[] labels, double[] values) {
        this.values = values.clone();
    }

    public double[] values() {
        return values;
    }
}
