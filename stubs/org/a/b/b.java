// Stand-in for the chart library's pie series: labels and values.
package org.a.b;

public class b {
    private double[] values = new double[0];

    public b(String title) {
    }

    /** Sets the slices. */
    public void a(String[] labels, double[] values) {
        this.values = values.clone();
    }

    public double[] values() {
        return values;
    }
}
