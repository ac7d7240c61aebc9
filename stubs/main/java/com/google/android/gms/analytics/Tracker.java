// Stand-in for Google Analytics' Tracker: keeps the current screen name and logs each hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Logger logger;
    private String screenName;

    Tracker(Logger logger) {
        this.logger = logger;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(hit);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        logger.hit(params.toString());
    }
}
