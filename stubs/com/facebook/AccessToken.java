/*
 * Stand-in for the Facebook SDK 3.x access token (a sign-in service, not available here).
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final Date expires;
    final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
    }

    /**
     * The lastRefresh and source arguments are dropped in this stub, while the SDK's token keeps
     * both (getLastRefresh, getSource).
     */
    public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
            AccessTokenSource source, List<String> permissions) {
        return new AccessToken(token, expires == null ? new Date(System.currentTimeMillis() + Session.TOKEN_LIFETIME) : expires, permissions);
    }
}
