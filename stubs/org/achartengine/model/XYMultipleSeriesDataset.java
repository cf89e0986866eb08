// Stand-in for the chart library's XY data set: the series a bar chart draws.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    /** The values of the first series. */
    public double[] values() {
        if (series.isEmpty()) {
            return new double[0];
        }
        double[] out = new double[series.get(0).values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = series.get(0).values.get(i);
        }
        return out;
    }
}
