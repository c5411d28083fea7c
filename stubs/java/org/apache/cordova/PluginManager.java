/*
 * Stand-in for Apache Cordova 3 (not the real one): maps the feature names of res/xml/config.xml to
 * plugin classes and runs exec(service, action, callbackId, args) as the page's cordova.exec would.
 */
package org.apache.cordova;

import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {
    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, String> classNames = new HashMap<>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
        readConfig();
    }

    private void readConfig() {
        android.app.Activity activity = cordova.getActivity();
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        try (XmlResourceParser xml = activity.getResources().getXml(id)) {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (xml.getName().equals("feature")) {
                    feature = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && feature != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    classNames.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            LOG.e("PluginManager", "config.xml", e);
        }
    }

    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && classNames.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(classNames.get(service)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOG.e("PluginManager", "plugin " + service, e);
                return null;
            }
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /** Runs a plugin action as the page calls it; the returned context gets its result. */
    public CallbackContext exec(String service, String action, String callbackId, String rawArgs) {
        // Unlike Cordova, whose exec returns nothing and answers an unknown service, an action
        // that execute turns down or a JSONException with the statuses CLASS_NOT_FOUND_EXCEPTION,
        // INVALID_ACTION and JSON_EXCEPTION, this stub returns the context and reports each of
        // these cases as an error message string.
        CallbackContext callbackContext = new CallbackContext(callbackId);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.error("Class not found: " + service);
            return callbackContext;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        return callbackContext;
    }
}
