// Stand-in for the chart library's chart factory: returns the view that draws the chart.
package org.achartengine;

import android.content.Context;
import org.achartengine.chart.BarChart;
import org.achartengine.model.PieSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The bar type is ignored, and only the first series is drawn.
        return new GraphicalView(context, dataset.values(), renderer, null);
    }

    public static GraphicalView getPieChartView(Context context, PieSeries series, DefaultRenderer renderer) {
        return new GraphicalView(context, series.values(), null, renderer);
    }
}
