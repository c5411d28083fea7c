/*
 * Stand-in for the Facebook SDK (not the real one): the app invite dialog is an activity for result
 * (action ACTION, extras "applink_url" and "preview_image_url", request code REQUEST_CODE).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final String ACTION = "com.facebook.APP_INVITE";
    public static final int REQUEST_CODE = 0xFB03;

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void show(AppInviteContent content) {
        Intent intent = new Intent(ACTION)
                .putExtra("applink_url", content.getApplinkUrl())
                .putExtra("preview_image_url", content.getPreviewImageUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
