package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Mixpanel analytics client. The served mixpanel-android looks up outside
 * hosts on every start, which these machines can't reach. This one records what is tracked,
 * in memory, and sends nothing.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final List<String> events = new ArrayList<>();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private final Map<String, Object> peopleProperties = new HashMap<>();
    private String distinctId = UUID.randomUUID().toString();
    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        timedEvents.remove(eventName);
        events.add(properties == null ? eventName : eventName + " " + properties);
    }

    public void timeEvent(String eventName) {
        timedEvents.put(eventName, System.currentTimeMillis());
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void flush() {
    }

    public People getPeople() {
        return people;
    }

    /** Everything tracked so far, oldest first: the event name, then its properties if any. */
    public List<String> getTrackedEvents() {
        return events;
    }

    public class People {

        public void identify(String distinctId) {
            MixpanelAPI.this.distinctId = distinctId;
        }

        public void set(String property, Object value) {
            peopleProperties.put(property, value);
        }

        public void increment(String property, double value) {
            Object old = peopleProperties.get(property);
            double base = old instanceof Number ? ((Number) old).doubleValue() : 0;
            peopleProperties.put(property, base + value);
        }
    }
}
