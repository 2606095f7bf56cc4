/*
 * Keeps the phone's battery between two thresholds by telling an attached charging controller to
 * switch charging on or off. It uses USB when a matching device is present and audio tones through
 * a wired headset otherwise. The connect task polls for the device on the main looper, falls back
 * to audio mode while none is found, and after USB permission opens the first interface with both
 * an IN and an OUT endpoint. Every few seconds a heartbeat on the main looper picks a command from
 * the battery level and the last known charging state. In USB mode each tick runs a fresh key
 * exchange and then one encrypted command, with blocking transfers and tone playback on a
 * background thread that posts results back to the main looper.
 */
package com.cyroria.kioware.client.mobile.devices.support.rapiddoc;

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
import android.hardware.usb.UsbRequest;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyroria.kioware.client.mobile.devices.support.DeviceLibUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class RapidDocDevice
{
  /**
   * Private broadcast action used both for the PendingIntent given to the permission request and
   * for the filter that receives its answer.
   */
  private final static String  ACTION_USB_PERMISSION = "com.cyroria.rapiddoc.ACTION_USB_PERMISSION";

  /**
   * Tone frequencies in hertz for switching charging off and on; a 5-second tone at 44100 samples
   * per second is 220500 samples.
   */
  private final static double  CHARGE_OFF_FREQ = 2000.0;
  private final static double  CHARGE_ON_FREQ  = 2100.0;
  private final static double  TONE_DURATION   = 5.0;     // In seconds.
  private final static int     SAMPLING_RATE   = 44100;
  private final static int     STREAM_TYPE     = AudioManager.STREAM_MUSIC;

  private final static int     VENDOR_ID  = 11840;  // 0x2E40
  private final static int     PRODUCT_ID = 272;    // 0x0110
  private final static int     HEARTBEAT_FREQ = 5000; // In milliseconds.

  /**
   * Command byte codes, placed at offset 4 of the 8-byte frame built by sendCommand; audio mode
   * acts only on HEARTBEAT, CHARGE_ON and CHARGE_OFF.
   */
  private static class Command
  {
    public static final byte UNLOCK        = 1;
    public static final byte ETHERNET_RESET = 2;
    public static final byte HEARTBEAT     = 3;
    public static final byte CHARGE_ON     = 4;
    public static final byte CHARGE_OFF    = 5;
    public static final byte SERIAL_NUMBER = 6;
  }

  private Handler      mainHandler     = null;
  /**
   * Background looper for blocking USB transfers and tone playback; close quits it, after which
   * work posted to it no longer runs.
   */
  private Handler      bgHandler       = null;
  private HandlerThread bgHandlerThread = null;
  private UsbManager   usbManager      = null;
  private UsbDevice    usbDevice       = null;
  private UsbDeviceConnection usbConnection = null;
  private UsbInterface usbInterface     = null;
  private UsbEndpoint  readEndpoint     = null;
  private UsbEndpoint  writeEndpoint    = null;

  /**
   * A fresh random key is sent to the device at the start of each exchange, and the device's key
   * comes back encrypted under it; closeConnection clears both.
   */
  private RapidDocKey  publicKey      = null;
  private RapidDocKey  privateKey     = null;

  /**
   * Battery fractions (level divided by scale): at or below the first, charging is switched on; at
   * or above the second, it is switched off.
   */
  private double minPercent = 0.3;
  private double maxPercent = 0.7;
  /**
   * Last known charging state, taken from the device's status reply in USB mode and from the
   * phone's battery status in audio mode.
   */
  private boolean charging  = false;

  /**
   * True while no USB device is found and commands go out as tones. noAudio is atomic because the
   * tone loop reads it on the background thread, and volume stays -1 until setVolume stores a
   * value in [0, 1].
   */
  private boolean useAudio  = false;
  private AtomicBoolean noAudio = new AtomicBoolean(false);
  private double volume     = -1;

  private Context  context  = null;

  public RapidDocDevice(Context context)
  {
    this.context = context;

    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    mainHandler = new Handler(context.getMainLooper());

    bgHandlerThread = new HandlerThread("bgHandlerThread");
    bgHandlerThread.start();
    bgHandler = new Handler(bgHandlerThread.getLooper());

    // Runs on the main looper, so connect, heartbeat and the receivers all touch the shared fields
    // from one thread.
    mainHandler.post(connect);
  }

  /**
   * Polls every 500 ms while no matching device exists; the first miss switches to audio mode
   * once, applying any stored volume and starting the heartbeat. Once a device appears it stops
   * rescheduling itself and either asks for permission, leaving the rest to
   * processPermissionResult, or opens the connection at once.
   */
  private Runnable connect = new Runnable() {
    @Override
    public void run()
    {
      ArrayList<UsbDevice> usbDevices = getAvailableDevices();

      if (usbDevices.size() == 0)
      {
        if (!useAudio)
        {
          useAudio = true;

          if (volume >= 0)
          {
            setVolume(volume);
          }
          
          mainHandler.post(heartbeat);
        }

        mainHandler.postDelayed(this, 500);

        return;
      }

      usbDevice = usbDevices.get(0);

      if (!usbManager.hasPermission(usbDevice))
      {
        requestPermission(usbDevice);
      }
      else
      {
        openConnection();
        // Removing the heartbeat first keeps a single chain running, since an audio-mode chain may
        // already be scheduled.
        mainHandler.removeCallbacks(heartbeat);
        useAudio = false;
        mainHandler.post(heartbeat);
      }
    }
  };

  /**
   * Handles one permission answer and then unregisters itself; the catch covers a receiver that
   * close has already removed.
   */
  private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      processPermissionResult( intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) );

      try
      {
        context.unregisterReceiver(permissionReceiver);
      }
      catch (Exception e)
      { /* Not currently registered. */ }
    }
  };

  /**
   * Ignores detaches of other devices. For ours it drops all queued work on both loopers,
   * including the heartbeat and pending transfers, resets the connection state and retries connect
   * after one second.
   */
  private BroadcastReceiver deviceDetached = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (usbDevice == null) return;

      if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID)
      {
        bgHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);

        closeConnection();

        mainHandler.postDelayed(connect, 1000);
      }
    }
  };

  /**
   * Posted so the thresholds are written on the main looper, where heartbeat reads them.
   */
  public void setMinPercent(final double minPercent)
  {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        RapidDocDevice.this.minPercent = minPercent;
      }
    });
  }

  public void setMaxPercent(final double maxPercent)
  {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        RapidDocDevice.this.maxPercent = maxPercent;
      }
    });
  }

  /**
   * Takes effect at once, even during a tone already playing: muted samples are neither generated
   * nor written.
   */
  public void mute(boolean val)
  {
    noAudio.set(val);
  }

  /**
   * Clamps to [0, 1] and scales to the stream's maximum, truncating, so 0.5 with a maximum of 15
   * sets 7. Outside audio mode the value is only stored, and connect applies it when audio mode
   * starts.
   */
  public void setVolume(final double volume)
  {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int         maxVolume    = audioManager.getStreamMaxVolume(STREAM_TYPE);

        RapidDocDevice.this.volume = (volume < 0) ? 0 : ((volume > 1) ? 1 : volume);

        if (useAudio)
        {
          audioManager.setStreamVolume(STREAM_TYPE, (int) (maxVolume * RapidDocDevice.this.volume), 0);
        }
      }
    });
  }

  /**
   * Clears all queued work on both loopers, including connect and heartbeat, releases an open USB
   * connection and quits the background thread, so no further background work runs for this
   * instance.
   */
  public void close()
  {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {

        bgHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);

        try
        {
          context.unregisterReceiver(permissionReceiver);
        }
        catch (Exception e)
        { /* Not currently registered. */ }

        if (usbConnection != null) closeConnection();
        bgHandlerThread.quit();
      }
    });
  }

  /**
   * Returns each attached device whose vendor and product IDs both match; connect uses only the
   * first.
   */
  private ArrayList<UsbDevice> getAvailableDevices()
  {
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    ArrayList<UsbDevice>       usbDevices = new ArrayList<UsbDevice>();

    for (String deviceName : deviceList.keySet())
    {
      UsbDevice usbDevice = deviceList.get(deviceName);

      if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID)
      {
        usbDevices.add(usbDevice);
      }
    }

    return usbDevices;
  }

  private void requestPermission(UsbDevice usbDevice)
  {
    // Request permission to use the USB device.

    context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));

    // The receiver registered above must be in place before this request, since the answer arrives
    // as this broadcast.
    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    usbManager.requestPermission(usbDevice, permissionIntent);
  }

  /**
   * Called from permissionReceiver on the main thread. A grant switches to USB mode and restarts
   * the heartbeat the same way connect does; a denial shuts the instance down.
   */
  public void processPermissionResult(boolean permissionGranted)
  {
    if (permissionGranted)
    {
      // Permission granted, now it's time to open the USB device.
      openConnection();
      mainHandler.removeCallbacks(heartbeat);
      useAudio = false;
      mainHandler.post(heartbeat);
    }
    else
    {
      DeviceLibUtils.LogErr("Permission denied for RapidDoc USB device.");
      close();
    }
  }

  /**
   * Picks the first interface that has both an IN and an OUT endpoint, keeping the last endpoint
   * of each direction found in it and resetting both before trying the next interface. On failure
   * it logs and closes; on success it claims the interface, forcing off any kernel driver, and
   * starts watching for detach.
   */
  private void openConnection()
  {
    for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
    {
      usbInterface = usbDevice.getInterface(i);

      for (int j = 0; j < usbInterface.getEndpointCount(); j++)
      {
        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
  
        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
        {
          readEndpoint = usbEndpoint;
        }
        else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
        {
          writeEndpoint = usbEndpoint;
        }
      }

      if (readEndpoint != null && writeEndpoint != null)
      {
        break;
      }

      readEndpoint = null;
      writeEndpoint = null;
    }

    // If no interface qualifies, usbInterface still points at the last one tried, so here the null
    // endpoints are what signal failure.
    if (usbInterface == null || readEndpoint == null || writeEndpoint == null)
    {
      DeviceLibUtils.LogErr("No valid interfaces/endpoints available for RapidDoc device.");
      close();

      return;
    }

    usbConnection = usbManager.openDevice(usbDevice);

    if (usbConnection == null)
    {
      DeviceLibUtils.LogErr("Failed to open RapidDoc USB device.");
      close();

      return;
    }

    usbConnection.claimInterface(usbInterface, true);
    context.registerReceiver(deviceDetached, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

    DeviceLibUtils.LogVerbose("RapidDoc device connected.");
  }

  /**
   * Resets everything tied to this connection, including the keys, the charging state and
   * firstRun, so the next connection starts with a plain heartbeat tick. Callers must make sure
   * usbConnection is not null.
   */
  private void closeConnection()
  {
    usbConnection.releaseInterface(usbInterface);
    usbConnection.close();
    usbConnection = null;
    usbInterface  = null;
    readEndpoint  = null;
    writeEndpoint = null;
    usbDevice     = null;
    publicKey     = null;
    privateKey    = null;
    charging      = false;
    firstRun      = true;

    try
    {
      context.unregisterReceiver(deviceDetached);
    }
    catch (Exception e)
    { /* Not currently registered. */ }

    DeviceLibUtils.LogVerbose("RapidDoc device disconnected.");
  }

  /**
   * Blocks the background thread for one 8-byte IN transfer and hands the block to processData on
   * the main looper. requestWait returns whichever request on the connection completes, so the
   * block is used only when it belongs to this request.
   */
  private void readData()
  {
    final byte[] data = new byte[8];
    // Taken once: a detach on the main looper may clear the fields meanwhile.
    final UsbDeviceConnection connection = usbConnection;
    final UsbEndpoint endpoint = readEndpoint;
    if (connection == null || endpoint == null) return;

    UsbRequest usbRequest = new UsbRequest();
    usbRequest.initialize(connection, endpoint);
    usbRequest.queue(ByteBuffer.wrap(data), data.length);

    UsbRequest completed = connection.requestWait();
    usbRequest.close();
    if (usbRequest == completed)
    {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          processData(data);
        }
      });
    }
  }

  private void processData(byte[] data)
  {
    // A block read before the connection closed has no key to go with.
    if (privateKey == null) return;
    // The first two blocks of an exchange carry the device's key and are read while privateKey has
    // no expanded key yet; later blocks are decrypted replies.
    if (privateKey.getKey() == null)
    {
      readPrivateKey(data);
    }
    else
    {
      byte[] message = privateKey.decrypt(data);

      // Status reply: bit 2 of the last byte clear means charging.
      if (message[0] == 0x00)
      {
        // For a last byte of 0x0B, 0x0B & 0x04 is 0, so charging becomes true.
        charging = ((message[message.length - 1] & 0x04) == 0x00);
      }
      else if (message[0] != (byte) 0xdd)
      {
        DeviceLibUtils.LogWarn("Unknown data received from RapidDoc device: " + new BigInteger(1, message).toString(16));
      }
    }
  }

  /**
   * The first block becomes the high half. The second completes the key, which arrived encrypted
   * under our public key, and the pending nextCommand is then sent under the recovered key.
   */
  private void readPrivateKey(byte[] data)
  {
    if (privateKey.getMsb() == null)
    {
      privateKey.setMsb(data);
    }
    else
    {
      privateKey.setLsb(data);
      privateKey.decryptSelf(publicKey);

      sendCommand(nextCommand);
    }
  }

  /**
   * Starts an exchange: a fresh 128-bit random key is written as two 8-byte halves, high half
   * first, and then two reads collect the device's encrypted key. privateKey is replaced by an
   * empty key so that processData treats the next two blocks as key material.
   */
  private void sendPublicKey()
  {
    publicKey = new RapidDocKey();
    privateKey = new RapidDocKey();

    publicKey.setMsb(new byte[8]);
    publicKey.setLsb(new byte[8]);

    Random random = new SecureRandom();

    random.nextBytes(publicKey.getMsb());
    random.nextBytes(publicKey.getLsb());

    // nextBytes fills the stored arrays in place after the setters have already expanded them, so
    // the key and round keys are rebuilt here from the random bytes.
    publicKey.updateKey();

    // Captured so the background writes use this exchange's key, connection and endpoint even if
    // the fields are replaced or cleared meanwhile.
    final RapidDocKey pbKey = publicKey;
    final UsbDeviceConnection connection = usbConnection;
    final UsbEndpoint endpoint = writeEndpoint;

    bgHandler.post(new Runnable() {
      @Override
      public void run() {

        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(connection, endpoint);
        usbRequest.queue(ByteBuffer.wrap(pbKey.getMsb()), pbKey.getMsb().length);
        connection.requestWait();
        usbRequest.close();

        usbRequest = new UsbRequest();
        usbRequest.initialize(connection, endpoint);
        usbRequest.queue(ByteBuffer.wrap(pbKey.getLsb()), pbKey.getLsb().length);
        connection.requestWait();
        usbRequest.close();

        readData();
        readData();
      }
    });
  }

  /**
   * Frames the command as a5 a5 a5 00, then the command byte, then 5a 5a 5a, encrypts the 8 bytes
   * with the device's key and writes them on the background thread. It then reads one reply block,
   * plus three more for SERIAL_NUMBER.
   */
  private void sendCommand(final byte command)
  {
    byte[] message = new byte[8];

    message[0] = (byte) 0xa5;
    message[1] = (byte) 0xa5;
    message[2] = (byte) 0xa5;
    message[3] = 0;
    message[4] = command;
    message[5] = 0x5a;
    message[6] = 0x5a;
    message[7] = 0x5a;

    final byte[] msg = privateKey.encrypt(message);
    // Captured as in sendPublicKey.
    final UsbDeviceConnection connection = usbConnection;
    final UsbEndpoint endpoint = writeEndpoint;

    bgHandler.post(new Runnable() {
      @Override
      public void run() {

        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(connection, endpoint);
        usbRequest.queue(ByteBuffer.wrap(msg), msg.length);
        connection.requestWait();
        usbRequest.close();
      
        readData();

        switch (command)
        {
          case Command.UNLOCK:
          {
            break;
          }
          case Command.SERIAL_NUMBER:
          {
            for (int i=0; i < 3; i++) readData();
            break;
          }
        }
      }
    });
  }

  /**
   * Acts only on HEARTBEAT, CHARGE_ON and CHARGE_OFF and returns at once for others. A charge
   * command plays a tone only when a wired headphone output is found, and each command acted on
   * ends by refreshing charging from the phone's battery status on the main looper.
   */
  private void sendAudioCommand(final byte command)
  {
    switch (command)
    {
      case Command.HEARTBEAT :
      case Command.CHARGE_ON :
      case Command.CHARGE_OFF:
      {
        break;  // break out of switch
      }
      default:
      {
        return;
      }
    }

    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    boolean      headsetOn    = false;

    // API 23 and later list the output devices; older versions fall back to the wired-headset
    // query.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

      for (int i=0; i < audioDevices.length; i++)
      {
        if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        {
          headsetOn = true;
        }
      }
    }
    else
    {
      headsetOn = audioManager.isWiredHeadsetOn();
    }

    final Runnable updateChargeStatus = new Runnable() {
      public void run()
      {
        // Passing a null receiver returns the sticky battery intent without registering anything.
        Intent        batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int           status        = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean       isCharging    = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
      
        charging = isCharging;
      }
    };

    if (command != Command.HEARTBEAT && headsetOn)
    {
      bgHandler.post(new Runnable() {
        public void run()
        {
          double frequency  = ((command == Command.CHARGE_ON) ? CHARGE_ON_FREQ : CHARGE_OFF_FREQ);
          // 5.0 s at 44100 Hz gives 220500 samples, written as 215 full buffers of 1024 and a
          // final 340.
          int    numSamples = (int) (TONE_DURATION * SAMPLING_RATE);
          int    minBufSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
          AudioTrack audioTrack = new AudioTrack(STREAM_TYPE, SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
    
          audioTrack.play();

          short[] buffer = new short[1024];

          // Samples are computed from the absolute index i, so the sine stays continuous across
          // buffer writes.
          for (int i=0; i < numSamples; i++)
          {
            // While muted, iterations neither fill nor write, so the tone is cut short but the
            // loop still runs to its end.
            if (noAudio.get()) continue;

            int bufferIndex = i % buffer.length;

            double sample = Math.sin(2 * Math.PI * frequency * i / SAMPLING_RATE);

            buffer[bufferIndex] = (short) Math.round(sample * Short.MAX_VALUE);

            // Simply write full buffer or partial buffer at the end.

            if (bufferIndex == buffer.length - 1)
            {
              audioTrack.write(buffer, 0, buffer.length);
            }
            else if (i + 1 >= numSamples)
            {
              audioTrack.write(buffer, 0, bufferIndex + 1);
            }
          }
    
          audioTrack.flush();
          audioTrack.stop();
          // Each tone builds and releases its own track.
          audioTrack.release();

          mainHandler.post(updateChargeStatus);
        }
      });
    }
    else
    {
        mainHandler.post(updateChargeStatus);
    }
  }

  /**
   * firstRun makes the first tick after start or reconnect send a plain heartbeat before any
   * switch command. nextCommand is set by heartbeat and read by readPrivateKey when the device's
   * key arrives, both on the main looper.
   */
  private boolean firstRun   = true;
  private byte    nextCommand = Command.HEARTBEAT;

  /**
   * Each tick reads the sticky battery intent and compares level/scale with the thresholds and the
   * charging state. For example, 25 of 100 is 0.25, at or below a minPercent of 0.3, so when not
   * charging it picks CHARGE_ON; 0.75 while charging picks CHARGE_OFF, and anything else picks
   * HEARTBEAT. It sends the command by tone or by a fresh USB exchange, then reschedules itself.
   */
  private Runnable heartbeat = new Runnable() {
    public void run()
    {
      Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int    level         = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int    scale         = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

      // Missing battery data ends the tick without rescheduling, so the heartbeat stops until
      // something posts it again.
      if (level == -1 || scale == -1) return;

      double batteryPercent = (double) level / scale;

      if (batteryPercent <= minPercent && !charging && !firstRun)
      {
        nextCommand = Command.CHARGE_ON;

        if (useAudio)
        {
          sendAudioCommand(nextCommand);
        }
        else
        {
          sendPublicKey();
        }
      }
      else if (batteryPercent >= maxPercent && charging && !firstRun)
      {
        nextCommand = Command.CHARGE_OFF;

        if (useAudio)
        {
          sendAudioCommand(nextCommand);
        }
        else
        {
          sendPublicKey();
        }
      }
      else
      {
        nextCommand = Command.HEARTBEAT;

        if (useAudio)
        {
          sendAudioCommand(nextCommand);
        }
        else
        {
          sendPublicKey();
        }
      }

      mainHandler.postDelayed(this, HEARTBEAT_FREQ);
      // Cleared only after the first tick has chosen its command.
      firstRun = false;
    }
  };
}
