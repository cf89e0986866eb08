// Stand-in for the Dropbox SDK's access token pair (obfuscated name).
package com.dropbox.client2.c;

public class b {
    public final String a;
    public final String b;

    public b(String key, String secret) {
        a = key;
        b = secret;
    }
}
