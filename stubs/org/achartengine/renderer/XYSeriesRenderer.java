// Stand-in for the chart library's XY series renderer.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    /** No values are drawn on the bars. */
    public void setDisplayChartValues(boolean display) {
    }
}
