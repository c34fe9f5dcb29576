// Stand-in for Google Analytics' Tracker (no registry here serves it): it sends nothing anywhere,
// it only logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // The real Tracker adds the screen name to every hit it sends; here it only prefixes the
        // log line.
        Log.d("Tracker", screenName + " " + hit);
    }
}
