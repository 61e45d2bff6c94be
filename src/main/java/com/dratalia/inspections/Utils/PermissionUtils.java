/*
 * Checks runtime permissions and asks for them with request code 0. lakesPermissions is true when
 * at least one given permission is not granted. Results are handled only when the request code
 * matches.
 */
package com.dratalia.inspections.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils extends AppCompatActivity {
    /**
     * Returns true at the first missing permission; with no permissions given it returns false.
     */
    public static boolean lakesPermissions(Activity context, String... permissions) {
        for (String permission : permissions) {
            if (lakesPermission(permission, context)) {
                return true;
            }
        }
        return false;
    }

    //检测当前 APP 是否缺少 permission  权限 若缺少  返回True
    private static boolean lakesPermission(String permission, Activity context) {
        return (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The result is sent to the onRequestPermissionsResult of the activity passed in.
     */
    public void requestPermissions(Activity context, String... permissions) {
        ActivityCompat.requestPermissions(context, permissions, PERMISSION_REQUEST_CODE);
    }

    private static final int PERMISSION_REQUEST_CODE = 0;//权限请求码

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            hasAllPermissionsGranted(grantResults);
        }
    }

    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        // An empty results array yields true.
        return true;
    }
}
