// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
// here): why a GoogleApiClient could not connect.
package com.google.android.gms.common;

/**
 * Unlike the real ConnectionResult, this one offers no getErrorCode and no resolution.
 */
public final class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult " + mErrorCode;
    }
}
