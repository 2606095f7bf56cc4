/*
 * Discovers Cast receivers through the support MediaRouter, limited by a control category built
 * from the app id, and opens a KWChromecastDevice for each discovered receiver whose device id is
 * one of the configured settings ids. startListening must be called to register the route
 * callback. Calls are counted, so only the first start registers it, and only the matching last
 * stop unregisters it and stops every open device. Route callbacks keep mCastHolders in step with
 * the receivers on the network. The shared event listener collects inbound messages and connected
 * ids, which callers poll through getDeviceIds and getMessages, and all of this state is touched
 * under LOCK.
 */
package com.cyroria.kioware.client.mobile.devices.support.chromecast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KWChromecastMain
{
    /**
     * Guards mCastHolders, mMessages and mConnectedDeviceIds, including access from the MediaRouter
     * callbacks and the event listener. Read the public fields only while holding it.
     */
    public static final Object LOCK = new Object();

    private Context mContext;
    private String mApp_id;
    private String mNamespace;
    /**
     * Only receivers whose device id equals an entry here get a device opened; the constructor
     * replaces this empty default with the caller's array.
     */
    private String[] mSettingsDeviceIds = new String[0];
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Keyed by settings device id, with at most one live holder per id, because onRouteAdded stops
     * any existing holder before putting a new one.
     */
    private Map<String, CastHolder> mCastHolders = new HashMap<>();
    /**
     * Number of startListening calls not yet balanced by stopListening; for example start, start,
     * stop leaves 1 and keeps the callback registered.
     */
    private AtomicInteger mListenCounter = new AtomicInteger(0);

    /**
     * Messages received per device id, held until getMessages drains them.
     */
    public Map<String, List<String>> mMessages = new HashMap<>();
    /**
     * Device ids reported as connected and not yet disconnected, kept free of duplicates by
     * onConnect.
     */
    public List<String> mConnectedDeviceIds = new ArrayList<>();
    /**
     * Shared by every KWChromecastDevice created here; each callback takes LOCK so its updates
     * cannot interleave with the public readers.
     */
    private KWChromecastEventListener mOnChromecastEventListener = new KWChromecastEventListener() {

        @Override
        public void onMessage(String deviceId, String message)
        {
            synchronized (LOCK)
            {
                // The first message from a device creates its list, so later messages append to
                // the same list.
                if (! mMessages.containsKey(deviceId))
                    mMessages.put(deviceId, new ArrayList<String>());
                List<String> msgs = mMessages.get(deviceId);
                msgs.add(message);
                mMessages.put(deviceId, msgs);
            }
        }

        @Override
        public void onConnect(String deviceId)
        {
            synchronized (LOCK)
            {
                // A repeated connect for the same id is ignored.
                if (! mConnectedDeviceIds.contains(deviceId))
                    mConnectedDeviceIds.add(deviceId);
            }
        }

        @Override
        public void onDisconnect(String deviceId)
        {
            synchronized (LOCK)
            {
                // Removing an id that is not in the list leaves it unchanged.
                mConnectedDeviceIds.remove(deviceId);
            }
        }
    };

    public KWChromecastMain(Context c, String app_id, String namespace, String[] settingsDeviceIds)
    {
        this.mContext = c;
        this.mApp_id = app_id;
        this.mNamespace = namespace;
        this.mSettingsDeviceIds = settingsDeviceIds;

        try
        {
            // Configure Cast device discovery
            mMediaRouter = MediaRouter.getInstance(mContext.getApplicationContext());
            // Discovery only reports receivers that can run the receiver app named by mApp_id.
            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(mApp_id)).build();
            // The callback is only built here; it receives routes once startListening registers it
            // with the router.
            mMediaRouterCallback = new MediaRouter.Callback()
            {
                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
                {
                    synchronized (LOCK)
                    {
                        CastDevice castDev = CastDevice.getFromBundle(route.getExtras());
                        for (int i = 0; i < mSettingsDeviceIds.length; i++)
                        {
                            // Matching is exact string equality against each configured id, and
                            // the break below stops at the first match.
                            if (mSettingsDeviceIds[i].equals(castDev.getDeviceId()))
                            {
                                // If the same receiver is announced again, the old device is
                                // stopped before being replaced, so an id never has two running
                                // devices.
                                CastHolder castHolder = mCastHolders.get(mSettingsDeviceIds[i]);
                                if (castHolder != null)
                                    castHolder.kwcast.stop();
                                DeviceLibUtils.LogDebug("Found a Chromecast device");
                                KWChromecastDevice device = new KWChromecastDevice(
                                        mContext,
                                        castDev,
                                        mApp_id,
                                        mNamespace,
                                        mOnChromecastEventListener);
                                mCastHolders.put(mSettingsDeviceIds[i], new CastHolder(castDev, device));
                                device.start();
                                break;
                            }
                        }
                    }
                    super.onRouteAdded(router, route);
                }

                @Override
                public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
                {
                    synchronized (LOCK)
                    {
                        CastDevice castDev = CastDevice.getFromBundle(route.getExtras());
                        // Stop the receiver app
                        for (int i = 0; i < mSettingsDeviceIds.length; i++)
                        {
                            if (mSettingsDeviceIds[i].equals(castDev.getDeviceId()))
                            {
                                DeviceLibUtils.LogDebug("Chromecast device removed");
                                // Reported as disconnected before the device is stopped; the
                                // listener's synchronized block re-enters LOCK, which Java allows
                                // for the thread already holding it.
                                mOnChromecastEventListener.onDisconnect(castDev.getDeviceId());
                                // remove returns null when no holder exists for the id, which the
                                // null check below handles.
                                CastHolder castHolder = mCastHolders.remove(mSettingsDeviceIds[i]);
                                if (castHolder != null)
                                {
                                    if (castHolder.kwcast != null)
                                        castHolder.kwcast.stop();
                                }
                            }
                        }
                    }
                    super.onRouteRemoved(router, route);
                }
            };
        }
        catch (Exception e)
        {
            DeviceLibUtils.LogErr(e);
            // Setup failures are logged and rethrown unchecked, so construction fails instead of
            // returning an object without a router.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the holder of the given device, if the device is one of the settings ids.
     * @return The holder (null if the id is not in the settings or no device was found for it)
     */
    private CastHolder getCastHolder(String deviceId)
    {
        // Ids outside the settings list yield null; with settings ids a and b, asking for a
        // returns its holder or null if not yet discovered, and asking for c returns null.
        for (int i = 0; i < mSettingsDeviceIds.length; i++)
        {
            if (mSettingsDeviceIds[i].equals(deviceId))
                return mCastHolders.get(deviceId);
        }
        return null;
    }

    public void startListening()
    {
        synchronized (LOCK)
        {
            DeviceLibUtils.LogDebug("Starting to search for Chromecasts: " + mApp_id);
            // getAndIncrement returns the old count, so only the move from 0 to 1 registers the
            // callback, with the active scan flag asking the router to search for routes.
            if (mListenCounter.getAndIncrement() == 0)
                mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    public void stopListening()
    {
        synchronized (LOCK)
        {
            DeviceLibUtils.LogDebug("Stopped to search for Chromecasts");
            // getAndDecrement returns the old count, so only the call taking it from 1 to 0
            // unregisters the callback and stops every device; earlier stops only lower the count.
            if (mListenCounter.getAndDecrement() == 1)
            {
                mMediaRouter.removeCallback(mMediaRouterCallback);
                for (int i = 0; i < mSettingsDeviceIds.length; i++)
                {
                    CastHolder castHolder = mCastHolders.get(mSettingsDeviceIds[i]);
                    if (castHolder != null)
                    {
                        if (castHolder.kwcast != null)
                            castHolder.kwcast.stop();
                    }
                }
                // With the map cleared, holders come back only through later route-added
                // callbacks.
                mCastHolders.clear();
            }
        }
    }

    /**
     * Returns whatever the device's sendMessage returns, or null when the id is not a settings id,
     * has no holder, or the holder has no device.
     */
    public String sendMessage(String deviceId, String msg)
    {
        synchronized (LOCK)
        {
            CastHolder castHolder = getCastHolder(deviceId);
            if (castHolder != null)
            {
                if (castHolder.kwcast != null)
                    return castHolder.kwcast.sendMessage(msg);
            }
        }
        return null;
    }

    public String[] getDeviceIds()
    {
        synchronized (LOCK)
        {
            // Copies into a new array under LOCK, so the caller gets a snapshot it can use after
            // the lock is released.
            String[] deviceIds = new String[mConnectedDeviceIds.size()];
            mConnectedDeviceIds.toArray(deviceIds);
            return deviceIds;
        }
    }

    /**
     * Drains the queue: two calls in a row return the stored messages and then an empty array.
     */
    public String[] getMessages(String deviceId)
    {
        synchronized (LOCK)
        {
            List<String> msgs = mMessages.get(deviceId);
            if (msgs != null)
            {
                String[] messages = new String[msgs.size()];
                msgs.toArray(messages);
                mMessages.remove(deviceId);
                return messages;
            }
            else
                return new String[0];
        }
    }

    /**
     * This and the next three getters share one pattern: delegate to the open device for the id,
     * else return null.
     */
    public String[] getPendingMessages(String deviceId)
    {
        synchronized (LOCK)
        {
            CastHolder castHolder = getCastHolder(deviceId);
            if (castHolder != null)
            {
                if (castHolder.kwcast != null)
                    return castHolder.kwcast.getPendingMessages();
            }
        }
        return null;
    }

    public String[] getSuccessfulMessages(String deviceId)
    {
        synchronized (LOCK)
        {
            CastHolder castHolder = getCastHolder(deviceId);
            if (castHolder != null)
            {
                if (castHolder.kwcast != null)
                    return castHolder.kwcast.getSuccessfulMessages();
            }
        }
        return null;
    }

    public String[] getFailedMessages(String deviceId)
    {
        synchronized (LOCK)
        {
            CastHolder castHolder = getCastHolder(deviceId);
            if (castHolder != null)
            {
                if (castHolder.kwcast != null)
                    return castHolder.kwcast.getFailedMessages();
            }
        }
        return null;
    }

    public String getStatus(String deviceId)
    {
        synchronized (LOCK)
        {
            CastHolder castHolder = getCastHolder(deviceId);
            if (castHolder != null)
            {
                if (castHolder.kwcast != null)
                    return castHolder.kwcast.getStatus();
            }
        }
        return null;
    }

    /**
     * Pairs the discovered CastDevice with the KWChromecastDevice opened for it; every use checks
     * kwcast for null before calling it.
     */
    private class CastHolder
    {
        public CastDevice cd;
        public KWChromecastDevice kwcast;

        public CastHolder(CastDevice cd, KWChromecastDevice kwcast)
        {
            this.cd = cd;
            this.kwcast = kwcast;
        }
    }
}
