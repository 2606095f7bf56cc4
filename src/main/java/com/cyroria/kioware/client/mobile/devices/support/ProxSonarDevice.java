/*
 * Reads a USB proximity sensor that is built on GenericUSBDevice, using that class's usbConnection
 * and readEndpoint. When the device opens, it sends the serial setup control transfers and starts
 * a polling Runnable on a Handler. Each time the Runnable runs, it reads one packet, pulls out a
 * three-digit distance and tells the listener whether that distance is within the set range, then
 * schedules itself again. Closing the device removes the pending poll, which ends the loop.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.cyroria.kioware.client.mobile.devices.ProxSonarWithinRangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxSonarDevice extends GenericUSBDevice {

	/**
	 * A range of 0 makes every reading count as out of range, because of the range != 0 test in
	 * the poll.
	 */
	private int range = 0;
	private ProxSonarWithinRangeListener withinRangeCallback;

	private Handler handler = new Handler();

	public ProxSonarDevice(Context context) {
		super(context);
	}

	protected int getVendorId() {
		return 0x0403;
	}

	protected int getProductId() {
		return 0x6001;
	}
	
	protected void onOpen() {
		setBaudrate();
		// The first poll runs 250 ms after opening. Every later poll is posted by the Runnable
		// itself.
		handler.postDelayed(checkUserPresence, 250);

		super.onOpen();
	}
	
	public void setWithinRangeListener(ProxSonarWithinRangeListener listener, int range) {
		withinRangeCallback = listener;
		this.range = range;
	}
	
	protected void onClose() {
		handler.removeCallbacks(checkUserPresence);

		super.onClose();
	}

    protected long getRetryInterval() {
        return 1000;
    }
	
	/**
	 * onOpen calls this before the first poll is scheduled, so the line is configured before any
	 * read.
	 */
	private void setBaudrate() {
		//Vendor control requests that set up the serial line
        usbConnection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
        usbConnection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);
        usbConnection.controlTransfer(0x40, 2, 0, 0, null, 0, 0);
        usbConnection.controlTransfer(0x40, 3, 0x34, 0, null, 0, 0);
        usbConnection.controlTransfer(0x40, 4, 8, 0, null, 0, 0);
	}

	/**
	 * The delay in milliseconds after each poll finishes. The read before it can block for up to
	 * 500 ms.
	 */
	private static final int SCAN_INTERVAL = 100;
	
	// .*R(\d{3})\sP\d\r.* <- Grabs 3 digits following R (e.g. 'R123')
	private Pattern regex = Pattern.compile(".*R(\\d{3})\\sP\\d\\r.*?");

	private Runnable checkUserPresence = new Runnable() {
		public void run() {
			byte[] data = new byte[100];
			
			int bytesRead = usbConnection.bulkTransfer(readEndpoint, data, data.length, 500);
			
			//-1 == Failure
			if(bytesRead != -1) {
                //Skip the first two bytes of the packet, then look for the distance string.
				String str = new String(data, 2, bytesRead - 2);
				
				// matches() has to cover the whole decoded text after the two skipped bytes. For
				// example, text "R045 P1\r" gives group(1) = "045", which parses to 45.
				Matcher match = regex.matcher(str);
				
				if(match.matches()) {
					int x = Integer.parseInt(match.group(1));
					
					// With range 50, a reading of 45 gives true and a reading of 123 gives false.
					// With range 0, every reading gives false.
					boolean withinRange = range != 0 && x <= range;
					
					try {
						// A RemoteException from the listener is only logged, and the polling goes
						// on.
						withinRangeCallback.onWithinRange(withinRange);
					} catch (RemoteException e) {
						DeviceLibUtils.LogErr(e);
					}
				}
			}
			
			// The next poll is scheduled whether or not the read succeeded or matched, so polling
			// runs until onClose removes it.
			handler.postDelayed(checkUserPresence, SCAN_INTERVAL);
		}
	};
}
