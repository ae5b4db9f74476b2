package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which is not served by any reachable
 * registry. It keeps the keys and exceptions it is given in memory and logs them; it sends
 * nothing anywhere.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new HashMap<>();

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static void setLong(String key, long value) {
        keys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
