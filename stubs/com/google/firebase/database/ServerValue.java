package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the realtime database SDK's ServerValue: TIMESTAMP is replaced by the store's
 * current time in milliseconds when it is written.
 */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
