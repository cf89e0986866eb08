// Stand-in for the chart library's pie renderer: the slice colours; display flags keep nothing.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int colorAt(int i) {
        return renderers.get(i % renderers.size()).color;
    }

    /**
     * These setters keep nothing; the library's renderer stores and honours each.
     */
    public void setPanEnabled(boolean enabled) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setScale(float scale) {
    }

    public void setStartAngle(float startAngle) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setShowLabels(boolean show) {
    }
}
