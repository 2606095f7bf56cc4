/*
 * Polls a networked relay box over HTTP on its own looper thread, keeping one shared NotboxStatus
 * current and firing debounced threshold callbacks on the measured current. The poll runnable
 * reposts itself every pollMs, reads five endpoints whose JSON replies each copy their fields into
 * status, then checks every registered change listener against status.current. Relay and settings
 * commands are posted to the same handler, so they run in order between polls and never alongside
 * them. Status, the listener map and the shutdown listener are guarded by the instance monitor,
 * while the base URL sits in an AtomicReference so any thread can set it.
 */
package com.cyroria.kioware.client.mobile.devices.support.notbox;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;
import com.cyroria.kioware.client.mobile.devices.NotboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.NotboxCloseListener;
import com.cyroria.kioware.client.mobile.devices.NotboxShutdownListener;
import com.cyroria.kioware.client.mobile.devices.NotboxStatus;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.cyroria.kioware.client.mobile.devices.support.MonitoredDevice;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class NotboxDevice implements MonitoredDevice {
    /**
     * Reply shape for command endpoints; sendCommand reads return_value to spot a shutdown
     * request, and the shared fields still go into status.
     */
    private static class StandardResponse extends NotboxResponse {
        @SerializedName("return_value")
        public int returnValue = 0;
    }

    /**
     * One of five per-endpoint poll replies; Gson fills the field whose name matches the JSON key,
     * and updateStatus writes the shared fields plus that one value into status.
     */
    private static class Rel1DelResponse extends NotboxResponse {
        public int rel1Del = 0;

        @Override
        public void updateStatus(NotboxStatus status) {
            super.updateStatus(status);
            status.rel1Del = rel1Del;
        }
    }

    private static class Rel2DelResponse extends NotboxResponse {
        public int rel2Del = 0;

        @Override
        public void updateStatus(NotboxStatus status) {
            super.updateStatus(status);
            status.rel2Del = rel2Del;
        }
    }

    private static class CurrentResponse extends NotboxResponse {
        public int current = 0;

        @Override
        public void updateStatus(NotboxStatus status) {
            super.updateStatus(status);
            status.current = current;
        }
    }

    private static class PingTOResponse extends NotboxResponse {
        public int pingTO = 0;

        @Override
        public void updateStatus(NotboxStatus status) {
            super.updateStatus(status);
            status.pingTO = pingTO;
        }
    }

    private static class FailMaxResponse extends NotboxResponse {
        public int failMax = 0;

        @Override
        public void updateStatus(NotboxStatus status) {
            super.updateStatus(status);
            status.failMax = failMax;
        }
    }

    /**
     * updateStatus is the only path by which replies reach status, and each subclass calls super
     * first, so the shared fields are refreshed on every successful reply.
     */
    private abstract static class NotboxResponse {
        public String id = "";
        public String name = "";
        public String hardware = "";
        public boolean connected = false;

        public void updateStatus(NotboxStatus status) {
            status.id = id;
            status.name = name;
            status.hardware = hardware;
            status.connected = connected;
        }
    }

    private enum ThresType {
        ABOVE,
        BELOW,
        IN_RANGE;

        /**
         * Matches on ordinal, so 0, 1 and 2 select ABOVE, BELOW and IN_RANGE; any other value,
         * such as 5 or -1, falls back to ABOVE.
         */
        public static ThresType fromInt(int i) {
            for (ThresType type : ThresType.values()) {
                if (type.ordinal() == i) {
                    return type;
                }
            }
            return ThresType.ABOVE;
        }
    }

    /**
     * addChangeListener can lower pollMs below this, and nothing in this class raises it again.
     */
    private static final long DEF_POLL_MS = 100;

    private long pollMs = DEF_POLL_MS;

    private Runnable poll = new Runnable() {
        @Override
        public void run() {
           // With no URL set, keep rescheduling without sending, so polling starts by itself once
           // setUrl is called.
           if(baseUrl.get().length() == 0) {
                handler.postDelayed(poll, pollMs);
                return;
            }

            // These reads run one after another on this thread, each allowed up to a second to
            // connect and a second to read, so an unreachable box stretches a cycle far beyond
            // pollMs; a failed read leaves the earlier status values in place.
            sendCommand(baseUrl.get() + "/rel1Del", Rel1DelResponse.class);
            sendCommand(baseUrl.get() + "/rel2Del", Rel2DelResponse.class);
            sendCommand(baseUrl.get() + "/current", CurrentResponse.class);
            sendCommand(baseUrl.get() + "/pingTO", PingTOResponse.class);
            sendCommand(baseUrl.get() + "/failMax", FailMaxResponse.class);

            // Holding the monitor for the whole pass stops add and remove from changing the map
            // mid-iteration; listener callbacks run while it is held.
            synchronized (NotboxDevice.this) {
                for(NotboxChangeListener l : changeListeners.keySet()) {
                    DebounceState dbS = changeListeners.get(l);
                    double v1, v2;
                    int type;
                    long dbc;

                    try {
                        // A listener whose getters throw RemoteException is skipped for this cycle
                        // but stays registered.
                        type = l.getThresType();
                        v1 = l.getMinValue();
                        v2 = l.getMaxValue();
                        dbc = l.getDbcMs();
                    } catch (RemoteException e) {
                        DeviceLibUtils.LogErr(e);
                        continue;
                    }

                    boolean conditionMet = false;
                    String thresTypeStr = "";

                    // Each test is a crossing against the previous reference, not a level. With
                    // ABOVE and v1 = 500: reference 300 and current 520 meet it; after firing the
                    // reference becomes 520, so 530 does not, and only a dip below 500 followed by
                    // a reading at or above 500 meets it again. BELOW uses the max value, ABOVE
                    // the min.
                    switch (ThresType.fromInt(type)) {
                        case ABOVE:
                            thresTypeStr = "above " + v1;
                            conditionMet = status.current >= v1 && dbS.initialState < v1;
                            break;
                        case BELOW:
                            thresTypeStr = "below " + v2;
                            conditionMet = status.current <= v2 && dbS.initialState > v2;
                            break;
                        case IN_RANGE:
                            thresTypeStr = "in range " + v1 + " - " + v2;
                            conditionMet = status.current >= v1 && status.current <= v2 &&
                                    (dbS.initialState < v1 || dbS.initialState > v2);
                            break;
                    }

                    // Entered only once the reference is seeded and a debounce is running or a
                    // crossing just happened; otherwise the else branch makes the current reading
                    // the new reference, which is how the first cycle seeds it from -1.
                    if(dbS.initialState != -1 && (dbS.dbcEndTime != -1 || conditionMet)) {
                        // No debounce running yet: a positive dbc starts one and waits, while zero
                        // or less fires at once.
                        if(dbS.dbcEndTime == -1) {
                            if(dbc > 0) {
                                // For example dbc = 300 at uptime 10000 ends at 10300; the
                                // reference stays frozen while debouncing, so later cycles still
                                // test the crossing against the reading from before it.
                                dbS.dbcEndTime = SystemClock.uptimeMillis() + dbc;
                                continue;
                            }
                            else {
                                dbS.initialState = status.current;
                                dbS.dbcEndTime = -1;
                                DeviceLibUtils.LogVerbose("Notbox auto action triggered: " +
                                        status.current + "mA is " + thresTypeStr);
                                try {
                                    l.onChange(status.current);
                                } catch (RemoteException e) {
                                    DeviceLibUtils.LogErr(e);
                                }
                                continue;
                            }
                        }

                        // Before the end time nothing changes and the loop moves on; at or after
                        // it, fire only if the crossing still holds.
                        if(dbS.dbcEndTime <= SystemClock.uptimeMillis()) {
                            if(conditionMet) {
                                dbS.initialState = status.current;
                                dbS.dbcEndTime = -1;
                                DeviceLibUtils.LogVerbose("Notbox auto action triggered: " +
                                        status.current + "mA is " + thresTypeStr);
                                try {
                                    l.onChange(status.current);
                                } catch (RemoteException e) {
                                    DeviceLibUtils.LogErr(e);
                                }
                            }
                            else {
                                // Dropping the debounce keeps the old reference, so the next cycle
                                // can meet the condition again and start a fresh debounce.
                                dbS.dbcEndTime = -1;
                            }
                            continue;
                        }
                    }
                    else
                        dbS.initialState = status.current;
                }
            }

            // Rescheduling after the work makes the real period pollMs plus the time spent above.
            handler.postDelayed(poll, pollMs);
        }
    };

    /**
     * An empty string means no box is configured yet; poll checks for it.
     */
    private AtomicReference<String> baseUrl = new AtomicReference<>("");
    /**
     * One object updated in place and handed out by reference from getStatus and
     * getMonitoredDeviceData.
     */
    private NotboxStatus status = new NotboxStatus();
    /**
     * Listeners are checked in registration order; adding the same listener again replaces its
     * DebounceState and so resets it.
     */
    private LinkedHashMap<NotboxChangeListener, DebounceState> changeListeners = new LinkedHashMap<>();
    private HandlerThread bgThread = new HandlerThread("NotboxThread");
    private Handler handler;
    private NotboxShutdownListener shutdownListener;

    /**
     * Polling begins as soon as the object is built, before any URL is set.
     */
    public NotboxDevice () {
        bgThread.start();
        handler = new Handler(bgThread.getLooper());
        handler.post(poll);
    }

    public void setUrl(String url) {
        // strip trailing slash
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);

        baseUrl.set(url);
    }

    public void setShutdownListener(NotboxShutdownListener l) {
        synchronized (this) {
            shutdownListener = l;
        }
    }

    /**
     * With pollMs at 100, a dbc of 50 lowers it to 50 while 200 leaves it; a listener whose
     * getDbcMs throws is not added.
     */
    public void addChangeListener(NotboxChangeListener l) {
        synchronized (this) {
            try {
                long dbc = l.getDbcMs();
                // if listener has a shorter dbc, update poll rate to match
                if (dbc > 0 && dbc <= pollMs)
                    pollMs = dbc;
                changeListeners.put(l, new DebounceState());
            } catch (RemoteException e) {
                DeviceLibUtils.LogErr(e);
            }
        }
    }

    public void removeChangeListener(NotboxChangeListener l) {
        synchronized (this) {
            changeListeners.remove(l);
        }
    }

    /**
     * Relay 2 with value 1 requests "/rel2Ctl?params=1".
     */
    public void relayControl(final int relayNum, final int value) {
        sendCommandAsync(baseUrl.get() + "/rel" + relayNum + "Ctl?params=" + value,
                StandardResponse.class);
    }

    public void setWatchdogInterval(int seconds) {
        sendCommandAsync(baseUrl.get() + "/kwdt?params=" + seconds,
                StandardResponse.class);
    }

    /**
     * Relay 1 maps to A and any other number to B, so relay 2 with 500 ms sends "params=B500".
     */
    public void setRelayDelay(int relayNum, final int delayMs) {
        sendCommandAsync(baseUrl.get() + "/writeSettings?params="
                        + (relayNum == 1 ? "A" : "B") + delayMs,
                StandardResponse.class);
    }

    /**
     * Integer division drops the remainder: 2550 ms sends "params=C25".
     */
    public void setPingTimeout(int timeoutMs) {
        // Notbox measures this in increments of 100ms.
        sendCommandAsync(baseUrl.get() + "/writeSettings?params=C" + timeoutMs / 100,
                StandardResponse.class);
    }

    public void setPingStart(int pingStartMs) {
        sendCommandAsync(baseUrl.get() + "/writeSettings?params=P" + pingStartMs,
                StandardResponse.class);
    }

    public void setFailMax(int value) {
        sendCommandAsync(baseUrl.get() + "/writeSettings?params=D" + value,
                StandardResponse.class);
    }

    /**
     * Returns the live object, whose fields the worker thread keeps rewriting after this returns.
     */
    public NotboxStatus getStatus() {
        synchronized (this) {
            return status;
        }
    }

    /**
     * Blocks the calling thread; every caller here runs on the handler thread. A non-200 code, I/O
     * error or parse failure is logged and swallowed, leaving status as it was.
     */
    private <T extends NotboxResponse> void sendCommand(String urlStr, Class<T> responseClass) {
        BufferedReader br = null;
        NotboxResponse resp;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1000);
            // A box that takes the connection but never answers is given up on after a second.
            connection.setReadTimeout(1000);
            connection.connect();
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new Exception("Notbox command failed with response code: " +
                        code + " URL: " + urlStr);
            }

            final Gson gson = new Gson();
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            resp = gson.fromJson(br, responseClass);

            synchronized (this) {
                resp.updateStatus(status);
            }

            // Only StandardResponse carries return_value. A reply without it leaves 0, so it also
            // counts as a shutdown request. The reply to the watchdog command sent below does not.
            if(resp instanceof StandardResponse && ((StandardResponse) resp).returnValue != 1
                    && !urlStr.endsWith("/kwdt?params=999")) {
                DeviceLibUtils.LogDebug("Notbox soft shutdown.");

                // This nested call runs on the same thread before the shutdown listener is told;
                // its URL ends with "/kwdt?params=999", which the check above excludes, so it
                // cannot recurse again.
                sendCommand(baseUrl.get() + "/kwdt?params=999", StandardResponse.class);

                if(shutdownListener != null) {
                    shutdownListener.doShutdown();
                }
            }
        }
        catch (Exception e) {
            DeviceLibUtils.LogErr("Notbox command failed.  URL: " + urlStr, e);
        }
        finally {
            try {
                if(br != null)
                    br.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Returns at once and queues behind any poll or command already posted; results show only
     * through status.
     */
    private <T extends NotboxResponse> void sendCommandAsync(final String urlString, final Class<T> responseClass) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCommand(urlString, responseClass);
            }
        });
    }

    /**
     * Removing the poll callback drops a queued poll, and the posted runnable runs after commands
     * queued earlier, so those still go out before the final watchdog value. Exceptions from the
     * close listener are ignored, and quitting the thread stops the looper so nothing posted later
     * runs.
     */
    public void close(final int watchdogVal, final NotboxCloseListener l) {
        handler.removeCallbacks(poll);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCommand(baseUrl.get() + "/kwdt?params=" + watchdogVal,
                        StandardResponse.class);
                if(l != null) {
                    try {
                        l.onClose();
                    } catch (Exception e) {}
                }
                bgThread.quit();
            }
        });
    }

    @Override
    public MonitoredDeviceData getMonitoredDeviceData() {
        synchronized (this) {
            MonitoredDeviceData d = new MonitoredDeviceData();
            d.name = "Notbox";
            d.type = null;
            d.status = Integer.toString(status.connected ? 0 : 1);
            d.valuesClass = NotboxStatus.class.getName();
            d.values = status;

            return d;
        }
    }

    /**
     * Both fields use -1 as a sentinel: no debounce running, and no reference reading seeded yet.
     */
    private static class DebounceState {
        long dbcEndTime = -1; // if debounce ends in future, we are debouncing
        double initialState = -1;
    }
}
