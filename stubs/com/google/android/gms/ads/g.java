// Stand-in for the ads service's full-screen ad under its obfuscated name: never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    public g(Context context) {
    }

    /** setAdUnitId. */
    public void a(String adUnitId) {
    }

    /** loadAd. */
    public void a(c_2 request) {
    }

    /** isLoaded. */
    public boolean a() {
        return false;
    }

    /** show. */
    public void b() {
    }
}
