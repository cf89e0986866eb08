// Stand-in for the chart library's bar chart: only the type constant is used.
package org.achartengine.chart;

public class BarChart {
    public enum Type {
        DEFAULT
    }
}
