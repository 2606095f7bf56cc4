/*
 * Manages one connection to a Cast receiver. start builds a GoogleApiClient with Cast options and
 * connects it. On connection it launches the receiver app by ID, and on a successful launch it
 * registers the namespace message callback and calls onConnect. Connection failures and app
 * disconnects report onDisconnect and retry 10 s later through a Handler. sendMessage returns a
 * random UUID for each message and files that UUID under pending, successful or failed. Each list
 * is capped at 500, and the successful and failed lists empty when read. All state is guarded by
 * KWChromecastMain.LOCK, and the running flag makes callbacks do nothing after stop.
 */
package com.cyroria.kioware.client.mobile.devices.support.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KWChromecastDevice {
	/**
	 * The cap on each message-ID list; once a list is over it, the oldest IDs are removed first.
	 */
	private static final int MAX_MESSAGE_LENGTH = 500;

	private Context mContext;
	private CastDevice mCastDevice;
	private String mApp_id;
	private String mNamespace;
	/**
	 * Set by onConnectionSuspended. While it is true, sendMessage returns null, and the next
	 * onConnected takes the resume branch instead of the first-connect launch.
	 */
	private boolean mConnectionSuspended = false;
	private KWChromecastEventListener mOnChromecastEventListener;
	private GoogleApiClient mApiClient;
	private ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
	private Handler h = new Handler();
	private boolean running = false;

	private Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			reconnect();
		}
	};

	/**
	 * Removing the callback before posting keeps at most one reconnect pending.
	 */
	private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener
			= new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result){
			synchronized (KWChromecastMain.LOCK) {
				if (!running) {
					return;
				}

				if(mOnChromecastEventListener != null && mCastDevice != null) {
					mOnChromecastEventListener.onDisconnect(mCastDevice.getDeviceId());
				}

				h.removeCallbacks(reconnect);
				h.postDelayed(reconnect, 10000);
			}
		}
	};

	/**
	 * If the client is still connecting, no relaunch is scheduled, because onConnected will launch
	 * the app once the connection is made.
	 */
	private Cast.Listener mCastListener = new Cast.Listener() {
		@Override
		public void onApplicationDisconnected(int errorCode) {
			synchronized (KWChromecastMain.LOCK) {
				if (!running) {
					return;
				}

				if(mOnChromecastEventListener != null && mCastDevice != null) {
					mOnChromecastEventListener.onDisconnect(mCastDevice.getDeviceId());
				}

				if(mApiClient.isConnecting()) {
					return;
				}

				h.removeCallbacks(launchApplication);
				h.postDelayed(launchApplication, 10000);
			}
		}
	};

	private Runnable launchApplication = new Runnable() {
		@Override
		public void run() {
			launchApplication();
		}
	};

	/**
	 * True from the launch request until its result arrives; while it is true, launchApplication
	 * refuses a second launch.
	 */
	private boolean launchingApplication = false;

	private Cast.MessageReceivedCallback mMessageReceived = new Cast.MessageReceivedCallback() {
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
			synchronized (KWChromecastMain.LOCK) {
				if (mOnChromecastEventListener != null) {
					mOnChromecastEventListener.onMessage(castDevice.getDeviceId(), message);
				}
			}
		}
	};

	public KWChromecastDevice(Context context, CastDevice cd, String app_id, String namespace, KWChromecastEventListener listener) {
		synchronized (KWChromecastMain.LOCK) {
			mContext = context;
			mCastDevice = cd;
			mApp_id = app_id;
			mNamespace = namespace;
			mOnChromecastEventListener = listener;
		}
	}

	public void start() {
		synchronized (KWChromecastMain.LOCK) {
			running = true;
			connect();
		}
	}

	/**
	 * The two teardown steps each have their own try, so a failure removing the callback does not
	 * skip the disconnect. Posted Runnables are not removed, but once running is false they return
	 * at once.
	 */
	public void stop() {
		synchronized (KWChromecastMain.LOCK) {
			running = false;
			mConnectionSuspended = false;

			if (mOnChromecastEventListener != null && mCastDevice != null) {
				mOnChromecastEventListener.onDisconnect(mCastDevice.getDeviceId());
			}

			if (mApiClient != null) {
				try {
					Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mNamespace);
				} catch (Exception e) {
					DeviceLibUtils.LogErr(e);
				}

				try {
					mApiClient.disconnect();
				} catch (Exception e) {
					DeviceLibUtils.LogErr(e);
				}
			}

			mApiClient = null;
		}
	}

	/**
	 * Builds the client only once; later calls go to reconnect. On an exception, stop() runs while
	 * LOCK is still held, which works because Java monitors are reentrant.
	 */
	private void connect() {
		synchronized (KWChromecastMain.LOCK) {
			if (!running) {
				return;
			}

			if (mApiClient != null) {
				reconnect();
				return;
			}

			try {
				Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mCastDevice, mCastListener);

				mApiClient = new GoogleApiClient.Builder(mContext)
						.addApi(Cast.API, apiOptionsBuilder.build())
						.addConnectionCallbacks(mConnectionCallbacks)
						.addOnConnectionFailedListener(mConnectionFailedListener)
						.build();

				mApiClient.connect();
			} catch (Exception e) {
				stop();
			}
		}
	}

	/**
	 * Acts only when the client is neither connected nor connecting. A thrown error schedules
	 * another try in 10 s.
	 */
	private void reconnect() {
		synchronized (KWChromecastMain.LOCK) {
			if (!running) {
				return;
			}

			try {
				if(mApiClient != null && !mApiClient.isConnecting() && !mApiClient.isConnected()) {
					mApiClient.reconnect();
				}
			}
			catch(Exception e) {
				DeviceLibUtils.LogErr("Failed to reconnect", e);
				h.removeCallbacks(reconnect);
				h.postDelayed(reconnect, 10000);
			}
		}
	}

	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
	{
		public void onConnected(Bundle connectionHint) {
			synchronized (KWChromecastMain.LOCK) {
				if (!running) {
					return;
				}

				// On a first connection, only the launch happens here. Message registration and
				// onConnect follow in the launch's result callback.
				if (!mConnectionSuspended) {
					if (!launchApplication()) {
						DeviceLibUtils.LogWarn("Failed to Launch Application - 1");
					}

					return;
				}

				mConnectionSuspended = false;

				// This is a resume after a suspension. The extra says whether the receiver app
				// stopped running in the meantime.
				if (connectionHint != null && connectionHint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
					//Need to re-launch the application
					if (!launchApplication()) {
						DeviceLibUtils.LogWarn("Failed to Launch Application - 2");
					}
				} else {
					//Reattach the message callback
					if (!launchApplication()) {
						DeviceLibUtils.LogWarn("Failed to Launch Application - 3");
					}

					// On resume the message callback is registered again here, not only after a
					// launch succeeds.
					if (!setMessageReceivedCallbacks()) {
						DeviceLibUtils.LogWarn("Failed to setMessageReceivedCallbacks - 2");
						reconnect();
					}

					if (mOnChromecastEventListener != null && mCastDevice != null) {
						mOnChromecastEventListener.onConnect(mCastDevice.getDeviceId());
					}
				}
			}
		}

		/**
		 * Only records the suspension and reports onDisconnect; the next onConnected uses the
		 * flag.
		 */
		public void onConnectionSuspended(int cause) {
			synchronized (KWChromecastMain.LOCK) {
				mConnectionSuspended = true;

				if (mOnChromecastEventListener != null && mCastDevice != null) {
					mOnChromecastEventListener.onDisconnect(mCastDevice.getDeviceId());
				}
			}
		}
	}

	/**
	 * Returns true once the request is sent, not once the app is running. The outcome arrives
	 * later in onResult. The false argument asks the Cast API not to relaunch an app that is
	 * already running. A null mApiClient throws and ends up as false.
	 */
	private boolean launchApplication() {
		synchronized(KWChromecastMain.LOCK) {
			try {
				if (!running) {
					return false;
				}

				if (launchingApplication) {
					return false;
				}

				if (!mApiClient.isConnected()) {
					return false;
				}

				Cast.CastApi.launchApplication(mApiClient, mApp_id, false)
						.setResultCallback(
								new ResultCallback<Cast.ApplicationConnectionResult>() {
									@Override
									public void onResult(Cast.ApplicationConnectionResult result) {
										launchingApplication = false;

										if (!running) {
											return;
										}

										if (result.getStatus().isSuccess()) {
											if (!setMessageReceivedCallbacks()) {
												DeviceLibUtils.LogErr("Failed to setMessageReceivedCallbacks - 1");
											}

											if (mOnChromecastEventListener != null && mCastDevice != null) {
												mOnChromecastEventListener.onConnect(mCastDevice.getDeviceId());
											}

										} else {
											DeviceLibUtils.LogErr("Failed to launch application");
										}
									}
								});

				launchingApplication = true;
				return true;
			} catch (Exception e) {
				DeviceLibUtils.LogErr(e);
			}

			return false;
		}
	}

	private boolean setMessageReceivedCallbacks() {
		synchronized(KWChromecastMain.LOCK) {
			try {
				Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
						mNamespace,
						mMessageReceived);
			} catch (Exception e) {
				DeviceLibUtils.LogErr(e);
				return false;
			}

			return true;
		}
	}

	private List<String> pendingMessages = new ArrayList<String>();
	private List<String> successfulMessages = new ArrayList<String>();
	private List<String> failedMessages = new ArrayList<String>();

	/**
	 * Moves a message's UUID from pending to successful or failed when the send completes, then
	 * trims both lists to the cap.
	 */
	class MessageResultCallback implements ResultCallback<Status> {
		private String mUuid;

		public MessageResultCallback(String uuid) {
			mUuid = uuid;
		}
		
		@Override
		public void onResult(Status status) {
			synchronized(KWChromecastMain.LOCK) {
				pendingMessages.remove(mUuid);
				
				if(status.isSuccess()) {
					successfulMessages.add(mUuid);
				}
				else {
					failedMessages.add(mUuid);
				}

				while(successfulMessages.size() > MAX_MESSAGE_LENGTH) {
					successfulMessages.remove(0);
				}

				while(failedMessages.size() > MAX_MESSAGE_LENGTH) {
					failedMessages.remove(0);
				}
			}
		}
	}

	/**
	 * Returns a copy and leaves the list as it is, unlike the successful and failed getters, which
	 * clear theirs so each ID is reported once.
	 */
	public String[] getPendingMessages() {
		synchronized (KWChromecastMain.LOCK) {
			String[] ret = new String[pendingMessages.size()];
			pendingMessages.toArray(ret);
			return ret;
		}
	}

	public String[] getSuccessfulMessages() {
		synchronized (KWChromecastMain.LOCK) {
			String[] ret = new String[successfulMessages.size()];
			successfulMessages.toArray(ret);
			successfulMessages.clear();

			return ret;
		}
	}

	public String[] getFailedMessages() {
		synchronized (KWChromecastMain.LOCK) {
			String[] ret = new String[failedMessages.size()];
			failedMessages.toArray(ret);
			failedMessages.clear();

			return ret;
		}
	}

	/**
	 * Returns null when the connection is suspended, there is no client, it is not connected, or
	 * the send throws. Otherwise it returns the UUID that the result lists will hold. For example,
	 * after 501 sends with no results yet, the oldest pending ID is dropped. Its later result is
	 * still added to the successful or failed list, because removing an absent ID does nothing.
	 */
	public String sendMessage(String message) {
		synchronized(KWChromecastMain.LOCK) {
			if(mConnectionSuspended) {
				return null;
			}

			if(mApiClient == null) {
				DeviceLibUtils.LogErr("Failed to send message: mApiClient is null");
				return null;
			} else if (!mApiClient.isConnected()) {
				return null;
			}

			UUID uuid = UUID.randomUUID();
			String uuidStr = uuid.toString();

			try {
				pendingMessages.add(uuidStr);

				Cast.CastApi.sendMessage(mApiClient, mNamespace, message).setResultCallback(new MessageResultCallback(uuidStr));

				while(pendingMessages.size() > MAX_MESSAGE_LENGTH) {
					pendingMessages.remove(0);
				}

				return uuid.toString();
			}
			catch(Exception e) {
				pendingMessages.remove(uuidStr);

				DeviceLibUtils.LogErr("Failed to send message");
				return null;
			}
		}
	}

	/**
	 * Any exception from the status query is logged and gives null.
	 */
	public String getStatus() {
		synchronized(KWChromecastMain.LOCK) {
			try {
				return Cast.CastApi.getApplicationStatus(mApiClient);
			} catch (Exception e) {
				DeviceLibUtils.LogErr(e);
				return null;
			}
		}
	}
}
