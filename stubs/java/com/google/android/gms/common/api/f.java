// Stand-in for Google Play services' GoogleApiClient under its obfuscated name (GoogleServicesHelper):
// only its two callback interfaces. Sign-in is not rebuilt: no client is made, so nobody is signed in.
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class f {

    /**
     * ConnectionCallbacks: a(Bundle) = onConnected, a(int) = onConnectionSuspended.
     */
    public interface a_2 {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /**
     * OnConnectionFailedListener.
     */
    public interface b_2 {
        void a(com.google.android.gms.common.a_2 result);
    }
}
