/*
 * Stand-in for the Facebook SDK (not the real one): routes activity results (by request code)
 * to the login / game-request handlers registered on it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
