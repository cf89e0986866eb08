// Stand-in for the chart library's XY series renderer.
package org.a.c;

public class e extends c {
    /** setDisplayChartValues: no values are drawn on the bars. */
    public void a(boolean display) {
    }
}
