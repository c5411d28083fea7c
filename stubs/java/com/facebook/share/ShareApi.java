/*
 * Stand-in for the Facebook SDK (not the real one): "posts" link content by appending it to the
 * data array of GraphRequest.GRAPH's "/me/feed" entry; needs a current token with "publish_actions".
 */
package com.facebook.share;

import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

public final class ShareApi {
    public static final String FEED_PATH = "/me/feed";
    private static final AtomicLong NEXT_POST = new AtomicLong(1);

    private ShareApi() {}

    /**
     * Answers at once on the calling thread without a network request, unlike the Facebook SDK,
     * which posts to the Graph API and answers when that request completes.
     */
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.getPermissions().contains("publish_actions")) {
            callback.onError(new FacebookException("publish_actions not granted"));
            return;
        }
        // Post ids come from a local counter (post_1, post_2, ...), not from the Graph API.
        String postId = "post_" + NEXT_POST.getAndIncrement();
        try {
            JSONObject post = new JSONObject()
                    .put("id", postId)
                    .put("title", orNull(content.getContentTitle()))
                    .put("description", orNull(content.getContentDescription()))
                    .put("url", orNull(content.getContentUrl()))
                    .put("image", orNull(content.getImageUrl()));
            synchronized (GraphRequest.GRAPH) {
                JSONObject feed = GraphRequest.GRAPH.get(FEED_PATH);
                if (feed == null) {
                    feed = new JSONObject();
                    GraphRequest.GRAPH.put(FEED_PATH, feed);
                }
                JSONArray data = feed.optJSONArray("data");
                if (data == null) {
                    data = new JSONArray();
                    feed.put("data", data);
                }
                data.put(post);
            }
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new Sharer.Result(postId));
    }

    private static Object orNull(Object value) {
        if (value == null) return JSONObject.NULL;
        return value instanceof Uri ? value.toString() : value;
    }
}
