/*
 * On Android 6.0 (API 23) and later, this activity asks the user for each permission the app's
 * package requests that is not yet granted, apart from a few excluded ones, and then finishes.
 * Below API 23 it finishes as a success at once. beginRequest builds the list through
 * getPermissionsList and hands it to the system dialog. If there is nothing to ask for, it calls
 * onRequestPermissionsResult itself with one granted entry, so both cases end on the same path.
 * The activity result is 0 on success and 1 if any permission other than the c2dm receive
 * permission was denied.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;

public class PermissionsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permission requests only exist from API 23 (M); on older versions the manifest
        // grants apply at install, so there is nothing to ask for.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            succeed();
            return;
        }
        beginRequest();
    }

    /**
     * getPermissionsList 
     * @return String[] of permission names that need to be requested for running API 23 and above
     */
    private String[] getPermissionsList() {
        PackageInfo requestedPermissionsInfo;
        try
        {
            requestedPermissionsInfo =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the package declares no permissions. Returning
            // null sends beginRequest to its success branch, the same as an empty list.
            if(requestedPermissionsInfo.requestedPermissions == null) {
                DeviceLibUtils.LogErr("Requested permissions are null.");
                return null;
            }
            LinkedList<String> perms = new LinkedList<String>();

            for(int which = 0 ; which < requestedPermissionsInfo.requestedPermissions.length ; which++)
            {
                //Skip permissions that are already granted and the ones that are never requested
                if(getPackageManager().checkPermission(requestedPermissionsInfo.requestedPermissions[which], getPackageName()) != PackageManager.PERMISSION_GRANTED
                        && !requestedPermissionsInfo.requestedPermissions[which].equals("android.permission.READ_LOGS")
                        && !requestedPermissionsInfo.requestedPermissions[which].startsWith("com.mediatek")
                        && !requestedPermissionsInfo.requestedPermissions[which].equals("com.google.android.c2dm.permission.RECEIVE")
                )
                {
                    perms.add(requestedPermissionsInfo.requestedPermissions[which]);
                }
            }

            // Copies the filtered list into an array of exactly its size, which is the form
            // requestPermissions takes.
            String[] toRet = new String[perms.size()];
            perms.toArray(toRet);
            return toRet;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // A null return here also leads beginRequest to report success, because it treats null
            // like an empty list.
            DeviceLibUtils.LogErr("Failed to find package.", e);
            return null;
        }
    }

    private void beginRequest() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  {
            return;
        }
        String[] toRequest = getPermissionsList();
        // With nothing to request, the callback is called directly with a single granted entry.
        // Its permissions[0] is null, but grantResults[0] is granted, so the && in the result loop
        // stops before it calls equals on that null.
        if(toRequest != null && toRequest.length >= 1) {
            // Request code 0. The user's answers come back asynchronously in
            // onRequestPermissionsResult, and this activity stays open until then.
            ActivityCompat.requestPermissions(this, toRequest, 0);
        }
        else {
            //Pass to the callback; it really doesn't matter what we put in here.
            onRequestPermissionsResult(0, new String[1], new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        //Fail if any permission other than the c2dm one was denied.
        boolean failed = false;
        // permissions and grantResults are parallel arrays. For example, with {CAMERA: denied,
        // c2dm RECEIVE: denied}, only CAMERA is logged and sets failed, so the result is fail().
        for(int which = 0 ; which < grantResults.length ; which++) {
            if (grantResults[which] != PackageManager.PERMISSION_GRANTED && !permissions[which].equals("com.google.android.c2dm.permission.RECEIVE")) {
                DeviceLibUtils.LogErr("Permission failed: " + permissions[which]);
                failed = true;
            }
        }
        if(failed) {
            fail();
            return;
        }
        else {
            succeed();
        }
    }

    private void succeed() {
        // The activity that started this one for a result receives 0 here, and 1 from fail().
        setResult(0);
        finish();
    }

    private void fail() {
        setResult(1);
        finish();
    }
}
