/*
 * Stand-in for the Facebook SDK (not the real one): a link to share (title, description, url, image).
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds a shared link's title, description, URL and image, which its Builder sets; build() copies
 * them as set, unchecked, so unset ones stay null.
 */
public final class ShareLinkContent {
    private final String contentTitle;
    private final String contentDescription;
    private final Uri contentUrl;
    private final Uri imageUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
    }

    public String getContentTitle() { return contentTitle; }

    public String getContentDescription() { return contentDescription; }

    public Uri getContentUrl() { return contentUrl; }

    public Uri getImageUrl() { return imageUrl; }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;
        private Uri imageUrl;

        public Builder setContentTitle(String title) { contentTitle = title; return this; }

        public Builder setContentDescription(String description) { contentDescription = description; return this; }

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }

        public Builder setImageUrl(Uri url) { imageUrl = url; return this; }

        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
