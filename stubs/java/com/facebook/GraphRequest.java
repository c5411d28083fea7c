/*
 * Stand-in for the Facebook SDK (not the real one): a Graph API call answered from GRAPH, the graph
 * data the host (test or start run) puts there, keyed by graph path ("/me", "/me/friends", ...).
 * No access token, or no data for the path, gives a response without JSON, as an offline Facebook.
 * As the Graph API, the request's parameters shape the answer: "fields" keeps only the listed fields
 * (of each item of an edge's "data" list, else of the object), "excluded_ids" leaves out the items with
 * those ids and "limit" keeps at most that many items.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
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
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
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
                data = shape(new JSONObject(data.toString()));
            } catch (JSONException e) {
                return new GraphResponse(graphPath, null, e.getMessage());
            }
        }
        return new GraphResponse(graphPath, data, null);
    }

    private JSONObject shape(JSONObject data) throws JSONException {
        String fields = parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.split(","));
        JSONArray items = data.optJSONArray("data");
        if (items == null) return wanted == null ? data : keep(data, wanted);
        List<String> excluded = Arrays.asList(parameters.getString("excluded_ids", "").split(","));
        int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(Integer.MAX_VALUE)));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length() && kept.length() < limit; i++) {
            JSONObject item = items.getJSONObject(i);
            if (excluded.contains(item.optString("id"))) continue;
            kept.put(wanted == null ? item : keep(item, wanted));
        }
        return data.put("data", kept);
    }

    private static JSONObject keep(JSONObject object, List<String> wanted) {
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            if (!wanted.contains(keys.next())) keys.remove();
        }
        return object;
    }
}
