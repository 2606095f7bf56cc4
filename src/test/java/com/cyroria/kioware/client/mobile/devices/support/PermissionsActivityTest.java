/*
 * Checks how PermissionsActivity finishes: result 0 when all permissions are granted, and result 1
 * after a permission result that denies RECORD_AUDIO.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void finishesWithZeroWhenEveryPermissionIsGranted() {
        // Robolectric's package manager grants an app its own manifest's permissions.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Because setup ran onCreate with every permission already granted, the activity finished
        // without a result callback.
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void finishesWithOneWhenAPermissionIsDenied() {
        // The activity is built without setup so onCreate does not run, and the test feeds
        // permission results to it directly.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).get();
        String[] asked = {Manifest.permission.RECORD_AUDIO, "com.google.android.c2dm.permission.RECEIVE"};

        activity.onRequestPermissionsResult(0, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Denying only the c2dm RECEIVE permission leaves the result at 0.
        assertEquals(0, shadowOf(activity).getResultCode());

        activity.onRequestPermissionsResult(0, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
