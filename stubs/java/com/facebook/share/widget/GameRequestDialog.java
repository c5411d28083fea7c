/*
 * Stand-in for the Facebook SDK (not the real one): the game request dialog is an activity for result
 * (action ACTION, extras message/to/object_id/action_type, request code REQUEST_CODE) the host answers:
 * RESULT_OK + extras "request" (id) and "to" (recipient ids) -> onSuccess; extra "error" -> onError;
 * RESULT_CANCELED -> onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    public static final String ACTION = "com.facebook.GAME_REQUEST";
    public static final int REQUEST_CODE = 0xFB02;

    private final Fragment fragment;

    public GameRequestDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra("error");
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> to = data.getStringArrayListExtra("to");
                    callback.onSuccess(new Result(data.getStringExtra("request"), to));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION)
                .putExtra("message", content.getMessage())
                .putExtra("to", content.getTo())
                .putExtra("object_id", content.getObjectId())
                .putExtra("action_type", content.getActionType() == null ? null : content.getActionType().name());
        // The content is not checked before starting, unlike the Facebook SDK, which validates a
        // game request first; for example, it requires a message.
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        public Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = Collections.unmodifiableList(
                    recipients == null ? new ArrayList<String>() : new ArrayList<String>(recipients));
        }

        public String getRequestId() { return requestId; }

        public List<String> getRequestRecipients() { return recipients; }
    }
}
