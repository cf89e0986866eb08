// Stand-in for the chart library's category series: named values, in order.
package org.a.b;

public class a {
    private final f series = new f();

    public a(String title) {
    }

    /** add(category, value). */
    public void a(String category, double value) {
        series.values.add(value);
    }

    /** toXYSeries(). */
    public f a() {
        return series;
    }
}
