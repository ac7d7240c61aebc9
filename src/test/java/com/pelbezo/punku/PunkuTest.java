package com.pelbezo.punku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.presentation.LocacionListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the app as its manifest declares it, with the database released after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class PunkuTest {

    private LocacionService locacionService;

    /** Robolectric's clock, which the framework's Time reads, starts near 1970: set it to now. */
    @Before
    public void relojAhora() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** ORMLite's helper is static and outlives the test's Application: close it and drop it. */
    @After
    public void releaseDatabase() {
        reabrirBase();
    }

    /** Closes the database as a process end does; the next use opens the file anew. */
    protected void reabrirBase() {
        OpenHelperManager.getHelper(context(), PunkuDBHelper.class).close();
        OpenHelperManager.setHelper(null);
        locacionService = null;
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

    /** The intent of the activity started last (Robolectric pops newest first); earlier ones are dropped. */
    protected Intent ultimoIntent(Activity desde) {
        Intent ultimo = shadowOf(desde).getNextStartedActivity();
        while (shadowOf(desde).getNextStartedActivity() != null) {
        }
        return ultimo;
    }

    /** Picks a menu item and starts the screen it opens, as Android would. */
    protected <T extends Activity> ActivityController<T> porMenu(Activity desde, int item) throws Exception {
        shadowOf(desde).clickMenuItem(item);
        return ultimaIniciada(desde);
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> ultimaIniciada(Activity desde) throws Exception {
        Intent intent = ultimoIntent(desde);
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup();
    }

    /** Starts the app from its launcher, as a user does. */
    protected LocacionListActivity iniciar() {
        return Robolectric.buildActivity(LocacionListActivity.class, launcher()).setup().get();
    }

    /** From the launcher to the default location's screen (single-location mode). */
    protected com.pelbezo.punku.presentation.LocacionPreference pantallaLocacion() throws Exception {
        return this.<com.pelbezo.punku.presentation.LocacionPreference>ultimaIniciada(iniciar()).get();
    }

    /** A tap on a preference row, as the framework runs it. */
    protected void clic(PreferenceActivity pantalla, String clave) {
        Preference preference = pantalla.findPreference(clave);
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, pantalla.getPreferenceScreen()));
        ShadowLooper.idleMainLooper();
    }

    /** Text typed in an edit preference's dialog and accepted with OK. */
    protected void editar(PreferenceActivity pantalla, String clave, String texto) {
        EditTextPreference preference = (EditTextPreference) pantalla.findPreference(clave);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, texto)) {
            preference.setText(texto);
        }
        ShadowLooper.idleMainLooper();
    }

    /** An entry picked in a list preference's dialog. */
    protected void elegir(PreferenceActivity pantalla, String clave, String valor) {
        Preference preference = pantalla.findPreference(clave);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, valor);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog on screen. */
    protected void responderDialogo(int boton) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected void aceptarDialogo() {
        responderDialogo(DialogInterface.BUTTON_POSITIVE);
    }

    /** Idles the main looper until the condition holds: AsyncTasks run on their own threads. */
    protected void esperar(java.util.function.BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 20000;
        ShadowLooper.idleMainLooper();
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the dialog on screen shows the message. */
    protected void esperarMensaje(String mensaje) throws InterruptedException {
        try {
            esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && mensaje.equals(mensajeDialogo()));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + mensaje + " but the dialog shows " + mensajeDialogo());
        }
    }

    /** The message of the last dialog shown ("null" when none was). */
    protected String mensajeDialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo == null ? "null" : String.valueOf(shadowOf(dialogo).getMessage());
    }

    protected String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
