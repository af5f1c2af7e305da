package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox SDK's exception: thrown when a call on the stand-in fails.
 */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
