// Stand-in for the Dropbox SDK's exception for an unreadable answer (obfuscated name).
package com.dropbox.client2.a;

public class e extends a {
    public e(String message) {
        super(message);
    }
}
