/*
 * Opens a Star printer port by name for every call, does one query or one checked write, and
 * always releases the port in a finally block, so no port stays held between calls.
 * getFirmwareInfo and getPrinterStatus only read from the printer. sendCommand flattens a byte
 * list, which callers can build with AddRange, and writes it inside a checked block, so the
 * printer status before and after the write decides success. Port errors are logged and turned
 * into a fallback string, null or false rather than thrown.
 */
package com.cyroria.kioware.client.mobile.devices.support.star;

import android.content.Context;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StarPrinterFunctions {
	
	/**
	 * Builds two lines such as "Model Name:X\nFirmware Version:Y"; a key missing from the map
	 * shows as "null" through string concatenation. If the port fails, the fixed error text is
	 * returned instead.
	 */
	public static String getFirmwareInfo(Context context, String portName) {
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(portName, "", 10000, context);
			
			// Waits half a second after opening before the first query; an interrupt only ends the
			// wait early.
			try { Thread.sleep(500); }
			catch (InterruptedException e) { }
			
			Map<String, String> firmwareInformationMap = port.getFirmwareInformation();
			
			String result = "Model Name:" + firmwareInformationMap.get("ModelName");
			result += "\nFirmware Version:" + firmwareInformationMap.get("FirmwareVersion");
			
			return result;
			
		} catch (StarIOPortException e) {
			DeviceLibUtils.LogErr(e);
			return "Failed to connect to printer";
		}
		finally {
			if (port != null) {
				try { StarIOPort.releasePort(port); }
				catch (StarIOPortException e) { }
			}
		}
	}
	
	/**
	 * Returns null when the port cannot be opened or queried, so callers must check before reading
	 * fields.
	 */
	public static StarPrinterStatus getPrinterStatus(Context context, String portName) {
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(portName, "", 10000, context);
			
			try { Thread.sleep(500); }
			catch (InterruptedException e) { DeviceLibUtils.LogErr(e); }
			
			return port.retreiveStatus();
			
		} catch (StarIOPortException e) {
			DeviceLibUtils.LogErr(e);
			return null;
		}
		finally {
			if (port != null) {
				try { StarIOPort.releasePort(port); }
				catch (StarIOPortException e) { }
			}
		}
	}
	
	/**
	 * Unboxes element by element into a primitive array of the same size, because writePort takes
	 * a byte[] with offset and length.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<Byte> byteList) {
	    byte[] byteArray = new byte[byteList.size()];
	    
	    for (int index = 0; index < byteArray.length; index ++) {
	    	byteArray[index] = byteList.get(index);
	    }
	    
	    return byteArray;
	}
	
	public static void AddRange(ArrayList<Byte> baseArray, Byte[] addArray) {
		for (int i = 0; i < addArray.length; i++) baseArray.add(addArray[i]);
	}
	
	/**
	 * Returns true only when the checked block ends with the cover closed, paper present and the
	 * printer online. Each failed check is thrown as StarIOPortException so the one catch logs it
	 * and returns false. timeoutMillis governs only endCheckedBlock; opening always uses 10000.
	 */
	public static boolean sendCommand(Context context, String portName, String portSettings, int timeoutMillis, ArrayList<Byte> commands) {
		StarIOPort port = null;
        try {
            port = StarIOPort.getPort(portName, portSettings, 10000, context);
            
            try { Thread.sleep(100); }
            catch (InterruptedException e) { }
            
			// The status taken before writing lets an offline printer abort the call before any
			// bytes are sent.
			StarPrinterStatus status = port.beginCheckedBlock();
			
			if (true == status.offline) {
				throw new StarIOPortException("A printer is offline");
			}
			
			byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(commands);
			port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

			port.setEndCheckedBlockTimeoutMillis(timeoutMillis);// Change the timeout time of endCheckedBlock method.
			status = port.endCheckedBlock();
			
			// The conditions are tested in the order cover, paper, offline, so only the first
			// failing one is logged.
			if (true == status.coverOpen) {
				throw new StarIOPortException("Printer cover is open");
			} else if (true == status.receiptPaperEmpty) {
				throw new StarIOPortException("Receipt paper is empty");
			} else if (true == status.offline) {
				throw new StarIOPortException("Printer is offline");
			}
			
		}
        catch (StarIOPortException e) {
        	DeviceLibUtils.LogErr(e);
        	return false;
		}
		finally {
			if (port != null) {
				try { StarIOPort.releasePort(port); }
				catch (StarIOPortException e) { DeviceLibUtils.LogErr(e); }
			}
		}
        
		return true;
	}
	
}
