// Stand-in for the Dropbox SDK's exception for the file is too big.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
    public DropboxFileSizeException(String message) {
        super(message);
    }
}
