// Stand-in for the chart library's XY series: the values of a category series, in order.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class f {
    final List<Double> values = new ArrayList<>();
}
