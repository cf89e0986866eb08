// Stand-in for the Dropbox SDK's progress listener (obfuscated name).
package com.dropbox.client2;

public abstract class b_2 {
    /** progressInterval in milliseconds. */
    public long a() {
        return 500;
    }

    /** onProgress. */
    public abstract void a(long bytes, long total);
}
