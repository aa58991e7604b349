/*
 * Static helpers for Android runtime permissions: shouldAskPermission tells whether a permission
 * still has to be granted, askPermission requests it, and receivedPermissionResult sorts the
 * outcome after the request returns into denied, granted or blocked and reports it through a
 * PermissionActions callback.
 */
package com.zalsatix.eventbrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class RuntimePermissionsUtil {

    /**
     * Runtime permissions exist only from API 23 (M). Below that, permissions are granted at
     * install, so shouldAskPermission returns false there.
     */
    private static boolean couldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean shouldAskPermission(Context context, String permission){

        if(!couldAskPermission()) {
            return false;
        }

        return (ActivityCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED);
    }

    public static void askPermission(Activity activity, String permission, int requestCode){
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);
    }


    public static void receivedPermissionResult(Activity activity,
                                                int requestCode,
                                                String permission,
                                                PermissionActions actions) {

        // The checks run in this order. If the rationale flag is set, it is a plain denial.
        // Otherwise, a permission that no longer needs asking counts as granted. Anything left is
        // denied with no rationale shown and is reported as blocked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission)) {
            actions.permissionDenied(requestCode);
            Log.d("PermissionUtils", "onRequestPermissionsResult: simple deny");

        } else if (!shouldAskPermission(activity, permission)) {

            Log.d("PermissionUtils", "onRequestPermissionsResult: granted");
            actions.permissionGranted(requestCode);

        }else{
            Log.d("PermissionUtils", "onRequestPermissionsResult: denied for good lol");
            actions.permissionBlocked(requestCode);
        }
    }


    public interface PermissionActions {

        // user denied but didn't check "never ask again"
        void permissionDenied(int requestCode);

        // user clicked "never ask again" and denied
        void permissionBlocked(int requestCode);

        // user granted the permission
        void permissionGranted(int requestCode);
    }

}
