// Stand-in for the chart library's chart view: draws a bar chart (one bar per value, scaled to the
// renderer's y maximum, x labels under the bars) or a pie chart (one slice per value's share).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final double[] values;
    private final XYMultipleSeriesRenderer bar;
    private final DefaultRenderer pie;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, double[] values, XYMultipleSeriesRenderer bar, DefaultRenderer pie) {
        super(context);
        this.values = values;
        this.bar = bar;
        this.pie = pie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bar != null) {
            drawBars(canvas);
        } else {
            drawPie(canvas);
        }
    }

    private void drawBars(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float textSize = bar.labelSize() * density;
        float bottom = getHeight() - textSize * 1.5f;
        float slot = getWidth() / (float) Math.max(values.length, 1);
        double max = bar.yMax() > 0 ? bar.yMax() : 1;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < values.length; i++) {
            float left = i * slot + slot * 0.25f;
            // Negative values give empty bars, and no axes, grid or legend are drawn, unlike the
            // library's view.
            float top = bottom - (float) (Math.max(values[i], 0) / max * bottom);
            paint.setColor(bar.seriesColor());
            canvas.drawRect(left, top, left + slot * 0.5f, bottom, paint);
            String label = bar.labelAt(i + 1);
            if (label != null) {
                paint.setColor(bar.labelColor());
                canvas.drawText(label, i * slot + slot / 2, getHeight() - textSize * 0.3f, paint);
            }
        }
    }

    private void drawPie(Canvas canvas) {
        double total = 0;
        for (double v : values) {
            total += Math.max(v, 0);
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        RectF oval = new RectF(left, top, left + size, top + size);
        // Slices start at 90 degrees and get no labels, where the library's pie uses the
        // renderer's start angle and draws labels.
        float start = 90f;
        for (int i = 0; i < values.length; i++) {
            float sweep = (float) (Math.max(values[i], 0) / total * 360);
            paint.setColor(pie.colorAt(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
