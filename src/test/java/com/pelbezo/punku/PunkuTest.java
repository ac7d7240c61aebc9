package com.pelbezo.punku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the app as its manifest declares it, with the database released after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class PunkuTest {

    private LocacionService locacionService;

    /** ORMLite's helper is static and outlives the test's Application: close it and drop it. */
    @After
    public void releaseDatabase() {
        OpenHelperManager.getHelper(context(), PunkuDBHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service over the app's own database, as the screens build it. */
    protected LocacionService servicio() {
        if (locacionService == null) {
            locacionService = new LocacionServiceImpl(OpenHelperManager.getHelper(context(), PunkuDBHelper.class));
        }
        return locacionService;
    }

    /** The intent Android's launcher sends. */
    protected Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> siguiente(Activity desde) throws Exception {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup();
    }
}
