/*
 * Polls a Wattbox unit over HTTP on its own HandlerThread, caches the parsed XML status, and sends
 * debounced threshold callbacks to registered remote listeners. The constructor starts the thread
 * and the poll loop at once, but polling idles until both setIp and setAuthorization have been
 * called. The setters, the poll body and queued control commands all synchronize on the instance,
 * so ip, authorization, pollMs, cachedStatus and the listener map share one lock, and HTTP calls
 * run while it is held. close stops the loop by dropping queued work and quitting the thread.
 */
package com.cyroria.kioware.client.mobile.devices.support.wattbox;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Xml;

import com.cyroria.kioware.client.mobile.devices.MonitoredDeviceData;
import com.cyroria.kioware.client.mobile.devices.WattboxChangeListener;
import com.cyroria.kioware.client.mobile.devices.WattboxStatus;
import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.cyroria.kioware.client.mobile.devices.support.MonitoredDevice;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

public class WattboxDevice implements MonitoredDevice {
	
	private final static long DEF_POLL_MS = 100;
	/**
	 * Starts at DEF_POLL_MS and can only shrink, through addChangeListener.
	 */
	private long pollMs = DEF_POLL_MS; 
	
	public static enum TrigType {
		VOLTAGE,
		CURRENT,
		POWER;
		
		/**
		 * Matches by ordinal; any number outside 0 to 2 falls back to VOLTAGE, for example 7 gives
		 * VOLTAGE.
		 */
		public static TrigType fromInt(int value) {
			for (TrigType t : values()) if (t.ordinal() == value) return t;
			return VOLTAGE;
		}
	}
	
	public static enum ThresType {
		ABOVE,
		BELOW,
		IN_RANGE;
		
		/**
		 * Same ordinal lookup; unknown numbers fall back to ABOVE.
		 */
		public static ThresType fromInt(int value) {
			for (ThresType t : values()) if (t.ordinal() == value) return t;
			return ABOVE;
		}
	}
	
	/**
	 * Per-listener state where -1 in either field means unset. initialState is the last accepted
	 * reading that crossings are judged against, and dbcEndTime is the uptime at which a pending
	 * crossing is confirmed.
	 */
	private static class DebounceState {
		long dbcEndTime = -1;
		double initialState = -1;
	}
	
	private Handler backgroundHandler;
	private HandlerThread backgroundThread;
	private String ip;
	private String authorization;
	
	private WattboxStatus cachedStatus;
	/**
	 * Insertion order is kept, so listeners are checked and notified in the order they were added.
	 */
	private LinkedHashMap<WattboxChangeListener,DebounceState> changeListeners;
	
	public WattboxDevice() {
		changeListeners = new LinkedHashMap<WattboxChangeListener,DebounceState>();
		backgroundThread = new HandlerThread("wattboxThread");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
		backgroundHandler.post(poll);
	}
	
	public synchronized void setIp(String ip) {
		this.ip = ip;
	}
	
	/**
	 * Stores "username:password" already Base64-encoded for the Basic header; NO_WRAP keeps line
	 * breaks out of the header value.
	 */
	public synchronized void setAuthorization(String username, String password) {
		authorization = username + ":" + password;
		authorization = Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * The poll interval becomes the smallest positive debounce time at or below the current one;
	 * for example, listeners with 50 and 200 ms leave pollMs at 50. Removing a listener never
	 * raises it again. If getDbcMs throws RemoteException, the listener is not added.
	 */
	public synchronized void addChangeListener(WattboxChangeListener listener) {
		try {
			long customPollMs = listener.getDbcMs();
			if (customPollMs > 0 && customPollMs <= pollMs) pollMs = customPollMs;
			changeListeners.put(listener, new DebounceState());
		}
		catch (RemoteException e) { DeviceLibUtils.LogErr(e); }
	}
	
	public synchronized void removeChangeListener(WattboxChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	/**
	 * Null before the first successful read and after any failed read.
	 */
	public synchronized WattboxStatus getWattboxStatus() {
		return cachedStatus;
	}
	
	/**
	 * Queued on the background thread, so the caller never waits on the network, and commands run
	 * in order between polls.
	 */
	public void sendControlCommand(final int outletNum, final int commandNum) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (WattboxDevice.this) {
					HttpURLConnection conn = null;
					try {
						URL url = new URL("http://" + ip + "/control.cgi?" + "outlet=" + outletNum + "&command=" + commandNum);
						// authentication
						conn = (HttpURLConnection)url.openConnection();
						conn.addRequestProperty("Authorization", "Basic " + authorization);
						// Bounded, since the lock is held meanwhile
						conn.setConnectTimeout(1000);
						conn.setReadTimeout(1000);
						conn.connect();
					
						int responseCode = conn.getResponseCode();
						if (responseCode != 200) DeviceLibUtils.LogErr("Wattbox control command returned error response: " + responseCode);
					}
					catch (Exception ex) { DeviceLibUtils.LogErr("Failed to send wattbox control command."); }
					finally { if (conn != null) conn.disconnect(); }
				}
			}
		});
	}
	
	public void close() {
		// Clearing every callback first removes the pending poll and any queued control commands
		// before the looper quits.
		backgroundHandler.removeCallbacksAndMessages(null);
		backgroundThread.quit();
	}
	
	/**
	 * Each run reschedules itself after pollMs on every path, including the early returns, so the
	 * loop only ends through close.
	 */
	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			synchronized (WattboxDevice.this) {
				
				// Skip polling if IP and auth are not yet set
				if (ip == null || authorization == null) {
					backgroundHandler.postDelayed(this, pollMs);
					return;
				}
				
				// Replaces cachedStatus with fresh data or with null.
				readStatus();
				
				// Skip checking change listeners if the status read failed
				if (cachedStatus == null) {
					backgroundHandler.postDelayed(this, pollMs);
					return;
				}
				
				for (WattboxChangeListener listener : changeListeners.keySet()) {
					DebounceState debounceState = changeListeners.get(listener);
					double readValue;
					String valueName;
					String thresDescription = "";
					boolean isThresholdCrossed = false;
					
					// Pull value definitions from aidl
					int trigType, threshType;
					double minV, maxV;
					long dbcMs;
					
					// The listener settings are read again on every poll, so the remote side can
					// change them. A listener whose call fails is skipped for this poll only.
					try {
						trigType = listener.getTrigType();
						threshType = listener.getThresType();
						minV = listener.getMinValue();
						maxV = listener.getMaxValue();
						dbcMs = listener.getDbcMs();
					}
					catch (RemoteException ex) {
						DeviceLibUtils.LogErr(ex);
						continue;
					}
					
					// Read the correct value and name based on the trigType
					switch (TrigType.fromInt(trigType)) {
						case VOLTAGE: readValue = cachedStatus.voltage; valueName = "Voltage"; break;
						case CURRENT: readValue = cachedStatus.current; valueName = "Current"; break;
						case POWER: readValue = cachedStatus.power; valueName = "Power"; break;
						default: readValue = 0; valueName = "";
					}
					
					// Determine thresholds crossed and create the threshold description string
					switch (ThresType.fromInt(threshType)) {
						case ABOVE: 
							if (readValue >= minV && debounceState.initialState < minV) isThresholdCrossed = true;
							thresDescription = "above " + minV;
							break;
						case BELOW: 
							if (readValue <= maxV && debounceState.initialState > maxV) isThresholdCrossed = true;
							thresDescription = "below " + maxV;
							break;
						case IN_RANGE: 
							if (readValue >= minV && readValue <= maxV && 
								(debounceState.initialState < minV || debounceState.initialState > maxV)) isThresholdCrossed = true;
							thresDescription = "in range " + minV + " - " + maxV;
							break;
					}
					
					// Read through the process of debouncing and notifying the listener
					if (debounceState.initialState == -1 || (debounceState.dbcEndTime == -1 && !isThresholdCrossed)) {
						// This value's state is unknown or thresholds have not changed since last reading
						// Simply update the reading and do nothing else
						debounceState.initialState = readValue;
					}
					else if (debounceState.dbcEndTime == -1) {
						// This is the first reading after a threshold has just been crossed
						if (dbcMs <= 0) {
							// Debouncing is turned off, so immediately notify the listener
							debounceState.initialState = readValue;
							// Setting initialState to the triggering reading means the same
							// condition fires again only after the value leaves it and re-enters
							// it.
							debounceState.dbcEndTime = -1;
							DeviceLibUtils.LogVerbose("Wattbox auto action triggered: " + valueName + " " + readValue + " is " + thresDescription);
							try { listener.onChange(readValue); } 
							catch (RemoteException ex) { DeviceLibUtils.LogErr(ex); }
						}
						else {
							// Debouncing is turned on, so set the endTime
							// to notify the listener after debouncing
							debounceState.dbcEndTime = SystemClock.uptimeMillis() + dbcMs;
						}
					}
					else if (debounceState.dbcEndTime <= SystemClock.uptimeMillis()) {
						// The end time of debouncing has been reached
						// Notify the listener if the threshold condition has been met for the
						// last `dbcMs` milliseconds (it's still crossed), Otherwise, reset the endTime
						if (isThresholdCrossed) {
							// Example: dbcMs 500 and a crossing seen at uptime 1000 set dbcEndTime
							// to 1500. The first poll at or after 1500 that is still crossed fires
							// onChange once and re-arms from that reading. Otherwise the pending
							// end time is cleared and the old initialState is kept.
							debounceState.initialState = readValue;
							debounceState.dbcEndTime = -1;
							DeviceLibUtils.LogVerbose("Wattbox auto action triggered: " + valueName + " " + readValue + " is " + thresDescription);
							try { listener.onChange(readValue); } 
							catch (RemoteException ex) { DeviceLibUtils.LogErr(ex); }
						}
						else debounceState.dbcEndTime = -1;
					}
					
				}
			}
			// The normal path reschedules after leaving the synchronized block, so the lock is
			// released before the next run is queued.
			backgroundHandler.postDelayed(this, pollMs);
		}
	};
	
	/**
	 * Runs under the poll's lock. A non-200 response or any exception leaves cachedStatus null, so
	 * one failed poll clears the status seen by getWattboxStatus and getMonitoredDeviceData.
	 */
	private void readStatus() {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://" + ip + "/wattbox_info.xml");
			// authentication
			conn = (HttpURLConnection)url.openConnection();
			conn.addRequestProperty("Authorization", "Basic " + authorization);
			// Bounded, since the poll holds the lock meanwhile
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			if (responseCode != 200) {
				DeviceLibUtils.LogErr("Wattbox status command returned error response: " + responseCode);
				cachedStatus = null;
				return;
			}
			
			WattboxStatus status = new WattboxStatus();
					
			// Parse the response xml
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(conn.getInputStream(), null);
			int event; 
			String tag = "";
			event = parser.getEventType();
			
		    // tag holds the enclosing element so that each TEXT event is routed by that element's
		    // name.
		    while (event != XmlPullParser.END_DOCUMENT){
		        
		    	switch (event){
		            case XmlPullParser.START_TAG:
		            	tag = parser.getName();
		            	break;
		            case XmlPullParser.TEXT:
		                parseStatusTag(tag, status, parser);
		                break;
		            case XmlPullParser.END_TAG:
		            	// Text between elements belongs to no tag
		            	tag = "";
		            	break;
		        }
		         
		        event = parser.next();
		    }
		    
			cachedStatus = status;
			return;
			
		}
		catch (Exception ex) { 
			DeviceLibUtils.LogErr("Failed to send wattbox status command."); 
			cachedStatus = null;
		}
		finally { if (conn != null) conn.disconnect(); }
	}
	
	/**
	 * Unknown tags are ignored. If one value fails to parse, that field keeps its default in the
	 * new status object, and the rest of the document is still read.
	 */
	private void parseStatusTag(String tagName, WattboxStatus status, XmlPullParser parser) {
		try {
			String value = parser.getText();
			if (tagName.equals("host_name")) {
				status.hostname = value;
			}
			else if (tagName.equals("hardware_version")) {
				status.hardwareVersion = value;
			}
			else if (tagName.equals("serial_number")) {
				status.serial = value;
			}
			else if (tagName.equals("site_ip")) {
				// Comma-separated lists give one array entry per item in document order, for
				// example "a,b" gives two entries.
				status.siteIps = value.split(",");
			}
			else if (tagName.equals("connect_status")) {
				String[] valStrings = value.split(",");
				status.connectStatuses = new long[valStrings.length];
				for (int i = 0; i < valStrings.length; i++) status.connectStatuses[i] = Long.parseLong(valStrings[i]); 
			}
			else if (tagName.equals("site_lost")) {
				String[] valStrings = value.split(",");
				status.siteLosses = new int[valStrings.length];
				for (int i = 0; i < valStrings.length; i++) status.siteLosses[i] = Integer.parseInt(valStrings[i]);
			}
			else if (tagName.equals("auto_reboot")) {
				status.autoRebootStatus = Integer.parseInt(value);
			}
			else if (tagName.equals("outlet_name")) {
				status.outletNames = value.split(",");
			}
			else if (tagName.equals("outlet_status")) {
				String[] valStrings = value.split(",");
				status.outletStatuses = new int[valStrings.length];
				for (int i = 0; i < valStrings.length; i++) status.outletStatuses[i] = Integer.parseInt(valStrings[i]);
			}
			else if (tagName.equals("outlet_method")) {
				String[] valStrings = value.split(",");
				status.outletMethods = new int[valStrings.length];
				for (int i = 0; i < valStrings.length; i++) status.outletMethods[i] = Integer.parseInt(valStrings[i]);
			}
			else if (tagName.equals("led_status")) {
				String[] valStrings = value.split(",");
				status.ledStatuses = new int[valStrings.length];
				for (int i = 0; i < valStrings.length; i++) status.ledStatuses[i] = Integer.parseInt(valStrings[i]);
			}
			else if (tagName.equals("safe_voltage_status")) {
				status.safeVoltageStatus = Integer.parseInt(value);
			}
			else if (tagName.equals("voltage_value")) {
				// The raw voltage and current are divided by ten, so "1203" becomes 120.3; power
				// is used as it stands.
				status.voltage = Double.parseDouble(value) / 10;
			}
			else if (tagName.equals("current_value")) {
				status.current = Double.parseDouble(value) / 10;
			} else if (tagName.equals("power_value")) {
				status.power = Double.parseDouble(value);
			}
		}
		catch (Exception ex) { DeviceLibUtils.LogErr("Failed to parse Wattbox status", ex); }
	}

	@Override
	public MonitoredDeviceData getMonitoredDeviceData() {
		synchronized (this) {
			MonitoredDeviceData data = new MonitoredDeviceData();
			data.name = "Wattbox";
			data.type = null;
			// 1 when no status could be read, 0 otherwise
			data.status = Integer.toString(cachedStatus == null ? 1 : 0);
			data.valuesClass = WattboxStatus.class.getName();
			// values is never null: an empty WattboxStatus stands in when nothing is cached.
			data.values = cachedStatus == null ? new WattboxStatus() : cachedStatus;
			return data;
		}
	}
	
}
