package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox SDK's OAuth 1 access token: key a and secret b.
 */
public class AccessTokenPair {
    public final String a;
    public final String b;

    public AccessTokenPair(String key, String secret) {
        this.a = key;
        this.b = secret;
    }
}
