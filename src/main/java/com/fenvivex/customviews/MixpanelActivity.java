package com.fenvivex.customviews;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: an ActionBarActivity that reports analytics events, each tagged with
 * the screen's name.
 */
public class MixpanelActivity extends ActionBarActivity {

    private static final String MIXPANEL_TOKEN = "fenvivex-android";

    private MixpanelAPI mixpanel;
    private String mixpanelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
    }

    public void setMixpanelName(String name) {
        mixpanelName = name;
    }

    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    public void track(String eventName) {
        track(eventName, new JSONObject());
    }

    public void track(String eventName, JSONObject properties) {
        try {
            if (mixpanelName != null) {
                properties.put("Screen", mixpanelName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track(eventName, properties);
    }

    public void identify(String distinctId) {
        mixpanel.identify(distinctId);
        mixpanel.getPeople().identify(distinctId);
    }

    public void setPeopleProperty(String property, Object value) {
        mixpanel.getPeople().set(property, value);
    }

    public void increment(String property, double value) {
        mixpanel.getPeople().increment(property, value);
    }

    public void unitIncrement(String property) {
        increment(property, 1);
    }
}
