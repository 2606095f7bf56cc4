// Stand-in for the Android support library's android.support.v7.media.MediaRouter (mediarouter-v7,
// not served here): discovery of media routes. Every route here is a cast device on the network,
// which a test or a run announces and withdraws with the hooks announceCastDevice and
// withdrawCastDevice, as the world would. Each callback whose selector asks for a cast category
// (CastMediaControlIntent.categoryForCast) hears it on the main looper, never inside the call.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static final MediaRouter sInstance = new MediaRouter();
    /** The cast devices on the network, by device id. Guards sCallbacks too. */
    private static final Map<String, RouteInfo> sRoutes = new LinkedHashMap<String, RouteInfo>();
    private static final Map<Callback, MediaRouteSelector> sCallbacks = new LinkedHashMap<Callback, MediaRouteSelector>();

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        // context is ignored here; the library's getInstance throws when it is null.
        checkCallingThread();
        return sInstance;
    }

    /**
     * Adding a callback starts a scan, which finds the devices already on the network.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // flags is ignored here; the library uses it for active scanning and for which route
        // events a callback gets.
        checkCallingThread();
        synchronized (sRoutes) {
            sCallbacks.put(callback, selector);
            if (asksForCast(selector)) {
                for (RouteInfo route : sRoutes.values()) {
                    post(callback, route, true);
                }
            }
        }
    }

    public void removeCallback(Callback callback) {
        checkCallingThread();
        synchronized (sRoutes) {
            sCallbacks.remove(callback);
        }
    }

    /**
     * Hook: a cast device appears on the network (or appears again).
     */
    public static void announceCastDevice(String deviceId, String friendlyName) {
        Bundle extras = new Bundle();
        new CastDevice(deviceId, friendlyName).putInBundle(extras);
        RouteInfo route = new RouteInfo(extras);
        synchronized (sRoutes) {
            sRoutes.put(deviceId, route);
            for (Map.Entry<Callback, MediaRouteSelector> entry : sCallbacks.entrySet()) {
                if (asksForCast(entry.getValue())) {
                    post(entry.getKey(), route, true);
                }
            }
        }
    }

    /**
     * Hook: a cast device leaves the network.
     */
    public static void withdrawCastDevice(String deviceId) {
        synchronized (sRoutes) {
            RouteInfo route = sRoutes.remove(deviceId);
            if (route == null) {
                return;
            }
            for (Map.Entry<Callback, MediaRouteSelector> entry : sCallbacks.entrySet()) {
                if (asksForCast(entry.getValue())) {
                    post(entry.getKey(), route, false);
                }
            }
        }
    }

    /**
     * Whether a cast device is on the network now; read by the GoogleApiClient and Cast stand-ins.
     */
    public static boolean isCastDeviceAnnounced(String deviceId) {
        synchronized (sRoutes) {
            return sRoutes.containsKey(deviceId);
        }
    }

    private static boolean asksForCast(MediaRouteSelector selector) {
        for (String category : selector.mControlCategories) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST + "/")) {
                return true;
            }
        }
        return false;
    }

    private static void post(final Callback callback, final RouteInfo route, final boolean added) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sRoutes) {
                    // A callback removed in the meantime hears nothing more.
                    if (!sCallbacks.containsKey(callback)) {
                        return;
                    }
                }
                if (added) {
                    callback.onRouteAdded(sInstance, route);
                } else {
                    callback.onRouteRemoved(sInstance, route);
                }
            }
        });
    }

    private static void checkCallingThread() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("MediaRouter must be used on the main thread");
        }
    }

    public static final class RouteInfo {
        private final Bundle mExtras;

        RouteInfo(Bundle extras) {
            mExtras = extras;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }
}
