/*
 * Stand-in for the Facebook SDK (not the real one): a Graph API call answered from GRAPH, the graph
 * data the host (test or start run) puts there, keyed by graph path ("/me", "/me/friends", ...).
 * No access token, or no data for the path, gives a response without JSON, as an offline Facebook.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {
    /** The graph the stand-in answers from: graph path -> JSON object. */
    public static final Map<String, JSONObject> GRAPH = new ConcurrentHashMap<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** Runs the callback at once, on the calling thread. */
    public GraphResponse executeAndWait() {
        GraphResponse response = respond();
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    /** Runs the callback later, on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    private GraphResponse respond() {
        if (accessToken == null) return new GraphResponse(graphPath, null, "no access token");
        JSONObject data;
        synchronized (GRAPH) {
            data = GRAPH.get(graphPath);
            if (data == null) return new GraphResponse(graphPath, null, "no data for " + graphPath);
            try {
                data = new JSONObject(data.toString());
            } catch (JSONException e) {
                return new GraphResponse(graphPath, null, e.getMessage());
            }
        }
        return new GraphResponse(graphPath, data, null);
    }
}
