/*
 * Receives a Cast device ID on connect and disconnect, and with each incoming message.
 */
package com.cyroria.kioware.client.mobile.devices.support.chromecast;

public interface KWChromecastEventListener {
	void onConnect(String id);
	void onDisconnect(String id);
	void onMessage(String id, String message);
}
