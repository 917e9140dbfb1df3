/*
 * Robolectric tests for SharedPrefsUtil. They check that string, boolean and long values read back
 * as written and fall back to defaults when absent. They also check that the "permission asked"
 * flag is stored per permission code and that flushPreferences clears both kinds of entry.
 */
package com.teltanix.slendertone.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsUtilTest {

    /**
     * The application context is shared by every call here, so all of them read and write the same
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesRoundTripAndMissingKeysReadAsDefaults() {
        // Missing keys read as an empty string, false and 0.
        assertEquals("", SharedPrefsUtil.getString(context, SharedPrefsUtil.ACCOUNT_NAME));
        assertFalse(SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.HAS_SEEN_QUICK_START));
        assertEquals(0, SharedPrefsUtil.getLong(context, SharedPrefsUtil.SESSION_HISTORY_UPDATE));

        SharedPrefsUtil.putString(context, SharedPrefsUtil.ACCOUNT_NAME, "ann");
        SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.HAS_SEEN_QUICK_START, true);
        // The value is above the int maximum of 2147483647, so reading it back equal shows the
        // long is kept whole.
        SharedPrefsUtil.putLong(context, SharedPrefsUtil.SESSION_HISTORY_UPDATE, 1234567890123L);
        assertEquals("ann", SharedPrefsUtil.getString(context, SharedPrefsUtil.ACCOUNT_NAME));
        assertTrue(SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.HAS_SEEN_QUICK_START));
        assertEquals(1234567890123L, SharedPrefsUtil.getLong(context, SharedPrefsUtil.SESSION_HISTORY_UPDATE));
    }

    @Test
    public void permissionAskedFlagIsKeptPerCode() {
        SharedPrefsUtil.permissionRequested(context, PermissionsUtil.CAMERA);
        assertTrue(SharedPrefsUtil.hasRuntimePermissionBeenAsked(context, PermissionsUtil.CAMERA));
        // Marking CAMERA leaves BLUETOOTH unmarked, since each code has its own flag.
        assertFalse(SharedPrefsUtil.hasRuntimePermissionBeenAsked(context, PermissionsUtil.BLUETOOTH));
    }

    @Test
    public void flushClearsValuesAndPermissionFlags() {
        SharedPrefsUtil.putString(context, SharedPrefsUtil.ACCOUNT_NAME, "ann");
        SharedPrefsUtil.permissionRequested(context, PermissionsUtil.CAMERA);
        // After the flush the string reads back as its default and the CAMERA flag is gone too.
        SharedPrefsUtil.flushPreferences(context);
        assertEquals("", SharedPrefsUtil.getString(context, SharedPrefsUtil.ACCOUNT_NAME));
        assertFalse(SharedPrefsUtil.hasRuntimePermissionBeenAsked(context, PermissionsUtil.CAMERA));
    }
}
