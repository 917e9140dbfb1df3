package com.teltanix.slendertone.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared prefs util
 */
public final class SharedPrefsUtil {

    private SharedPrefsUtil() {
    }

    // shared preferences
    private static final String PREFS_NAME = "com.teltanix.slendertone.us";
    /**
     * Key strings are what is stored on the device; renaming one orphans values already saved
     * under it.
     */
    public static final String SHARED_PREFS_TERMS_ACCEPTED_KEY = "has_accepted_terms";
    public static final String SOFT_LOGGED_ACCOUNT = "soft_logged_account";
    public static final String IS_USER_SOFT_LOGGED_OUT = "is_user_soft_logged_out";
    public static final String SESSION_HISTORY_UPDATE = "session_history_update";
    public static final String HAS_SHOWN_TONING_TIP_THIS_SESSION = "has_shown_toning_tip_this_session";
    public static final String SHOULD_SHOW_TONING_TIP = "should_show_toning_tip";
    public static final String HAS_SEEN_QUICK_START = "has_seen_quick_start";

    public static final String SESSIONS_SINCE_CUSTOMER_REVIEW_ADDED = "sessions_since_customer_review_added";

    public static final String TEST_DATA_SET = "test_data_set";
    public static final String ACCOUNT_NAME = "account_name";

    /**
     * Clean all keys from SharedPreferences
     *
     * @param context Activity context
     */
    public static void flushPreferences(Context context) {
        // This also wipes the permission-asked flags, so afterwards the rationale dialog requests
        // again instead of sending the user to settings.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.clear().apply();
    }

    //<editor-fold desc="String">

    /**
     * Store string into SharedPreferences
     *
     * @param ctx Context
     * @param key Key
     * @param val Value
     */
    public static void putString(Context ctx, String key, String val) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs.edit().putString(key, val).apply();
    }

    /**
     * Get string from SharedPreferences
     *
     * @param ctx   Context
     * @param key   Key
     * @return      Value
     */
    public static String getString(Context ctx, String key) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty string, so callers cannot tell unset from stored empty.
        return prefs.getString(key, "");
    }

    //</editor-fold>

    /**
     * Store Boolean into SharedPreferences
     *
     * @param context   Context
     * @param key       Key
     * @param value     Value
     */
    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Get Boolean from SharedPreferences
     *
     * @param context   Context
     * @param key       Key
     * @return Value
     */
    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Store Long into SharedPreferences
     *
     * @param context   Context
     * @param key       Key
     * @param value     Value
     */
    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * Get Long from SharedPreferences
     *
     * @param context   Context
     * @param key       Key
     * @return Value
     */
    public static long getLong(Context context, String key) {
        // A missing key reads as 0.
        return context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(key, 0);
    }

    /**
     * Get if given permission has been asked or not
     *
     * @param context       Activity context
     * @param requestCode   Request code
     * @return True if permission was asked, else false
     */
    public static boolean hasRuntimePermissionBeenAsked(Context context, int requestCode) {
        // Permission flags use the bare number as key, e.g. CAMERA is stored as "7", so no named
        // key may be a plain number.
        return context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(requestCode), false);
    }

    /**
     * Trace in sharedPrefs that a permission has been asked
     *
     * @param context       Application context
     * @param requestCode   Request code
     */
    public static void permissionRequested(Context context, int requestCode) {
        // Only flushPreferences ever resets this flag.
        putBoolean(context, String.valueOf(requestCode), true);
    }
}
