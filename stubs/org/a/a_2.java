// Stand-in for the chart library's chart factory: returns the view that draws the chart.
package org.a;

import android.content.Context;

public class a_2 {
    /** Bar chart view. */
    public static b_2 a(Context context, org.a.b.e dataset, org.a.c.d renderer, org.a.a.b.a type) {
        return new b_2(context, dataset.values(), renderer, null);
    }

    /** Pie chart view. */
    public static b_2 a(Context context, org.a.b.b series, org.a.c.b renderer) {
        return new b_2(context, series.values(), null, renderer);
    }
}
