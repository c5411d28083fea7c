/*
 * Stand-in for the Facebook SDK (not the real one): login starts an activity for result
 * (action LOGIN_ACTION, extra "permissions", request code LOGIN_REQUEST_CODE) that the host answers:
 * RESULT_OK + extra "access_token" -> the current AccessToken is set, onSuccess;
 * extra "error" -> onError(that message); RESULT_CANCELED -> onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile ArrayList<String> pendingPermissions = new ArrayList<>();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK && token != null) {
                    // Every requested permission counts as granted in this stub, whereas the real
                    // SDK grants what the user accepts.
                    AccessToken accessToken = new AccessToken(token, pendingPermissions);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onError(new FacebookException("no access_token in the login result"));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * No permission kinds are checked here, unlike the Facebook SDK, which throws
     * FacebookException when a publish permission is passed for a read login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    /**
     * Read permissions pass unchecked here as well, unlike the Facebook SDK, which rejects them
     * for a publish login.
     */
    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent loginIntent(Collection<String> permissions) {
        ArrayList<String> list = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
        pendingPermissions = list;
        return new Intent(LOGIN_ACTION).putStringArrayListExtra(EXTRA_PERMISSIONS, list);
    }
}
