/*
 * Stand-in for the Facebook SDK's Sharer: the result type of a share.
 */
package com.facebook.share;

public interface Sharer {
    /**
     * The id of the post a share made, or null when none was returned.
     */
    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
