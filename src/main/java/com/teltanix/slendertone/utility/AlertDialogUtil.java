package com.teltanix.slendertone.utility;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog util
 */
public final class AlertDialogUtil {

    private AlertDialogUtil() {
    }

    /**
     * Make an alert dialog builder that carries the given message
     *
     * @param context Activity context, with an AppCompat theme
     * @param message Message
     * @return Builder, for the caller to add buttons and show
     */
    public static AlertDialog.Builder alertMaker(Activity context, String message) {
        return new AlertDialog.Builder(context).setMessage(message);
    }
}
