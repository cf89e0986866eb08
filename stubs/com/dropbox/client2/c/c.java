// Stand-in for the Dropbox SDK's app key pair (obfuscated name).
package com.dropbox.client2.c;

public class c {
    public c(String key, String secret) {
    }
}
