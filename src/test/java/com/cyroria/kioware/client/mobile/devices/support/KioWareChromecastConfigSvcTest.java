package com.cyroria.kioware.client.mobile.devices.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

import com.cyroria.kioware.client.mobile.devices.ChromecastConfig;
import com.cyroria.kioware.client.mobile.devices.ChromecastConfigListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cast devices appear and leave through the MediaRouter stand-in's hooks, as the network would. */
@RunWith(RobolectricTestRunner.class)
public class KioWareChromecastConfigSvcTest {
    private static final String DEVICE_ID = "lobby-1";

    private final List<String> events = new ArrayList<String>();
    private ServiceController<KioWareChromecastConfigSvc> controller;
    private ChromecastConfig config;

    @Before
    public void bind() throws Exception {
        controller = Robolectric.buildService(KioWareChromecastConfigSvc.class).create();
        config = ChromecastConfig.Stub.asInterface(controller.get().onBind(new Intent()));
        config.setListener(new ChromecastConfigListener.Stub() {
            @Override
            public void deviceFound(String id, String name) {
                events.add("found " + id + " " + name);
            }

            @Override
            public void deviceRemoved(String id) {
                events.add("removed " + id);
            }

            @Override
            public void onError(String message) {
                events.add("error " + message);
            }
        });
    }

    @After
    public void unbind() {
        controller.unbind();
        MediaRouter.withdrawCastDevice(DEVICE_ID);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void reportsDevicesFoundAndRemovedForTheAppId() throws Exception {
        config.startListening("4F8B3483");
        shadowOf(getMainLooper()).idle();

        MediaRouter.announceCastDevice(DEVICE_ID, "Lobby screen");
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("found lobby-1 Lobby screen"), events);
        assertEquals("Lobby screen", config.getCachedList().get(DEVICE_ID));

        MediaRouter.withdrawCastDevice(DEVICE_ID);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("found lobby-1 Lobby screen", "removed lobby-1"), events);
    }

    @Test
    public void anEmptyAppIdReachesOnErrorAndTheNextStartListens() throws Exception {
        config.startListening("");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error "));

        MediaRouter.announceCastDevice(DEVICE_ID, "Lobby screen");
        config.startListening("4F8B3483");
        shadowOf(getMainLooper()).idle();
        assertEquals("found lobby-1 Lobby screen", events.get(1));
    }
}
