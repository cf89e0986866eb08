// Stand-in for the Dropbox SDK's server error: the HTTP status and the error body.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public final int error;
    public final Error body;

    public static class Error {
        public final String error;
        public final String userError;

        Error(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }

    public DropboxServerException(int status, String error) {
        super(error);
        this.error = status;
        this.body = new Error(error, null);
    }
}
