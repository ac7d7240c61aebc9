// Stand-in for Google Analytics' Logger: writes the tracker's hits to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    /** Google Analytics' levels: 0 verbose, 1 info, 2 warning (its default), 3 error. */
    private int logLevel = 2;

    /** At verbose or info, every hit is logged. */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    void hit(String text) {
        if (logLevel <= 1) {
            Log.v("GAv4", text);
        }
    }
}
