// Stand-in for the Dropbox SDK's session and its access types.
package com.dropbox.client2.session;

public interface Session {
    enum AccessType {
        DROPBOX, APP_FOLDER
    }
}
