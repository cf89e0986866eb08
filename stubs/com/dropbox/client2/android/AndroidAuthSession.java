// Stand-in for the Dropbox sign-in service (the SDK's Android session): built with a stored token
// pair it is linked; startAuthentication signs in at once, so that the next
// authenticationSuccessful() is true and finishAuthentication() gives a new token pair; unlink()
// unlinks it.
package com.dropbox.client2.android;

import android.content.Context;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.util.UUID;

public class AndroidAuthSession implements Session {
    private AccessTokenPair token;
    private boolean signedIn;

    public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType) {
    }

    public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType, AccessTokenPair token) {
        this.token = token;
    }

    public boolean isLinked() {
        return token != null;
    }

    public void startAuthentication(Context context) {
        signedIn = true;
    }

    public boolean authenticationSuccessful() {
        return signedIn;
    }

    public void finishAuthentication() {
        if (!signedIn) {
            throw new IllegalStateException("no authentication in progress");
        }
        signedIn = false;
        token = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public AccessTokenPair getAccessTokenPair() {
        return token;
    }

    public void unlink() {
        token = null;
    }
}
