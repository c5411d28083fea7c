/* Stand-in for Apache Cordova 3 (the hybrid app host; not the real one): what a plugin sees of its activity. */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
