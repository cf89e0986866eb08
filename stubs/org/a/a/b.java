// Stand-in for the chart library's bar chart type (obfuscated names): only the type constant is used.
package org.a.a;

public class b {
    public enum a {
        DEFAULT
    }
}
