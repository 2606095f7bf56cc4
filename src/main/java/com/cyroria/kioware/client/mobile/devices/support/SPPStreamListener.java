/*
 * Polls an InputStream on one background thread and passes each batch of bytes it reads to a
 * Callback. start schedules the listen task to run after 100 ms and then with 250 ms between the
 * end of one pass and the start of the next. Each pass reads what available() reports until about
 * 1 KB has been read. The pass holds the same lock as setCallback and stop, so the callback cannot
 * be swapped during a delivery. stop shuts down the executor and clears the callback.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SPPStreamListener {
    public static abstract class Callback {
        public abstract void onBytesReceived(byte[] data);
    }

    private ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards callback and the body of each listen pass.
     */
    private Object lock = new Object();
    private Callback callback;
    private InputStream stream;

    public SPPStreamListener(InputStream stream) {
        this.stream = stream;
    }

    public void setCallback(Callback callback) {
        synchronized (lock) {
            this.callback = callback;
        }
    }


    public void start() throws Exception {
        synchronized (lock) {
            mThread.scheduleWithFixedDelay(listen, 100, 250, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() throws InterruptedException {
        if(mThread != null) {
            mThread.shutdown();
            // Waits at most 100 ms for a running pass to finish before dropping the executor.
            mThread.awaitTermination(100, TimeUnit.MILLISECONDS);
            mThread = null;
        }

        synchronized(lock) {
            callback = null;
        }
    }

    private Runnable listen = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                try {
                    if (mThread.isShutdown()) {
                        return;
                    }

                    // The loop goes on while the total is at most 1024, so one pass can deliver
                    // more than that. For example, reads of 1000 and then 500 bytes are both
                    // delivered, the total becomes 1500, and the pass ends.
                    final int kMaxBytesPerThreadIteration = 1024;
                    int bytesRead = 0;
                    int totalBytesRead = 0;

                    do {
                        // available() returning 0 ends the pass without a read that could block.
                        bytesRead = stream.available();
                        if (bytesRead <= 0 || mThread.isShutdown()) {
                            return;
                        }

                        byte[] lsdata = new byte[bytesRead];
                        bytesRead = stream.read(lsdata); //Should never block
                        totalBytesRead += bytesRead;

                        if (bytesRead != lsdata.length) {
                            DeviceLibUtils.LogWarn("Odd Behavior in SPPStreamListener - Didn't read what was available.");
                        }

                        if (!mThread.isShutdown()) {
                            callback.onBytesReceived(lsdata);
                        }
                    } while (totalBytesRead <= kMaxBytesPerThreadIteration);
                } catch (Exception e) {
                    // Catching here keeps the periodic task alive. If scheduleWithFixedDelay sees
                    // a run throw, it runs that task no more.
                    DeviceLibUtils.LogErr(e);
                }
            }
        }
    };
}
