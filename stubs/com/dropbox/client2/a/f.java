// Stand-in for the Dropbox SDK's exception for a canceled transfer (obfuscated name).
package com.dropbox.client2.a;

public class f extends a {
    public f(String message) {
        super(message);
    }
}
