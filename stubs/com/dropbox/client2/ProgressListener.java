package com.dropbox.client2;

/**
 * Stand-in for the Dropbox SDK's upload progress listener.
 */
public abstract class ProgressListener {
    /** Called with the bytes sent so far and the total. */
    public abstract void onProgress(long bytes, long total);
}
