// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
// here): a result that arrives on the main looper after the call that asked for it has returned,
// and reaches the callback set on it (set before or after it arrived).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Only setResultCallback is offered; the real PendingResult also has await and cancel.
 */
public class PendingResult<R> {
    private final R mResult;
    private ResultCallback<? super R> mCallback;
    private boolean mArrived = false;

    public PendingResult(R result) {
        mResult = result;
        post();
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            mCallback = callback;
            if (!mArrived) {
                return;
            }
        }
        post();
    }

    private void post() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<? super R> callback;
                synchronized (PendingResult.this) {
                    mArrived = true;
                    callback = mCallback;
                    mCallback = null;
                }
                if (callback != null) {
                    callback.onResult(mResult);
                }
            }
        });
    }
}
