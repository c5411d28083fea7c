/*
 * Stand-in for the Facebook SDK (not the real one): the answer to a GraphRequest; no JSON
 * (getJSONObject() null) when logged out or when the stand-in has no data for the path.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final String graphPath;
    private final JSONObject json;
    private final String error;

    GraphResponse(String graphPath, JSONObject json, String error) {
        this.graphPath = graphPath;
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public String getRawResponse() {
        return json == null ? null : json.toString();
    }

    @Override
    public String toString() {
        return "{Response: path:" + graphPath + ", graphObject: " + json + ", error: " + error + "}";
    }
}
