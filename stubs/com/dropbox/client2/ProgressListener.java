// Stand-in for the Dropbox SDK's progress listener.
package com.dropbox.client2;

public abstract class ProgressListener {
    /** In milliseconds. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
