// Stand-in for Google Play services base's GoogleApiClient (com.google.android.gms:play-services-base):
// only its connection-failure listener, which the app's screens implement.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
