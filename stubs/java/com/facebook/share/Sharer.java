/*
 * Stand-in for the Facebook SDK (not the real one): holds the result type of a share (the post id).
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }

        @Override
        public String toString() {
            return "{Sharer.Result postId:" + postId + "}";
        }
    }
}
