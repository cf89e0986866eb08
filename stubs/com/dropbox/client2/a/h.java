// Stand-in for the Dropbox SDK's server error (obfuscated name): status b and the error body a.
package com.dropbox.client2.a;

public class h extends a {
    public final int b;
    public final Body a;

    public static class Body {
        /** The error. */
        public final String a;
        /** The error for the user. */
        public final String b;

        Body(String error, String userError) {
            a = error;
            b = userError;
        }
    }

    public h(int status, String error) {
        super(error);
        b = status;
        a = new Body(error, null);
    }
}
