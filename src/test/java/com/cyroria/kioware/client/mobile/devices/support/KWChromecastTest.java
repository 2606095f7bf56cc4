package com.cyroria.kioware.client.mobile.devices.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

import com.cyroria.kioware.client.mobile.devices.KWChromecast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The KWChromecast binder: a cast device announced through the MediaRouter stand-in's hook. */
@RunWith(RobolectricTestRunner.class)
public class KWChromecastTest {

    @After
    public void withdraw() {
        MediaRouter.withdrawCastDevice("tv-1");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectsToTheListedDeviceAndExchangesMessages() throws Exception {
        KioWareDeviceSvc service = Robolectric.buildService(KioWareDeviceSvc.class).create().get();
        KWChromecast cast = KWChromecast.Stub.asInterface(service.onBind(new Intent("KWChromecast")));
        cast.startListening("4F8B3483", "urn:x-cast:com.example.kiosk", new String[] {"tv-1"});
        shadowOf(getMainLooper()).idle();

        MediaRouter.announceCastDevice("tv-1", "Lobby");
        MediaRouter.announceCastDevice("tv-2", "Back office");
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {"tv-1"}, cast.getDeviceIds());
        assertNull(cast.sendMessage("tv-2", "not listed"));

        String id = cast.sendMessage("tv-1", "{\"show\":\"welcome\"}");
        assertNotNull(id);
        assertArrayEquals(new String[] {id}, cast.getPendingMessages("tv-1"));
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {id}, cast.getSuccessfulMessages("tv-1"));
        assertArrayEquals(new String[] {"{\"show\":\"welcome\"}"}, cast.getMessages("tv-1"));

        cast.stopListening();
        shadowOf(getMainLooper()).idle();
        assertNull(cast.sendMessage("tv-1", "after stop"));
        MediaRouter.withdrawCastDevice("tv-2");
    }
}
