// Stand-in for the Dropbox SDK's root exception (obfuscated name).
package com.dropbox.client2.a;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
