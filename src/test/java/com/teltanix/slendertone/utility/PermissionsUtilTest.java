/*
 * Robolectric tests that pin down how PermissionsUtil turns app permission codes into Android
 * manifest strings, requests them from an activity or a fragment, checks grants and rationale,
 * reads request results and opens the app's settings page. Each test runs against a freshly
 * resumed ScreenActivity and reads the outcome back through Robolectric shadows: the last
 * permission request, granted permissions, started intents and views in the window. The
 * rationale-dialog tests also read and seed the per-code "asked before" flag kept by
 * SharedPrefsUtil, because the OK button's action depends on that flag together with the system's
 * rationale answer.
 */
package com.teltanix.slendertone.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.teltanix.slendertone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilTest {

    /** Stands for one of the app's screens. */
    public static class ScreenActivity extends AppCompatActivity {
    }

    private ScreenActivity activity;

    @Before
    public void setUp() {
        // setupActivity creates, starts and resumes the activity, so its window and decor view
        // exist and an added banner can report isShown.
        activity = Robolectric.setupActivity(ScreenActivity.class);
    }

    private PermissionsRequest lastRequest() {
        // Returns null when nothing has been requested yet, which the error and cancel tests use
        // to prove no request went out.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private Fragment addFragment() {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it already has its activity when
        // requestPermission is called with it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "screen").commitNow();
        return fragment;
    }

    @Test
    public void requestFromActivityUsesAppCodeOnlyForOneManifestString() {
        PermissionsUtil.requestPermission(activity, PermissionsUtil.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, lastRequest().requestedPermissions);
        // A code that maps to one manifest string is sent with that code itself as the request
        // code (CAMERA gives 7), while a code mapping to several strings, such as BLUETOOTH with
        // connect and scan, is sent under the shared group code instead.
        assertEquals(7, lastRequest().requestCode);

        PermissionsUtil.requestPermission(activity, PermissionsUtil.BLUETOOTH);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                lastRequest().requestedPermissions);
        assertEquals(PermissionsUtil.REQUEST_CODE_GROUP_PERMISSION, lastRequest().requestCode);
    }

    @Test
    public void requestFromFragmentReachesItsActivity() {
        PermissionsUtil.requestPermission(addFragment(), PermissionsUtil.READ_CALENDAR);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, lastRequest().requestedPermissions);
    }

    private void assertErrorBannerShown() {
        // An empty code list must make no request at all and show the error text instead.
        assertNull(lastRequest());
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.error_manifest_permission_not_found), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the error text, so the banner is added once per call.
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void requestWithNoCodesShowsErrorFromActivity() {
        PermissionsUtil.requestPermission(activity);
        assertErrorBannerShown();
    }

    @Test
    public void requestWithNoCodesShowsErrorFromFragment() {
        PermissionsUtil.requestPermission(addFragment());
        assertErrorBannerShown();
    }

    @Test
    public void grantedOnlyWhenEveryManifestStringIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With only BLUETOOTH_CONNECT granted the BLUETOOTH code still reports false, as both of
        // its manifest strings must be granted.
        assertFalse(PermissionsUtil.isPermissionGranted(activity, PermissionsUtil.BLUETOOTH));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(PermissionsUtil.isPermissionGranted(activity, PermissionsUtil.BLUETOOTH));
        // Code 3 is expected to report not granted here.
        assertFalse(PermissionsUtil.isPermissionGranted(activity, 3));
    }

    @Test
    public void storageCodesUseStoragePermissionsBeforeAndroid13() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 (S_V2), one below Android 13, to reach the branch that maps
        // storage codes to the storage permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertTrue(PermissionsUtil.isPermissionGranted(activity, PermissionsUtil.READ_EXTERNAL_STORAGE));
            PermissionsUtil.requestPermission(activity, PermissionsUtil.WRITE_EXTERNAL_STORAGE);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastRequest().requestedPermissions);
        } finally {
            // Restored in finally because the field is static and the last two lines of this test
            // rely on the default SDK, where the same storage code maps to READ_MEDIA_IMAGES
            // instead.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        PermissionsUtil.requestPermission(activity, PermissionsUtil.WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, lastRequest().requestedPermissions);
    }

    @Test
    public void rationaleDueWhenAnyManifestStringWarrantsIt() {
        assertFalse(PermissionsUtil.shouldShowPermissionRationale(activity, PermissionsUtil.BLUETOOTH));
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        // One manifest string wanting a rationale (scan) is enough for the whole BLUETOOTH code.
        assertTrue(PermissionsUtil.shouldShowPermissionRationale(activity, PermissionsUtil.BLUETOOTH));
        assertFalse(PermissionsUtil.shouldShowPermissionRationale(activity, 3));
    }

    @Test
    public void resultGrantedOnlyForMatchingCodeAndFirstResultGranted() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Only the first result is checked, so the denied second entry does not matter.
        assertTrue(PermissionsUtil.isPermissionGranted(7, 7, new int[]{granted, denied}));
        // A request code other than the expected one gives false even when the result is granted.
        assertFalse(PermissionsUtil.isPermissionGranted(7, 256, new int[]{granted}));
        assertFalse(PermissionsUtil.isPermissionGranted(7, 7, new int[]{denied}));
        // An empty results array gives false.
        assertFalse(PermissionsUtil.isPermissionGranted(7, 7, new int[0]));
    }

    @Test
    public void openApplicationSettingsShowsThisAppsDetails() {
        PermissionsUtil.openApplicationSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        // NEW_TASK is set on the settings intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog delivers button clicks and its dismissal through the main looper, so it is
        // idled before any assertion reads their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rationaleOkFirstTimeRecordsFlagAndRequests() {
        AlertDialog dialog = PermissionsUtil.showPermissionRationale(activity,
                R.string.error_manifest_permission_not_found, PermissionsUtil.CAMERA);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_manifest_permission_not_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK first records the asked flag under the request code (7 for CAMERA) and then sends the
        // request.
        assertTrue(SharedPrefsUtil.hasRuntimePermissionBeenAsked(activity, 7));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, lastRequest().requestedPermissions);
        assertEquals(7, lastRequest().requestCode);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rationaleOkAfterPermanentDenialOpensSettings() {
        // Marks CAMERA as asked before. The rationale is not due by default, so OK counts as a
        // permanent denial and opens settings instead of requesting.
        SharedPrefsUtil.permissionRequested(activity, PermissionsUtil.CAMERA);
        click(PermissionsUtil.showPermissionRationale(activity, R.string.ok, PermissionsUtil.CAMERA),
                DialogInterface.BUTTON_POSITIVE);
        assertNull(lastRequest());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rationaleOkAskedBeforeWithRationaleDueRequestsAgain() {
        SharedPrefsUtil.permissionRequested(activity, PermissionsUtil.CAMERA);
        // Asked before but with the rationale due, OK requests again under code 7.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(PermissionsUtil.showPermissionRationale(activity, R.string.ok, PermissionsUtil.CAMERA),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, lastRequest().requestCode);
    }

    @Test
    public void rationaleCancelOnlyClosesAndGivenListenersAreCalled() {
        AlertDialog dialog = PermissionsUtil.showPermissionRationale(activity, R.string.ok, PermissionsUtil.CAMERA);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(lastRequest());
        // Cancel also leaves the asked flag unset.
        assertFalse(SharedPrefsUtil.hasRuntimePermissionBeenAsked(activity, 7));

        List<Integer> clicked = new ArrayList<>();
        // When listeners are passed in they replace the default OK and Cancel actions, so each
        // click is only recorded and nothing is requested.
        DialogInterface.OnClickListener record = (d, which) -> clicked.add(which);
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            click(PermissionsUtil.showPermissionRationale(activity, R.string.ok, PermissionsUtil.CAMERA,
                    record, record), button);
        }
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicked);
        assertNull(lastRequest());
    }
}
