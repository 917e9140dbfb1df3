/*
 * Turns the app's own integer permission codes into Android runtime permission strings, chosen by
 * SDK level. It uses that mapping to check, request and explain permissions from an activity or a
 * fragment. A request uses one shared group request code unless it resolves to a single string;
 * then the app code itself becomes the request code, so a result handler can match it with the
 * int-based isPermissionGranted. The rationale dialog works with SharedPrefsUtil: it records that
 * a code was asked, and on a later tap opens the app's settings screen when the system no longer
 * offers a rationale.
 */
package com.teltanix.slendertone.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teltanix.slendertone.R;
import com.tapadoo.alerter.Alerter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionsUtil {

    //<editor-fold desc="Request Codes">
    public static final int REQUEST_CODE_GROUP_PERMISSION = 256;
    /**
     * Each code is both the request code for a single-string request and, as text, the
     * SharedPrefsUtil key that records whether it was asked. Codes stay below the group code 256,
     * so the two kinds of request code cannot clash.
     */
    public static final int INTERNET = 1;
    public static final int BLUETOOTH = 2;
    public static final int POST_NOTIFICATIONS = 16;
    public static final int READ_CALENDAR = 4;
    public static final int WRITE_CALENDAR = 5;
    public static final int GET_ACCOUNTS = 6;
    public static final int CAMERA = 7;
    public static final int READ_EXTERNAL_STORAGE = 8;
    public static final int WRITE_EXTERNAL_STORAGE = 9;
//</editor-fold>

    private PermissionsUtil() {
    }

    /**
     * Resolves one app code to the runtime strings it needs, which may be more than one. Any code
     * not listed leaves ret null, and callers treat that as unknown.
     */
    private static String[] getManifestPermission(int permission) {
        String[] ret = null;
        switch (permission) {
            case INTERNET:
                ret = new String[]{Manifest.permission.INTERNET};
                break;
            case BLUETOOTH:
                // Bluetooth needs different strings per SDK. On S and later it needs CONNECT and
                // SCAN (two strings). On Q and R it needs fine location plus BLUETOOTH. Below Q it
                // needs only coarse location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ret = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ret = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH};
                } else {
                    ret = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                break;
            case POST_NOTIFICATIONS:
                ret = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                break;
            case READ_CALENDAR:
                ret = new String[]{Manifest.permission.READ_CALENDAR};
                break;
            case WRITE_CALENDAR:
                ret = new String[]{Manifest.permission.WRITE_CALENDAR};
                break;
            case GET_ACCOUNTS:
                ret = new String[]{Manifest.permission.GET_ACCOUNTS};
                break;
            case CAMERA:
                ret = new String[]{Manifest.permission.CAMERA};
                break;
            case READ_EXTERNAL_STORAGE:
                // From TIRAMISU on, both storage codes map to the same READ_MEDIA_IMAGES string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ret = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                } else {
                    ret = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                break;
            case WRITE_EXTERNAL_STORAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ret = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                } else {
                    ret = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
        }
        return ret;
    }

    /**
     * Request permissions
     *
     * @param context     Activity, or null when requesting from a fragment
     * @param fragment    Fragment, used when context is null
     * @param permissions Permissions
     */
    private static void requestPermission(Activity context, Fragment fragment, Integer... permissions) {
        // Flattens all requested codes into one string list. For example, (READ_CALENDAR,
        // WRITE_CALENDAR) gives two strings.
        List<String> manifestPermissions = new ArrayList<>();
        for (Integer p : permissions) {
            manifestPermissions.addAll(Arrays.asList(getManifestPermission(p)));
        }
        // Multi-string requests fall back to 256, so the result arrives under the group code
        // rather than any single app code.
        Integer reqCode = REQUEST_CODE_GROUP_PERMISSION;
        if (!manifestPermissions.isEmpty()) {
            String[] perms = manifestPermissions.toArray(new String[manifestPermissions.size()]);
            // One string can only come from one code, so that code becomes the request code. For
            // example, CAMERA gives ["CAMERA"] and reqCode 7, while BLUETOOTH on S gives two
            // strings and reqCode 256.
            if(perms.length == 1) {
                reqCode = permissions[0];
            }
            if (context != null) {
                WeakReference<Activity> weakReference = new WeakReference<>(context);
                ActivityCompat.requestPermissions(weakReference.get(), perms, reqCode);
                weakReference.clear();
            } else if (fragment != null) {
                // When no activity is given, the fragment makes the request, so the fragment's own
                // onRequestPermissionsResult receives the result.
                fragment.requestPermissions(perms, reqCode);
            }
        } else {
            // With nothing to request, the code shows an error banner on the given activity or the
            // fragment's host activity. One of the two must be non-null here.
            WeakReference<Activity> weakReference = new WeakReference<>(context != null ? context : fragment.getActivity());
            Alerter.create(weakReference.get()).setText(R.string.error_manifest_permission_not_found).show();
            weakReference.clear();
        }

    }

    /**
     * Requests from an activity; the result goes to that activity.
     */
    public static void requestPermission(Activity context, Integer... permissions) {
        requestPermission(context, null, permissions);
    }

    /**
     * Requests from a fragment; the result goes to that fragment.
     */
    public static void requestPermission(Fragment fragment, Integer... permissions) {
        requestPermission(null, fragment, permissions);
    }

    /**
     * Verify if permission is granted
     *
     * @param context    Application context
     * @param permission Permission
     * @return True if permission granted, else false
     */
    public static boolean isPermissionGranted(Context context, Integer permission) {
        // Starts true and ANDs each string's check, so every mapped string must be granted.
        // BLUETOOTH on Q, for example, needs both fine location and BLUETOOTH. An unknown code
        // gives false.
        boolean ret = true;
        String[] permissions = getManifestPermission(permission);
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                ret &= ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * ORs across the mapped strings, so one string wanting a rationale is enough. An unknown code
     * gives false.
     */
    public static boolean shouldShowPermissionRationale(Activity context, Integer permission) {
        boolean shouldShow = false;
        String[] permissions = getManifestPermission(permission);
        if(permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                shouldShow |= ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i]);
            }
        }
        return shouldShow;
    }

    /**
     * Show the permission rationale dialog
     *
     * @param context               Activity context
     * @param permissionRationale   Permission rationale
     * @param permission            Permission type
     */
    public static AlertDialog showPermissionRationale(Activity context, int permissionRationale, int permission) {
        // Resolves the rationale string resource and uses the default OK and Cancel behaviour.
        return showPermissionRationale(context, context.getString(permissionRationale), permission, null, null);
    }

    /**
     * Show the permission rationale dialog
     *
     * @param context               Activity context
     * @param permissionRationale   Permission rationale
     * @param permission            Permission type
     * @param yesBtnOnCLick         OnClick when user clicks the positive button
     * @param cancelBtnOnCLick      OnClick when user clicks the negative button
     */
    public static AlertDialog showPermissionRationale(Activity context, int permissionRationale, int permission, DialogInterface.OnClickListener yesBtnOnCLick, DialogInterface.OnClickListener cancelBtnOnCLick) {
        return showPermissionRationale(context, context.getString(permissionRationale), permission, yesBtnOnCLick, cancelBtnOnCLick);
    }

    /**
     * A null listener for either button is replaced by the default behaviour below. A given
     * listener replaces that behaviour entirely, including the request and the settings redirect.
     */
    private static AlertDialog showPermissionRationale(Activity context, String permissionRationale, int permission, DialogInterface.OnClickListener yesBtnOnCLick, DialogInterface.OnClickListener cancelBtnOnCLick) {
        return AlertDialogUtil.alertMaker(context, permissionRationale)
                .setPositiveButton(context.getString(R.string.ok), yesBtnOnCLick == null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the code was asked before and the system now offers no rationale,
                        // another request would not reach the user. In that case the user is sent
                        // to the app's settings screen instead.
                        if (SharedPrefsUtil.hasRuntimePermissionBeenAsked(context, permission) && !shouldShowPermissionRationale(context, permission)) {
                            openApplicationSettings(context);
                        } else {
                            // Records the ask before requesting, so the next OK tap can tell a
                            // first request from a repeated one.
                            SharedPrefsUtil.permissionRequested(context, permission);
                            requestPermission(context, permission);
                        }
                        // Dismisses after either branch, so the dialog never stays over the
                        // permission prompt or the settings screen.
                        dialog.dismiss();
                    }
                } : yesBtnOnCLick)
                .setNegativeButton(context.getString(R.string.cancel), cancelBtnOnCLick == null ? new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                } : cancelBtnOnCLick).show();
    }

    /**
     * Verify is the permission was granted by the user
     *
     * @param requestCodePermission The request code for the permission
     * @param requestCode           The request code received in onRequestPermissionsResult function
     * @param grantResults          The list of permissions received in onRequestPermissionsResult function
     * @return True if permission is granted, else false
     */
    public static boolean isPermissionGranted(int requestCodePermission, int requestCode, int[] grantResults) {
        // Only grantResults[0] is checked, so for a group request under 256 any later results are
        // ignored. For example, (7, 7, [PERMISSION_GRANTED]) gives true. An empty array, as when
        // the request is interrupted, gives false.
        return (requestCode == requestCodePermission) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens the system app-details screen for the package URI written into the intent. NO_HISTORY
     * and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents list.
     */
    public static void openApplicationSettings(Context context) {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context
        Intent appSettingsIntent = new Intent()
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.parse("package:com.teltanix.slendertone.us"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(appSettingsIntent);
    }
}
