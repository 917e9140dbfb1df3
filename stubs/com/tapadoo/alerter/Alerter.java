/*
 * Stand-in for the Alerter library, written for this project: no registry here serves it. It has
 * only the members that the project calls, and shows the text in a plain banner at the top of the
 * activity's content.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Alerter {

    private final Activity activity;
    private int textResId;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(int textResId) {
        this.textResId = textResId;
        return this;
    }

    /**
     * Adds the banner over the activity's content, below its action bar.
     */
    public void show() {
        TextView banner = new TextView(activity);
        banner.setText(textResId);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }
}
