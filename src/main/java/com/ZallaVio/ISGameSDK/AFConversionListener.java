/*
 * Receives install and app-open attribution callbacks from the AppsFlyer SDK, logs each key/value
 * pair, and stores the whole map as one JSON string under "af_conversiondata" in the app's default
 * SharedPreferences. A later callback replaces the stored value, so readers see only the most
 * recent data. The failure callbacks only log. The save step reads the static context set by the
 * constructor, so a listener must be constructed before any success callback arrives.
 */
package com.ZallaVio.ISGameSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.DebugLogQueue;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFConversionListener implements AppsFlyerConversionListener
  {

    // Context
    public static Context Appcontext;
    
    // Debug TAG
    private static final String TAG = AFConversionListener.class.getSimpleName();
        
    //
    // Constructor
    //
    public AFConversionListener(Context context)
       {
        Appcontext = context;
       }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData)
       {
        printMap(attributionData);
        saveJSONStringConversionData(attributionData);
       }

    @Override
    public void onAttributionFailure(String errorMessage)
       {
        Log.d(TAG, "error getting conversion data: " + errorMessage);
       }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData)
       {
        DebugLogQueue.getInstance().push("\nGot conversion data from server");
        printMap(conversionData);
        saveJSONStringConversionData(conversionData);
       }

    @Override
    public void onInstallConversionFailure(String errorMessage)
       {
        Log.d(TAG, "error getting conversion data: " + errorMessage);
       }

    private void printMap(Map<String, String> map)
    {
        for (String key : map.keySet())
        {
            Log.d(TAG, key + "=" + map.get(key));
        }
    }

    private void saveJSONStringConversionData(Map<String, String> map)
       {
        JSONObject data = new JSONObject();

        // Each pair is copied on its own; a key that JSONObject rejects is dropped and the
        // remaining pairs are still saved.
        for (String key : map.keySet())
           {
            try
               {
                data.put(key, map.get(key));
               }
            catch (JSONException e)
               {
                // no-op
               }
           }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Appcontext);
        SharedPreferences.Editor editor = sp.edit();
        // commit() writes synchronously on the calling thread, and the whole value is replaced
        // rather than merged with earlier data.
        editor.putString("af_conversiondata", data.toString());
        editor.commit();
       }

  }
