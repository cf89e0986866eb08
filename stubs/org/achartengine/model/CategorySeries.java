// Stand-in for the chart library's category series: named values, in order.
package org.achartengine.model;

public class CategorySeries {
    private final XYSeries series = new XYSeries();

    public CategorySeries(String title) {
    }

    public void add(String category, double value) {
        series.values.add(value);
    }

    public XYSeries toXYSeries() {
        return series;
    }
}
