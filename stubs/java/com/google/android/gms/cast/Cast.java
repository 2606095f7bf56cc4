// Stand-in for the Google Cast SDK's com.google.android.gms.cast.Cast (Play services, not served
// here): launching a receiver app on a connected cast device and exchanging messages with it. The
// launched receiver app answers each message it gets with the same text on the same namespace.
// Results and answers arrive on the main looper, after the call that asked has returned. The
// receiver app never quits by itself here, so Cast.Listener is not called.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Cast {
    /**
     * API is a plain Object in this stub, unlike Play services, where it is an
     * Api<Cast.CastOptions> that is passed to GoogleApiClient.Builder.addApi together with the
     * options.
     */
    public static final Object API = new Object();

    private static final int SUCCESS = 0;
    private static final int FAILED = 1;

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult {
        Status getStatus();
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        private final CastDevice mCastDevice;

        private CastOptions(CastDevice castDevice) {
            mCastDevice = castDevice;
        }

        /**
         * This stub drops the Cast.Listener argument, so the listener never hears of anything; in
         * Play services, the listener given to the builder is the one told when the receiver app
         * disconnects or its status changes.
         */
        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice);
        }

        /**
         * Read by the GoogleApiClient stand-in.
         */
        public CastDevice getCastDevice() {
            return mCastDevice;
        }

        public static final class Builder {
            private final CastDevice mCastDevice;

            private Builder(CastDevice castDevice) {
                mCastDevice = castDevice;
            }

            public CastOptions build() {
                return new CastOptions(mCastDevice);
            }
        }
    }

    public static final class CastApi {
        /** Per client: the app id of the launched receiver app. Guards sCallbacks too. */
        private static final Map<GoogleApiClient, String> sApplications = new WeakHashMap<GoogleApiClient, String>();
        /** Per client: the message callbacks by namespace. */
        private static final Map<GoogleApiClient, Map<String, MessageReceivedCallback>> sCallbacks
                = new WeakHashMap<GoogleApiClient, Map<String, MessageReceivedCallback>>();

        private CastApi() {
        }

        /**
         * relaunchIfRunning is ignored in this stub, so a second launch only records the app id
         * again, whereas Play services restarts an app that is already running when the flag is
         * true.
         */
        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            checkConnected(client);
            final Status status;
            synchronized (sApplications) {
                if (isReachable(client)) {
                    sApplications.put(client, applicationId);
                    status = new Status(SUCCESS);
                } else {
                    status = new Status(FAILED);
                }
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) {
            checkConnected(client);
            synchronized (sApplications) {
                if (!sCallbacks.containsKey(client)) {
                    sCallbacks.put(client, new HashMap<String, MessageReceivedCallback>());
                }
                sCallbacks.get(client).put(namespace, callbacks);
            }
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            synchronized (sApplications) {
                if (sCallbacks.containsKey(client)) {
                    sCallbacks.get(client).remove(namespace);
                }
            }
        }

        /**
         * The message reaches the receiver app while the device is on the network and the app has
         * been launched; the app then answers it.
         */
        public static PendingResult<Status> sendMessage(final GoogleApiClient client, final String namespace,
                final String message) {
            checkConnected(client);
            final boolean delivered;
            synchronized (sApplications) {
                delivered = isReachable(client) && sApplications.containsKey(client);
            }
            // Made first, so that the send result arrives before the answer.
            PendingResult<Status> result = new PendingResult<Status>(new Status(delivered ? SUCCESS : FAILED));
            if (delivered) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MessageReceivedCallback callback = null;
                        synchronized (sApplications) {
                            if (client.isConnected() && sCallbacks.containsKey(client)) {
                                callback = sCallbacks.get(client).get(namespace);
                            }
                        }
                        if (callback != null) {
                            callback.onMessageReceived(client.getCastDevice(), namespace, message);
                        }
                    }
                });
            }
            return result;
        }

        /**
         * The launched receiver app's status text, or null when none has been launched.
         */
        public static String getApplicationStatus(GoogleApiClient client) {
            checkConnected(client);
            synchronized (sApplications) {
                String applicationId = sApplications.get(client);
                // Play services gives the status text that the receiver app itself set, while this
                // stub makes one up from "Running " and the app id.
                return applicationId == null ? null : "Running " + applicationId;
            }
        }

        private static boolean isReachable(GoogleApiClient client) {
            return MediaRouter.isCastDeviceAnnounced(client.getCastDevice().getDeviceId());
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("The client is not connected");
            }
        }
    }
}
