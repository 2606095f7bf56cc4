// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback (not served
// here): hears the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
