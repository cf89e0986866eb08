// Stand-in for the chart library's series renderer: the colour of a series or a slice.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    int color = 0xFF000000;

    public void setColor(int color) {
        this.color = color;
    }
}
