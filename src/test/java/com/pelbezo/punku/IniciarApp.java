/*
 * Runs the app without a device, as its launcher would, and prints each screen it reaches.
 * arrancar starts a ControladorPuerta and a ServidorDropbox over a temporary folder, then builds
 * the activity named by the launcher intent. It prints that screen and follows the intent the
 * screen started last. The mostrar overloads turn an activity into text: class name and title,
 * then its preference tree or list rows, then its options menu items. A dialog still showing at
 * the end is printed as well.
 */
package com.pelbezo.punku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.ListAdapter;

import com.pelbezo.punku.presentation.Row;
import com.pelbezo.punku.stubs.ControladorPuerta;
import com.pelbezo.punku.stubs.ServidorDropbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app from its launcher intent, as Android
 * does, follows the screen it opens, and prints what the user sees (title, rows, menu items).
 */
public class IniciarApp extends PunkuTest {

    @Test
    public void arrancar() throws Exception {
        ControladorPuerta controlador = new ControladorPuerta();
        ServidorDropbox dropbox = new ServidorDropbox(
                java.nio.file.Files.createTempDirectory("dropbox").toFile()).iniciar();
        Activity pantalla;
        Intent intent = launcher();
        // The loop stops when a screen starts nothing, because ultimoIntent then returns null. It
        // also stops after five screens, so screens that keep starting one another cannot run
        // forever.
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            pantalla = Robolectric.buildActivity(clase, intent).setup().get();
            mostrar(pantalla);
            // The screen may start the same screen more than once: the last one is on top.
            intent = ultimoIntent(pantalla);
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("Diálogo: " + shadowOf(dialogo).getTitle() + " | " + shadowOf(dialogo).getMessage());
        }
        controlador.detener();
        dropbox.detener();
    }

    private void mostrar(Activity pantalla) {
        System.out.println("== " + pantalla.getClass().getSimpleName() + ": " + pantalla.getTitle());
        if (pantalla instanceof PreferenceActivity) {
            mostrar(((PreferenceActivity) pantalla).getPreferenceScreen(), "  ");
        } else if (pantalla instanceof ListActivity) {
            ListAdapter adapter = ((ListActivity) pantalla).getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Every item of a ListActivity's adapter is cast to Row; an adapter holding
                // anything else would throw here.
                Row row = (Row) adapter.getItem(i);
                System.out.println("  " + row.getTitle() + " | " + row.getSubtitle());
            }
        }
        // The menu is built on a fresh RoboMenu by calling onCreateOptionsMenu directly, so only
        // the items added there are listed.
        RoboMenu menu = new RoboMenu(pantalla);
        pantalla.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  [menú] " + menu.getItem(i).getTitle());
        }
    }

    private void mostrar(PreferenceGroup grupo, String sangria) {
        for (int i = 0; i < grupo.getPreferenceCount(); i++) {
            Preference preference = grupo.getPreference(i);
            // A preference with neither title nor summary prints nothing, but if it is a group its
            // children are still walked, each level indented two more spaces.
            if (preference.getTitle() != null || preference.getSummary() != null) {
                System.out.println(sangria + (preference.getTitle() != null ? preference.getTitle() : "")
                        + (preference.getSummary() != null ? " | " + preference.getSummary() : ""));
            }
            if (preference instanceof PreferenceGroup) {
                mostrar((PreferenceGroup) preference, sangria + "  ");
            }
        }
    }
}
