/* Stand-in for Apache Cordova 3 (not the real one): its log, written through android.util.Log. */
package org.apache.cordova;

import android.util.Log;

public class LOG {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
