/*
 * Stand-in for the Facebook SDK's AccessToken: a logged in user's token, and the current one,
 * kept in memory only.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the SDK, the constructor checks no token or id, and null permissions throw instead of
 * meaning none.
 */
public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions) {
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
