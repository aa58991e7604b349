package com.zalsatix.network;

/**
 * Counter actions; toString() is the URL path segment.
 */
public enum RequesterConstants {
    LIKE, UNLIKE, GET_LIKES, FOLLOW, UNFOLLOW, GET_FOLLOWS, LIST_LIKES, LIST_FOLLOWS;

    @Override
    public String toString() {
        // For example, GET_LIKES becomes "get_likes", so renaming a constant changes its URL.
        return name().toLowerCase();
    }
}
