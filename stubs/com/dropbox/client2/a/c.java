// Stand-in for the Dropbox SDK's exception for a network error (obfuscated name).
package com.dropbox.client2.a;

public class c extends a {
    public c(String message) {
        super(message);
    }
}
