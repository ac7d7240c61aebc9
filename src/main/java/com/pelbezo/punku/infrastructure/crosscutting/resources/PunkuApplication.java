package com.pelbezo.punku.infrastructure.crosscutting.resources;

import android.app.Application;
import android.content.Context;

import com.pelbezo.punku.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Stores application wide variables and functions
 */
public class PunkuApplication extends Application {
    /** Devuelve el contexto de la aplicación a todas las clases */
    private static Context context;
    /** The Analytics tracker. The field is set in onCreate method. */
    private static Tracker tracker;
    /** Identificador usado como categoría en el seguimiento de eventos */
    public static String UUID;
    /**
     * ENTRIES_PER_PAGE and DEVELOPER_MODE are set in onCreate. Before that they are 0 and null.
     */
    public static int ENTRIES_PER_PAGE;

    /** Modo desarrollador */
    public static Boolean DEVELOPER_MODE;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs, so static initializers such as
        // DropboxAPIAgent's keys need onCreate to have run first.
        PunkuApplication.context = this.getApplicationContext();

        // Obtain the shared Tracker instance.
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);

        // Obtain the logger instance and set its log level (0 = verbose)
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);

        // Number of entries per page
        ENTRIES_PER_PAGE = 35;

        // Modo desarrollador desactivado
        DEVELOPER_MODE = false;
    }

    /**
     * Returns the application context
     *
     * @return PunkuApplication context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return Tracker.
     */
    public static Tracker getTracker() {
        // Null until onCreate has run.
        return tracker;
    }

    public static void trackPageView(String... pages)
    {
        // Each page sends its own screen view; the tracker keeps the last name as its current
        // screen.
        for(int i = 0; i < pages.length; i++)
        {
            getTracker().setScreenName(pages[i]);
            getTracker().send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * value is a primitive long, so callers may pass int counts and flags such as result ? 1 : 0.
     */
    public static void trackEvent(String category, String action, String label, long value)
    {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
