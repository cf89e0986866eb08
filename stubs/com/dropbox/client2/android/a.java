// Stand-in for the Dropbox sign-in service (the SDK's Android session, obfuscated name): built with a
// stored token pair it is linked; a(Context) signs in at once, so that the next a() is true and e()
// gives the new token pair; c() unlinks it.
package com.dropbox.client2.android;

import android.content.Context;
import java.util.UUID;

public class a {
    private com.dropbox.client2.c.b token;
    private boolean signedIn;

    public a(com.dropbox.client2.c.c appKeys, com.dropbox.client2.c.d.a accessType) {
    }

    public a(com.dropbox.client2.c.c appKeys, com.dropbox.client2.c.d.a accessType,
            com.dropbox.client2.c.b token) {
        this.token = token;
    }

    /** isLinked. */
    public boolean h() {
        return token != null;
    }

    /** startAuthentication. */
    public void a(Context context) {
        signedIn = true;
    }

    /** authenticationSuccessful. */
    public boolean a() {
        return signedIn;
    }

    /** finishAuthentication. */
    public void b() {
        if (!signedIn) {
            throw new IllegalStateException("no authentication in progress");
        }
        signedIn = false;
        token = new com.dropbox.client2.c.b(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    /** getAccessTokenPair. */
    public com.dropbox.client2.c.b e() {
        return token;
    }

    /** unlink. */
    public void c() {
        token = null;
    }
}
