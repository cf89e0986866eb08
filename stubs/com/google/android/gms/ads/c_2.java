// Stand-in for the ads service's ad request under its obfuscated name.
package com.google.android.gms.ads;

public class c_2 {
    public static class a {
        /** build(). */
        public c_2 a() {
            return new c_2();
        }
    }
}
