package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

/**
 * Stand-in for the Dropbox SDK's Android session. Sign-in is a plain stand-in, not the real
 * service: startAuthentication grants a made-up OAuth2 token at once, which
 * authenticationSuccessful and finishAuthentication then take, as they would on the return from
 * Dropbox's own sign-in screen.
 */
public class AndroidAuthSession {
    private static String grantedToken;

    private String oauth2Token;
    private AccessTokenPair tokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void setOAuth2AccessToken(String oauth2AccessToken) {
        this.oauth2Token = oauth2AccessToken;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.tokenPair = accessTokenPair;
    }

    public String getOAuth2AccessToken() {
        return oauth2Token;
    }

    public AccessTokenPair getAccessTokenPair() {
        return tokenPair;
    }

    public boolean isLinked() {
        return oauth2Token != null || tokenPair != null;
    }

    public void startAuthentication(Context context) {
        synchronized (AndroidAuthSession.class) {
            // No sign-in screen opens here, where the SDK starts its own authentication activity.
            grantedToken = "standin-" + UUID.randomUUID();
        }
    }

    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            return grantedToken != null;
        }
    }

    public String finishAuthentication() throws IllegalStateException {
        synchronized (AndroidAuthSession.class) {
            if (grantedToken == null) {
                throw new IllegalStateException("No authentication to finish");
            }
            oauth2Token = grantedToken;
            grantedToken = null;
            return oauth2Token;
        }
    }

    public void unlink() {
        oauth2Token = null;
        tokenPair = null;
    }
}
