/*
 * Receives push broadcasts and forwards the same Intent to ISGCMIntentService as a wakeful
 * service, which holds a wake lock until that service calls completeWakefulIntent.
 */
package com.ZallaVio.ISGameSDK;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class ISGCMBroadcastReceiver extends WakefulBroadcastReceiver{
    private static final String TAG = "ZallaVio_GCMBroadcastReceiver";
  
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"Receive Server Notification Messages.");
        
        ComponentName comp = new ComponentName(context.getPackageName(), ISGCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
     }
}
