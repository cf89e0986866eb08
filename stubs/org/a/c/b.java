// Stand-in for the chart library's pie renderer: the slice colours; display flags keep nothing.
package org.a.c;

import java.util.ArrayList;
import java.util.List;

public class b {
    final List<c> renderers = new ArrayList<>();

    /** addSeriesRenderer. */
    public void a(c renderer) {
        renderers.add(renderer);
    }

    public int colorAt(int i) {
        return renderers.get(i % renderers.size()).color;
    }

    public void b(boolean flag) {
    }

    public void b(int color) {
    }

    public void b(float scale) {
    }

    public void c(float startAngle) {
    }

    public void f(boolean flag) {
    }

    public void g(boolean flag) {
    }

    public void h(boolean flag) {
    }

    public void i(boolean flag) {
    }
}
