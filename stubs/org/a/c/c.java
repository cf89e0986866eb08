// Stand-in for the chart library's series renderer: the colour of a series or a slice.
package org.a.c;

public class c {
    int color = 0xFF000000;

    /** setColor. */
    public void a(int color) {
        this.color = color;
    }
}
