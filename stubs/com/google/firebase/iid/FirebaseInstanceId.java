// Stand-in for Firebase Instance ID, the push token of Google's cloud messaging (a cloud service that
// needs the project's Google configuration, which no build here has). As the service does, it issues
// this install a token at the first request and keeps it until the instance ID is deleted, after
// which the next request issues a new one. The tokens reach no push server.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's push token, issued at the first request. */
    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
