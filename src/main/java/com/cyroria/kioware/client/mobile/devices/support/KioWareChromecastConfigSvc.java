/*
 * Bound service that discovers Cast devices for an app ID and reports them to a
 * ChromecastConfigListener through the ChromecastConfig binder. startListening and stopListening
 * are posted to a handler. There, a counter makes the first start set up a MediaRouter scan, and
 * any stop tears it down. Route callbacks record each found device's ID and friendly name in
 * cachedList and forward adds and removals to the listener. mLock guards the counter checks, the
 * cache and the listener across binder and handler threads. Unbinding stops the scan and then
 * stops the service.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.cyroria.kioware.client.mobile.devices.ChromecastConfig;
import com.cyroria.kioware.client.mobile.devices.ChromecastConfigListener;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KioWareChromecastConfigSvc extends Service {


    /**
     * Number of startListening calls since the last stop; only the step from 0 to 1 sets up
     * discovery.
     */
    private AtomicInteger listenCounter=new AtomicInteger(0);
    private Object mLock=new Object();
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private ChromecastConfigListener castListener;
    /**
     * Maps device ID to friendly name; filled by onRouteAdded and copied out by getCachedList.
     */
    private Map<String,String> cachedList=new HashMap<String,String>();
    /**
     * Created along with the service, so it is tied to the looper of the thread that constructs
     * it; router setup and teardown are posted here.
     */
    private Handler h=new Handler();

    private final ChromecastConfig.Stub mCCBinder=new ChromecastConfig.Stub() {
        @Override
        public void startListening(final String app_id) throws RemoteException {

            // Binder calls arrive on binder threads. Posting here runs setup and teardown one at a
            // time on the handler's thread.
            h.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {

                        // Saved so that a failed setup can put the counter back and let the next
                        // call try again.
                        int prevCount = listenCounter.get();
                        try {
                            // Only the first start uses app_id. Later starts made while listening
                            // just raise the count and keep the first selector.
                            if (listenCounter.getAndIncrement() == 0) {
                                mMediaRouter = MediaRouter.getInstance(getApplicationContext());

                                // Create a MediaRouteSelector for the type of routes your app supports
                                mMediaRouteSelector = new MediaRouteSelector.Builder()
                                        .addControlCategory(CastMediaControlIntent.categoryForCast(app_id))
                                        .build();

                                // Create a MediaRouter callback for discovery events
                                mMediaRouterCallback = new MediaRouter.Callback() {
                                    @Override
                                    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {

                                        synchronized (mLock) {
                                            // Events arriving after stopListening has set the
                                            // counter to zero are dropped.
                                            if (listenCounter.get() > 0) {
                                                CastDevice device = CastDevice.getFromBundle(info.getExtras());
                                                String name = device.getFriendlyName();
                                                String dev_id = device.getDeviceId();
                                                // A repeated device ID replaces its stored name.
                                                cachedList.put(dev_id, name);
                                                try {
                                                    if (castListener != null)
                                                        castListener.deviceFound(dev_id, name);
                                                } catch (Exception e) {
                                                    DeviceLibUtils.LogErr(e);
                                                }
                                            }
                                        }
                                        super.onRouteAdded(router, info);
                                    }

                                    @Override
                                    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
                                        synchronized (mLock) {
                                            if (listenCounter.get() > 0) {
                                                CastDevice device = CastDevice.getFromBundle(info.getExtras());
                                                String dev_id = device.getDeviceId();
                                                try {
                                                    if (castListener != null)
                                                        castListener.deviceRemoved(dev_id);
                                                } catch (Exception e) {
                                                    DeviceLibUtils.LogErr(e);
                                                }
                                            }
                                        }
                                        super.onRouteRemoved(router, info);
                                    }
                                };

                                // The active-scan flag asks the router to probe for devices for as
                                // long as this callback stays added.
                                mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                                        MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                            }
                        } catch (Exception e) {
                            DeviceLibUtils.LogErr("Exception when starting to listen", e);
                            try {
                                if (castListener != null) {
                                    String message = e.getMessage();
                                    if (message != null) {
                                        // correct a misspelling of "application" in the error message
                                        message = message.replace("appliation", "application");
                                    }
                                    // The listener receives the exception message, which may be
                                    // null.
                                    castListener.onError(message);
                                }
                            } catch (Exception f) {
                                DeviceLibUtils.LogErr("Exception onError",f);
                            }

                            // Restores the count, so a failure on the first start leaves the
                            // service not listening.
                            listenCounter.set(prevCount);
                        }
                    }

                }
            });
        }




        @Override
        public void stopListening() throws RemoteException {
            h.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        // One stop ends discovery, whatever the number of starts; a stop with
                        // nothing running does nothing.
                        if (listenCounter.getAndSet(0) > 0) {
                            mMediaRouter.removeCallback(mMediaRouterCallback);
                        }
                    }
                }
            });
        }


        @Override
        public Map<String,String> getCachedList() throws RemoteException {
            synchronized (mLock) {
                // A copy, so discovery can go on changing the list while the caller reads it.
                return new HashMap<String,String>(cachedList);
            }
        }

        // Replaces any earlier listener. With null, adds and removals are no longer reported, but
        // cachedList keeps filling.
        @Override
        public void setListener(ChromecastConfigListener listener) throws RemoteException {
            synchronized (mLock) {
                castListener=listener;
            }
        }
    };

    public KioWareChromecastConfigSvc() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
       return mCCBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // stopListening only posts the teardown to the handler, so the scan stops after this
        // method returns.
        try {
            mCCBinder.stopListening();
        } catch (Exception e)
        {
            DeviceLibUtils.LogErr(e);
        }
        stopSelf();
        // Returning false means onRebind is not called for later binds.
        return false;
    }
}
