/*
 * Base class for a USB device reached through one interface that has both an IN and an OUT
 * endpoint. Subclasses supply vendor and product IDs, where -1 matches any, and a retry interval,
 * where a negative value turns retries off. open finds a matching device, asks for permission
 * through a broadcast when needed, and connectToDevice claims the interface. The permission
 * receiver, retries, open and close all take the instance lock. A detach closes the device on the
 * background thread and, when retries are on, schedules open again with the last callback.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.cyroria.kioware.client.mobile.devices.USBOpenListener;

import java.util.HashMap;

public abstract class GenericUSBDevice {
    protected Context context=null;
    protected UsbManager usbManager =null;
    protected UsbDevice usbDevice =null;
    protected UsbDeviceConnection usbConnection =null;
    protected UsbInterface usbInterface =null;
    protected UsbEndpoint readEndpoint =null;
    protected UsbEndpoint writeEndpoint =null;
    protected boolean open=false;
    /**
     * Shared by all instances and used only to give each background thread a distinct name.
     */
    protected static int deviceCount =0;
    /**
     * Runs on bgThread and carries retries and detach-triggered closes.
     */
    protected Handler handler=null;
    protected HandlerThread bgThread=null;

    protected abstract int getVendorId();
    protected abstract int getProductId();

    /**
     * Listener from the latest open call that got past the already-open check; retries and
     * permission results report to it.
     */
    protected USBOpenListener openCallback=null;
    protected abstract long getRetryInterval();
    /**
     * Reopens with the stored callback, so the outcome of every retry reaches the listener passed
     * to the last open.
     */
    protected Runnable retry=new Runnable() {
        @Override
        public void run() {
            open(openCallback);
        }
    };

    protected static final String ACTION_USB_PERMISSION = "com.cyroria.kioware.client.mobile.devices.support.GenericUSBDevice.USB_PERMISSION";
    protected BroadcastReceiver permissionsReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the same lock as open and close, so a grant is handled only while neither of
            // them is running.
            synchronized (GenericUSBDevice.this){
                String action = intent.getAction();
                if (!ACTION_USB_PERMISSION.equals(action))
                    return;
                // If another path has already opened the device, the broadcast is ignored.
                if(open)
                    return;
                try {
                    // The receiver is registered for each permission request and removed at its
                    // first matching broadcast.
                    context.unregisterReceiver(this);
                } catch (Exception e)
                {
                    // probably already unregistered.
                }

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A grant that arrives without a device in the intent counts as denied: it reports
                // false and schedules no retry.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    try {
                        boolean result = connectToDevice(device);
                        // As in open, a failed connection is queued for retry before the listener
                        // hears the result.
                        if (!result && getRetryInterval() >= 0L)
                            handler.postDelayed(retry, getRetryInterval());
                        if (openCallback != null)
                            openCallback.onOpen(result);
                    } catch (RemoteException e) {
                        // TODO log error
                    }
                } else {
                    DeviceLibUtils.LogWarn("Permission denied to access USB device: VID " + getVendorId() + ", PID " + getProductId());
                    try {
                        if (openCallback != null)
                            openCallback.onOpen(false);
                    }catch(RemoteException e)
                    {
                        // TODO log error stuff
                    }
                }
            }
        }
    };


    protected BroadcastReceiver deviceDetached = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only a detach of the device this instance holds closes it; detaches of other devices
            // are ignored.
            if(device!=null && device.getDeviceId()== usbDevice.getDeviceId() && device.getDeviceName().equals(usbDevice.getDeviceName()))
            {
                DeviceLibUtils.LogWarn("USB device detached: VID "+ getVendorId() +", PID "+ getProductId());
                // The hook runs on the receiver's thread before close. close itself is posted to
                // the background thread with wasDetached set, which schedules a reopen.
                onDetached();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        close(true);
                    }
                });
            }
        }
    };

    /**
     * Called for each detach of the held device, before it is closed.
     */
    protected void onDetached()
    {
        // do nothing by default
    }

    /**
     * Called with the lock held, after the interface is claimed and open is set, so subclasses can
     * start I/O here.
     */
    protected void onOpen()
    {
        // do nothing by default
    }

    /**
     * Called with the lock held, after the connection, interface and endpoints are already null
     * but while open is still true.
     */
    protected void onClose()
    {
        // do nothing by default
    }


    public GenericUSBDevice(Context context) {
        this.context = context;
        usbManager =(UsbManager) context.getSystemService(Context.USB_SERVICE);
        // create thread for async i/o with usb device.
        bgThread=new HandlerThread("usb"+ deviceCount);
        bgThread.start();
        handler=new Handler(bgThread.getLooper());
        deviceCount++;
    }


    /**
     * Returns the first attached device whose IDs match. HashMap iteration order is unspecified,
     * so when several devices match, which one is chosen is not fixed.
     */
    protected UsbDevice getDevice()
    {
        UsbDevice found=null;

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (String keys : devices.keySet()) {
            found=devices.get(keys);
            if((getProductId()==-1 || found.getProductId()==getProductId())
                    && (getVendorId()==-1 || found.getVendorId()==getVendorId()))
                return found;
        }
        return null;
    }

    public void open(USBOpenListener callback)
    {
        synchronized (this){
            // do nothing if already open.
            if(open) {
                try {
                    if(callback!=null)
                        callback.onOpen(true);
                }
                catch(RemoteException e)
                {
                    // TODO log error message
                }
                return;
            }

            // Stored before any outcome is known, so retries and the permission receiver report to
            // this caller.
            openCallback=callback;

            UsbDevice found=getDevice();
            if(found==null) {
                try {
                    if(callback!=null)
                        callback.onOpen(false);
                }
                catch(RemoteException e)
                {
                    // TODO log error message
                }
                // With no matching device, the caller hears false first and a retry is then
                // queued. Each retry repeats this until the device appears or close cancels it.
                if(getRetryInterval()>=0L)
                    handler.postDelayed(retry,getRetryInterval());
                return;
            }

            // When permission is already held, connecting happens synchronously on the caller's
            // thread, under the lock.
            if(usbManager.hasPermission(found))
            {
                try {
                    boolean result = connectToDevice(found);
                    // The retry is scheduled before the callback, so a failing callback cannot stop it.
                    if(!result && getRetryInterval()>=0L)
                        handler.postDelayed(retry,getRetryInterval());
                    if(callback!=null)
                        callback.onOpen(result);
                }
                catch(RemoteException e)
                {
                    // TODO log error message
                }
            }
            else
            {
                // gotta ask permission
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                // The receiver is registered before the request is made. The callback is called
                // later, from permissionsReceiver, once the answer arrives.
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                context.registerReceiver(permissionsReceiver, filter);
                usbManager.requestPermission(found,permissionIntent);
            }
        }
    }

    protected boolean connectToDevice(UsbDevice device)
    {
        // usbDevice is set before any check and stays set if connecting fails.
        usbDevice = device;

        // TODO maybe make interface selection smarter if needed later

        // iterate through the interfaces, select one that has both a read and write endpoint.

        for (int count=0;count< usbDevice.getInterfaceCount();count++)
        {
            // Within an interface the last IN and last OUT endpoints win, and the first interface
            // with both is chosen. Example: interface 0 with only an IN endpoint is rejected and
            // both fields are cleared; interface 1 with IN and OUT is then taken.
            usbInterface= usbDevice.getInterface(count);
            for(int c=0;c< usbInterface.getEndpointCount();c++) {
                UsbEndpoint curEndpoint = usbInterface.getEndpoint(c);
                if (curEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    readEndpoint = curEndpoint;
                else if (curEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    writeEndpoint = curEndpoint;
            }
            if(readEndpoint!=null && writeEndpoint!=null)
                break;

            // reject interface if missing an endpoint.
            readEndpoint=writeEndpoint=null;
        }

        // Reached with null endpoints when no interface had both directions.
        if(usbInterface ==null || readEndpoint==null || writeEndpoint==null) {
            DeviceLibUtils.LogWarn("No valid interfaces/endpoints available for USB device: VID "+ getVendorId() +", PID "+ getProductId());
            return false;
        }

        usbConnection =usbManager.openDevice(usbDevice);

        if(usbConnection==null) {
            DeviceLibUtils.LogWarn("Could not open connection to USB device: VID "+ getVendorId() +", PID "+ getProductId());
            return false;
        }
        else if(!usbConnection.claimInterface(usbInterface,true)){
            DeviceLibUtils.LogWarn("Could not claim USB interface: VID " + getVendorId() + ", PID " + getProductId());
            usbConnection.close();
            usbConnection =null;
            return false;
        }
        else
        {
            // register for remove event.
            context.registerReceiver(deviceDetached,new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            // open is set only here, after the claim succeeds and the detach receiver is
            // registered.
            open=true;
            // allow anyone else to do extra init here.
            onOpen();
            DeviceLibUtils.LogDebug("USB device connected: VID " + getVendorId() + ", PID " + getProductId());
            return true;
        }
    }


    public boolean isOpen()
    {
        synchronized (this) {
            return open;
        }
    }

    public boolean close()
    {
        return close(false);
    }

    /**
     * The pending retry is removed even when the device is not open, so close also stops a loop of
     * failed open attempts.
     */
    protected boolean close(boolean wasDetached)
    {
        synchronized (this) {
            handler.removeCallbacks(retry);
            if(!open)
                return true;
            // Clears every task queued on the background thread, including any posted close.
            handler.removeCallbacksAndMessages(null);
            // The interface is released before the connection is closed.
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection =null;
            usbInterface=null;
            readEndpoint=null;
            writeEndpoint=null;
            usbDevice=null;
            try{
                context.unregisterReceiver(deviceDetached);
            }catch(Exception e)
            {
                // unregistered already... ignore.
            }
            onClose();
            open=false;
            DeviceLibUtils.LogDebug("USB device closed: VID " + getVendorId() + ", PID " + getProductId());
            // Only a detach-driven close reopens later; a plain close() leaves the device closed.
            if(wasDetached && getRetryInterval()>=0L)
                handler.postDelayed(retry,getRetryInterval());
            return true;
        }
    }

}
