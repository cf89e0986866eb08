package droid.apps.invoice.invoicemaker.chart;

import android.content.Context;
import android.graphics.Color;

import org.a.a.b;
import org.a.a_2;
import org.a.b.e;
import org.a.b_2;
import org.a.c.c;
import org.a.c.d;

public class ChartBuilder {

    /**
     * values must have at least one element, because values[0] is read unconditionally.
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

    /**
     * labels needs at least values.length entries. Bar i is titled "Bar" + (i + 1) and its label
     * goes at position i + 1, so positions start at 1.
     */
    public b_2 buildBarChart(Context context, double[] values, String[] labels) {
        d seriesRenderer = new d();
        org.a.b.a dataSet = new org.a.b.a("");

        for (int i = 0; i < values.length; i++) {
            dataSet.a("Bar" + (i + 1), values[i]);

            seriesRenderer.a((i + 1), labels[i]

            );
        }
        e dataset = new e();
        dataset.a(dataSet.a());

        org.a.c.e renderer = new org.a.c.e();
        renderer.a(Color.parseColor("#42C0FB"));
        renderer.a(false);
        seriesRenderer.a(renderer);

        seriesRenderer.f(false);
        seriesRenderer.a(14f);
        seriesRenderer.c(false, false);
        seriesRenderer.u(Color.DKGRAY);

        seriesRenderer.a(0, Color.DKGRAY);
        seriesRenderer.c(true);

        seriesRenderer.d(false);
        seriesRenderer.e(.5);
        seriesRenderer.a(true);

        // Alpha 0, so this colour is fully transparent.
        seriesRenderer.b(Color.argb(0, 255, 255, 255));
        seriesRenderer.p(Color.argb(0, 255, 255, 255));

        seriesRenderer.a(0.0);
        seriesRenderer.c(0.0);
        seriesRenderer.b((double) labels.length);

        // Adds 100 to the largest value: a largest monthly total of 1,150 gives 1,250.
        seriesRenderer.d(maxValue(values) + 100);

        seriesRenderer.n(0);

        seriesRenderer.b(false, false);

        return a_2.a(context, dataset, seriesRenderer, b.a.DEFAULT);

    }

    public b_2 buildPieChart(Context context, String[] labels, double[] values,
                                     int[] colors) {
        org.a.b.b series = new org.a.b.b("Pie Chart");
        org.a.c.b renderer = buildColorRenderer(colors);

        series.a(labels, values);

        renderer.b(false);
        renderer.b(0);

        renderer.h(false);
        renderer.g(false);
        renderer.b(1.3f);
        renderer.i(true);

        renderer.c(90f);
        renderer.f(false);

        renderer.b(false);

        return a_2.a(context, series, renderer);
    }

    /**
     * Adds one renderer entry per colour, in the given order.
     */
    protected org.a.c.b buildColorRenderer(int[] colors) {
        org.a.c.b renderer = new org.a.c.b();
        for (int color : colors) {
            c r = new c();
            r.a(color);
            renderer.a(r);
        }
        return renderer;
    }

}
