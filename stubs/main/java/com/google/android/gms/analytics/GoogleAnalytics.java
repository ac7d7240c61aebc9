// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves:
// only the members PunkuApplication calls. Hits are logged; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource (res/xml/tracker) is not read: nothing is sent. */
    public Tracker newTracker(int configResId) {
        return new Tracker(logger);
    }

    public Logger getLogger() {
        return logger;
    }
}
