// Stand-in for the chart library's XY series: the values of a category series, in order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    final List<Double> values = new ArrayList<>();
}
