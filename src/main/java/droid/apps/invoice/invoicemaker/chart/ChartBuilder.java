/*
 * Turns arrays of numbers into achartengine views: a single-series bar chart with a text label
 * under each bar, and a pie chart whose slices take their colors by position. Both charts have
 * panning, zooming and the legend turned off. The bar chart uses a transparent background and
 * margins, so the host layout shows through.
 */
package droid.apps.invoice.invoicemaker.chart;

import android.content.Context;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.PieSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartBuilder {

    /**
     * A linear scan for the largest entry; values needs at least one element, or values[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    private double maxValue(double[] values) {
        double maxTotal = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] > maxTotal) {
                maxTotal = values[i];
            }
        }
        return maxTotal;
    }

    public GraphicalView buildBarChart(Context context, double[] values, String[] labels) {
        XYMultipleSeriesRenderer seriesRenderer = new XYMultipleSeriesRenderer();
        CategorySeries dataSet = new CategorySeries("");

        // values and labels are read at the same index, so labels must be at least as long as
        // values; bar i sits at x = i + 1, which is also where its text label is placed.
        for (int i = 0; i < values.length; i++) {
            dataSet.add("Bar" + (i + 1), values[i]);

            seriesRenderer.addXTextLabel((i + 1), labels[i]

            );
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(dataSet.toXYSeries());

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(Color.parseColor("#42C0FB"));
        renderer.setDisplayChartValues(false);
        seriesRenderer.addSeriesRenderer(renderer);

        seriesRenderer.setShowLegend(false);
        seriesRenderer.setLabelsTextSize(14f);
        seriesRenderer.setPanEnabled(false, false);
        seriesRenderer.setXLabelsColor(Color.DKGRAY);

        seriesRenderer.setYLabelsColor(0, Color.DKGRAY);
        seriesRenderer.setShowGrid(true);

        seriesRenderer.setZoomButtonsVisible(false);
        seriesRenderer.setBarSpacing(.5);
        seriesRenderer.setApplyBackgroundColor(true);

        seriesRenderer.setBackgroundColor(Color.argb(0, 255, 255, 255));
        seriesRenderer.setMarginsColor(Color.argb(0, 255, 255, 255));

        seriesRenderer.setXAxisMin(0.0);
        seriesRenderer.setYAxisMin(0.0);
        // With the X axis running from 0 to labels.length, twelve labels put the bars at 1 through
        // 12 and leave room to the left of the first bar.
        seriesRenderer.setXAxisMax(labels.length);

        // Adds 100 of headroom above the tallest bar, so a largest value of 450 gives a Y axis up
        // to 550.
        seriesRenderer.setYAxisMax(maxValue(values) + 100);

        // Zero numeric X labels leaves only the text labels added in the loop.
        seriesRenderer.setXLabels(0);

        seriesRenderer.setZoomEnabled(false, false);

        return ChartFactory.getBarChartView(context, dataset, seriesRenderer, BarChart.Type.DEFAULT);

    }

    public GraphicalView buildPieChart(Context context, String[] labels, double[] values,
                                     int[] colors) {
        PieSeries series = new PieSeries("Pie Chart");
        DefaultRenderer renderer = buildColorRenderer(colors);

        series.setSlices(labels, values);

        renderer.setPanEnabled(false);
        renderer.setBackgroundColor(Color.TRANSPARENT);

        renderer.setZoomEnabled(false);
        renderer.setClickEnabled(false);
        renderer.setScale(1.3f);
        renderer.setShowLabels(true);

        renderer.setStartAngle(90f);
        renderer.setShowLegend(false);

        renderer.setPanEnabled(false);

        return ChartFactory.getPieChartView(context, series, renderer);
    }

    /**
     * Adds one SimpleSeriesRenderer per color, in array order; the pie matches these renderers to
     * its slices by index.
     */
    protected DefaultRenderer buildColorRenderer(int[] colors) {
        DefaultRenderer renderer = new DefaultRenderer();
        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

}
