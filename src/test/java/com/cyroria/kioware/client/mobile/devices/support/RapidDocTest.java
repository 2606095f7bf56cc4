/*
 * Checks that the RapidDoc binder, with a wired headset as the only output, sets the music volume
 * and then plays a tone that asks for charge. The battery level arrives through a sticky
 * broadcast, and ToneRecorder captures the samples written to any AudioTrack. After the heartbeat
 * runs, the test counts zero crossings in the captured samples to tell which of the two tones was
 * played.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.BatteryManager;
import android.os.Looper;

import com.cyroria.kioware.client.mobile.devices.RapidDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;

/** The RapidDoc binder with no USB controller: it asks for charge through tones on a wired headset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RapidDocTest.ToneRecorder.class)
public class RapidDocTest {

    /** Keeps the first second of 16-bit samples written to any AudioTrack. */
    @Implements(AudioTrack.class)
    public static class ToneRecorder extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances, so the test can only reach the
         * samples through the class.
         */
        static final short[] samples = new short[44100];
        static int count;

        /**
         * Copies only up to the array's remaining space but returns `size`, so the track treats
         * every write as complete and keeps playing once the buffer is full.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Playback writes from another thread while the test reads the samples, so both sides
            // lock the array.
            synchronized (samples) {
                for (int i = 0; i < size && count < samples.length; i++) {
                    samples[count++] = data[offset + i];
                }
            }
            return size;
        }
    }

    @Test
    public void lowBatteryPlaysTheChargeOnToneAndVolumeIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        // The count is static and survives between tests, so it is reset before the service can
        // play anything.
        ToneRecorder.count = 0;

        KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();
        RapidDoc rapidDoc = RapidDoc.Stub.asInterface(service.onBind(new Intent("RapidDoc")));
        // The broadcast battery level of 20 out of 100 gives 0.2, which is below 0.3, so a charge
        // request is expected.
        rapidDoc.setMinPercent(0.3);
        rapidDoc.setVolume(0.5);
        shadowOf(Looper.getMainLooper()).idle();
        // Volume 0.5 maps to half the stream maximum by integer division; a maximum of 15, for
        // example, would give 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ToneRecorder.count);

        // The first heartbeat only reads the battery; the next one asks for charge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits up to 100 × 20 ms of real time for the playback thread to fill the buffer, since
        // it does not run on the looper.
        for (int i = 0; i < 100 && ToneRecorder.count < ToneRecorder.samples.length; i++) {
            Thread.sleep(20);
        }
        int crossings = 0;
        synchronized (ToneRecorder.samples) {
            for (int i = 1; i < ToneRecorder.samples.length; i++) {
                // A zero crossing is counted whenever the sign changes between neighbouring
                // samples.
                if ((ToneRecorder.samples[i - 1] < 0) != (ToneRecorder.samples[i] < 0)) {
                    crossings++;
                }
            }
        }
        // A 2100 Hz tone (charge on) crosses zero about 4200 times a second; 2000 Hz (off) 4000.
        assertEquals(4200, crossings, 2);
    }
}
