// Stand-in for Firebase Instance ID, the push token of Google's cloud messaging (a cloud service that
// needs the project's Google configuration, which no build here has). No server hands out a token, so
// there is none, as with the real service before its first registration.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token, or null while none has been issued. */
    public String getToken() {
        return null;
    }

    public void deleteInstanceId() throws IOException {
    }
}
