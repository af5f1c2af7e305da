package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox SDK's app key and secret. The sign-in stand-in does not check them.
 */
public class AppKeyPair {
    /**
     * Key and secret are not kept, unlike the SDK's fields.
     */
    public AppKeyPair(String key, String secret) {
    }
}
