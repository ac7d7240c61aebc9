/*
 * Tests the people list, the person screen and a person's doors. agregarPersona goes from the
 * location screen to the people list and adds a person. It leaves the list and its controller in
 * the fields for later refreshes. The list is checked for default texts, paging over 200 seeded
 * people and filtering. The person screen is checked for field edits, card validation, navigation
 * and deletion, plus the warning shown before editing an existing person. The associated-doors
 * screen links and unlinks doors one by one and all at once, marking doors as not synchronised.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.Debug;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 to J17: people list, person screen and a person's doors. */
public class PersonasTest extends PunkuTest {

    /**
     * Both fields are set only by agregarPersona, so they are only valid in tests that call it.
     */
    private PersonaListActivity lista;
    private ActivityController<PersonaListActivity> listaController;

    /**
     * Returns the controller of the new person's screen, started by the list's Agregar item.
     */
    private ActivityController<PersonaPreference> agregarPersona() throws Exception {
        LocacionPreference locacion = pantallaLocacion();
        clic(locacion, "btnPersonas");
        listaController = this.<PersonaListActivity>ultimaIniciada(locacion);
        lista = listaController.get();
        shadowOf(lista).clickMenuItem(R.id.menuItemAgregar);
        return this.<PersonaPreference>ultimaIniciada(lista);
    }

    /**
     * Finds the person by the screen's personaId extra, which reads as 0 if absent.
     */
    private Persona persona(PersonaPreference pantalla) {
        return servicio().findPersona(pantalla.getIntent().getIntExtra("personaId", 0));
    }

    /**
     * The screen needs both the location id and the person id in its intent.
     */
    private ActivityController<PersonaPreference> abrir(Persona persona) {
        Intent intent = new Intent(context(), PersonaPreference.class)
                .putExtra("locacionId", persona.getLocacion().getId()).putExtra("personaId", persona.getId());
        return Robolectric.buildActivity(PersonaPreference.class, intent).setup();
    }

    @Test
    public void listadoAgregaMuestraFiltraYPagina() throws Exception {
        // A new person's surname defaults to "Persona" followed by its id.
        Persona nueva = persona(agregarPersona().get());
        assertEquals("Persona " + nueva.getId(), nueva.getApellido());

        // Pause and resume reload the list. A person without a card shows "no asignada" and the
        // red card icon.
        listaController.pause().resume();
        Row fila = (Row) lista.getListAdapter().getItem(0);
        assertEquals(context().getString(R.string.persona_label_NroTarjeta) + ": no asignada", fila.getSubtitle());
        assertEquals(R.drawable.cardsred48, fila.getImageView());

        // With 200 more people the first load fills exactly one page. Scrolling to the end loads
        // one more page, doubling the count.
        Debug.crearPersonas(servicio(), nueva.getLocacion().getId());
        listaController.pause().resume();
        assertEquals(PunkuApplication.ENTRIES_PER_PAGE, lista.getListAdapter().getCount());
        PuertasTest.scrollAlFinal(lista.getListView());
        assertEquals(2 * PunkuApplication.ENTRIES_PER_PAGE, lista.getListAdapter().getCount());

        ((EditText) lista.findViewById(R.id.inputSearch)).setText("Persona 199");
        // The filter replaces the paged rows with the single person matching "Persona 199".
        assertEquals(1, lista.getListAdapter().getCount());
    }

    @Test
    public void pantallaEditaValidaLaTarjetaYBorra() throws Exception {
        ActivityController<PersonaPreference> controller = agregarPersona();
        PersonaPreference pantalla = controller.get();
        Persona persona = persona(pantalla);
        // A second person already holds card 777, so reusing that number must be refused.
        Persona otra = new Persona("Paz", "Luis", "2", "", "777", persona.getLocacion());
        servicio().addNewPersona(otra);

        editar(pantalla, "txtApellido", "Gómez");
        editar(pantalla, "txtNombre", "Ana");
        editar(pantalla, "txtDocumento", "20111222");
        editar(pantalla, "txtReferencia", "Ventas");
        editar(pantalla, "txtNroTarjeta", "12x");
        // "12x" is refused, and only the start of the message is checked, since more text follows
        // it.
        assertTrue(ultimoToast().startsWith(context().getString(R.string.persona_validation_NroTarjetaNoValido)));
        editar(pantalla, "txtNroTarjeta", "777");
        assertEquals(context().getString(R.string.persona_validation_NroTarjetaDuplicado), ultimoToast());
        // "555" is accepted. Only the stored number's ending is asserted.
        editar(pantalla, "txtNroTarjeta", "555");
        controller.pause();

        Persona guardada = servicio().findPersona(persona.getId());
        assertEquals("Gómez", guardada.getApellido());
        assertEquals("Ana", guardada.getNombre());
        assertEquals("20111222", guardada.getDocumento());
        assertEquals("Ventas", guardada.getReferencia());
        assertTrue(guardada.getNroTarjeta().endsWith("555"));

        // The doors button opens Persona_PuertasAsociadas, and the Leer Tarjeta menu opens
        // TarjetaPreference.
        clic(pantalla, "btnPuertas");
        assertEquals(Persona_PuertasAsociadas.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());
        shadowOf(pantalla).clickMenuItem(R.id.menuItemLeerTarjeta);
        assertEquals(TarjetaPreference.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());

        // Confirming the delete returns to the list, and after pause the person is gone.
        clic(pantalla, "btnBorrar");
        aceptarDialogo();
        assertEquals(PersonaListActivity.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());
        controller.pause();
        assertNull(servicio().findPersona(persona.getId()));
    }

    @Test
    public void editarUnaPersonaExistenteAdvierteHastaQueSePideNoMostrar() throws Exception {
        // The person is inserted directly so the screen opens on an existing person, which is the
        // case that shows the warning.
        pantallaLocacion();
        Locacion locacion = servicio().findLocaciones().get(0);
        Persona persona = new Persona("Paz", "Luis", "2", "", "777", locacion);
        servicio().addNewPersona(persona);
        PersonaPreference pantalla = abrir(persona).get();

        // Touching a field of an existing person shows the edit warning. Ticking its checkbox and
        // accepting stores ADVERTENCIA_EDITAR_PERSONA as false, and the assertion's default of
        // true means the key must actually be written.
        clic(pantalla, "txtApellido");
        AlertDialog advertencia = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.persona_dialog_EditarTitulo), shadowOf(advertencia).getTitle().toString());
        ((CheckBox) advertencia.findViewById(R.id.checkbox)).setChecked(true);
        aceptarDialogo();
        assertFalse(context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .getBoolean("ADVERTENCIA_EDITAR_PERSONA", true));
        android.app.Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // After the warning, the field's own editor dialog is open.
        assertTrue(editor != advertencia && editor.isShowing());
    }

    @Test
    public void puertasDeUnaPersonaSeMarcanYDesmarcan() throws Exception {
        pantallaLocacion();
        Locacion locacion = servicio().findLocaciones().get(0);
        // 200 doors are seeded so select-all can be counted.
        Debug.crearPuertas(servicio(), locacion.getId());
        Persona persona = new Persona("Paz", "Luis", "2", "", "777", locacion);
        servicio().addNewPersona(persona);

        Intent intent = new Intent(context(), Persona_PuertasAsociadas.class)
                .putExtra("locacionId", locacion.getId()).putExtra("personaId", persona.getId());
        Persona_PuertasAsociadas asociadas = Robolectric.buildActivity(Persona_PuertasAsociadas.class, intent).setup().get();
        ListView listView = asociadas.getListView();
        // The row view is built through the adapter, and clicking its checkbox links the person to
        // the first door and marks that door as not synchronised.
        CheckBox check = (CheckBox) listView.getAdapter().getView(0, null, listView).findViewById(R.id.checkBox);
        check.performClick();
        int puertaId = ((Row) listView.getAdapter().getItem(0)).getEntityId();
        assertTrue(servicio().checkPersonaPuerta(persona.getId(), puertaId));
        assertFalse(servicio().findPuerta(puertaId).estaSincronizada());

        // The door is marked synchronised first so select-all can be shown to reset that mark.
        Puerta sincronizada = servicio().findPuerta(puertaId);
        sincronizada.setSincronizada();
        servicio().updatePuerta(sincronizada);
        shadowOf(asociadas).clickMenuItem(R.id.menuItemSeleccionarTodo);
        // Select-all links all 200 doors, and deselect-all unlinks every one of them.
        assertEquals(200, servicio().findPuertasByPersonaId(persona.getId()).size());
        assertFalse(servicio().findPuerta(puertaId).estaSincronizada());
        shadowOf(asociadas).clickMenuItem(R.id.menuItemDeseleecionarTodo);
        assertEquals(0, servicio().findPuertasByPersonaId(persona.getId()).size());
    }
}
