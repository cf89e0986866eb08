// Stand-in for the Dropbox SDK's exception for the file is too big (obfuscated name).
package com.dropbox.client2.a;

public class b extends a {
    public b(String message) {
        super(message);
    }
}
