// Stand-in for the Dropbox SDK's session and its access types (obfuscated names).
package com.dropbox.client2.c;

public class d {
    public enum a {
        DROPBOX, APP_FOLDER
    }
}
