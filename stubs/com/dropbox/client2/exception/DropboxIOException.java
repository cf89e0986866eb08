// Stand-in for the Dropbox SDK's exception for a network error.
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
    public DropboxIOException(String message) {
        super(message);
    }
}
