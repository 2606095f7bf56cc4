// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not served
// here), as the Cast API uses it: a connection to the cast device given in the Cast options.
// Connecting ends on the main looper, after connect() has returned: onConnected while the device
// is announced on the network (MediaRouter stand-in's hook), onConnectionFailed once it is not.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final int DEVICE_NOT_FOUND = 1;

    private final CastDevice mCastDevice;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnecting = false;
    private boolean mConnected = false;
    /**
     * Counts connection attempts, so that an attempt overtaken by disconnect or reconnect ends
     * silently.
     */
    private int mAttempt = 0;

    private GoogleApiClient(Builder builder) {
        mCastDevice = builder.mCastOptions.getCastDevice();
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mConnectionFailedListeners);
    }

    public void connect() {
        final int attempt;
        synchronized (this) {
            if (mConnecting || mConnected) {
                return;
            }
            mConnecting = true;
            attempt = ++mAttempt;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishConnecting(attempt);
            }
        });
    }

    private void finishConnecting(int attempt) {
        boolean connected;
        synchronized (this) {
            if (attempt != mAttempt || !mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = MediaRouter.isCastDeviceAnnounced(mCastDevice.getDeviceId());
            connected = mConnected;
        }
        if (connected) {
            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : mConnectionFailedListeners) {
                listener.onConnectionFailed(new ConnectionResult(DEVICE_NOT_FOUND));
            }
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public synchronized void disconnect() {
        mConnecting = false;
        mConnected = false;
        mAttempt++;
    }

    public synchronized boolean isConnecting() {
        return mConnecting;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /**
     * The device this client connects to; read by the Cast stand-in.
     */
    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended; the real client calls it when a connection
         * is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private Cast.CastOptions mCastOptions;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        /**
         * The context is ignored here; the real Builder keeps it to reach Google Play services.
         */
        public Builder(Context context) {
        }

        /**
         * The api argument is ignored here, and a later call replaces the earlier options; the
         * real Builder registers every API added, each with its own options.
         */
        public Builder addApi(Object api, Cast.CastOptions options) {
            mCastOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
