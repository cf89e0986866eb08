// Stand-in for the Dropbox SDK's exception for a session that is not linked (obfuscated name).
package com.dropbox.client2.a;

public class i extends a {
    public i(String message) {
        super(message);
    }
}
