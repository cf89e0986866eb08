// Stand-in for the Dropbox SDK's exception for an unreadable answer.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
    public DropboxParseException(String message) {
        super(message);
    }
}
