// Stand-in for Google Analytics' Logger: writes the tracker's hits to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    private int logLevel = Log.INFO;

    /** 0 is verbose, as in Google Analytics: every hit is logged. */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    void hit(String text) {
        if (logLevel <= 1) {
            Log.v("GAv4", text);
        }
    }
}
