// Stand-in for the Dropbox SDK's exception for a canceled transfer.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
