/*
 * Bound service that searches for Star printers on request and passes the port names it finds to a
 * StarPrinterConfigListener. Each getDeviceList call starts its own FindDevices thread. That
 * thread searches Bluetooth ports and then TCP ports, reporting each port with found and finishing
 * with done.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyroria.kioware.client.mobile.devices.StarPrinterConfig;
import com.cyroria.kioware.client.mobile.devices.StarPrinterConfigListener;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.List;

public class KioWareStarPrinterConfigSvc extends Service {

    private Object mLock=new Object();
    Handler h=new Handler();

    private class FindDevices extends Thread
    {
        StarPrinterConfigListener spl;
        public FindDevices(StarPrinterConfigListener spl) {
            super();
            this.spl=spl;
        }

        @Override
        public void run() {
            // Each search has its own try, so a Bluetooth failure is logged and the TCP search
            // still runs; done is attempted after both.
            try {
                List<PortInfo> ports = StarIOPort.searchPrinter("BT:");
                for(PortInfo pi : ports) {
                    spl.found(pi.getPortName());
                }
            }catch(Exception e)
            {
                DeviceLibUtils.LogErr(e);

            }

            try {
                List<PortInfo> ports = StarIOPort.searchPrinter("TCP:");
                for(PortInfo pi : ports) {
                    spl.found(pi.getPortName());
                }
            }catch(Exception e)
            {
                DeviceLibUtils.LogErr(e);

            }

            try {
                spl.done();
            }catch(Exception e)
            {
                DeviceLibUtils.LogErr(e);
            }
            super.run();
        }
    }



    private final StarPrinterConfig.Stub mStarPrinterConfigBinder=new StarPrinterConfig.Stub() {

        @Override
        public void getDeviceList(StarPrinterConfigListener spl) throws RemoteException {
            synchronized(mLock) {
                // The lock only covers starting the thread. Searches from overlapping calls run at
                // the same time, each reporting to its own listener.
                new FindDevices(spl).start();
            }
        }
    };


    public KioWareStarPrinterConfigSvc() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStarPrinterConfigBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops itself when its client unbinds, and returning false means onRebind is
        // not used.
        stopSelf();
        return false;
    }
}
