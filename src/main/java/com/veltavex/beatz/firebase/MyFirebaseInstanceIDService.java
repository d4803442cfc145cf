/*
 * Reacts when Firebase issues a new instance ID token. onTokenRefresh reads the current token,
 * logs it through Logger.logError and standard output, then passes it to sendRegistrationToServer,
 * whose body is empty.
 */
package com.veltavex.beatz.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.veltavex.beatz.util.Logger;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String logTag = Logger.getTag(MyFirebaseInstanceIDService.class);

    // Called when the instance ID token is refreshed
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.logError(logTag, "Refreshed token: " + refreshedToken);
        System.out.println("Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

    }
}
