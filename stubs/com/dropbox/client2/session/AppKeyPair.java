// Stand-in for the Dropbox SDK's app key pair.
package com.dropbox.client2.session;

public class AppKeyPair {
    public AppKeyPair(String key, String secret) {
    }
}
