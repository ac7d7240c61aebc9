/*
 * Tests the locations list and the location screen. On the list it checks adding, the row texts,
 * filtering, opening a row and the help item. On the screen it checks that name, address and key
 * save with their validation, and that advanced options reveal the key. It also covers opening
 * doors and people, deletion, equality of two reads of one location, the missing delete button in
 * single-location mode, and the developer category's bulk deletes and rotation setting. Most tests
 * first leave single-location mode through Ajustes, so the list stays on screen and delete is
 * offered.
 */
package com.pelbezo.punku.presentation;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 (locations list) and J3 (location screen). */
public class LocacionesTest extends PunkuTest {

    /** Turns single-location mode off through Ajustes, as a user does, and starts the app again. */
    private LocacionListActivity listaSinLocacionUnica() throws Exception {
        // A fresh start has single-location mode on, so one click on the switch turns it off. The
        // second start then stays on the list.
        LocacionListActivity lista = iniciar();
        AjustesPreference ajustes = this.<AjustesPreference>porMenu(lista, R.id.menuItemAjustes).get();
        clic(ajustes, "swcLocacion");
        return iniciar();
    }

    /**
     * setup() takes the screen through create, start and resume, so it is ready for clicks and
     * edits.
     */
    private ActivityController<LocacionPreference> abrirLocacion(int id) {
        Intent intent = new Intent(context(), LocacionPreference.class).putExtra("locacionId", id);
        return Robolectric.buildActivity(LocacionPreference.class, intent).setup();
    }

    @Test
    public void listadoAgregaFiltraYAbreLocaciones() throws Exception {
        LocacionListActivity lista = listaSinLocacionUnica();
        // Agregar creates a location and opens its screen. The new name is the default name, a
        // space and the id, e.g. id 2 gives the default name followed by " 2".
        shadowOf(lista).clickMenuItem(R.id.menuItemAgregar);
        Intent abierta = ultimoIntent(lista);
        assertEquals(LocacionPreference.class.getName(), abierta.getComponent().getClassName());
        Locacion nueva = servicio().findLocacion(abierta.getIntExtra("locacionId", 0));
        assertEquals(context().getString(R.string.locacion_text_NombrePorDefecto) + " " + nueva.getId(), nueva.getNombre());

        // The list is restarted to show the new row next to the first one.
        lista = iniciar();
        ListAdapter filas = lista.getListAdapter();
        assertEquals(2, filas.getCount());
        // A location without an address shows "no asignada" in its subtitle, and every row has a
        // nonzero image resource.
        assertEquals("Dirección: no asignada", ((Row) filas.getItem(0)).getSubtitle());
        assertTrue(((Row) filas.getItem(0)).getImageView() != 0);

        ((EditText) lista.findViewById(R.id.inputSearch)).setText(" " + nueva.getId());
        // The filter acts on the same adapter object as soon as the text is set. " " plus the id
        // matches only the new location's name suffix.
        assertEquals(1, filas.getCount());
        assertEquals(nueva.getNombre(), ((Row) filas.getItem(0)).getTitle());

        // Tapping a row opens the location screen with that row's id in the intent.
        shadowOf(lista.getListView()).performItemClick(0);
        Intent tocada = ultimoIntent(lista);
        assertEquals(nueva.getId(), tocada.getIntExtra("locacionId", 0));

        shadowOf(lista).clickMenuItem(R.id.menuItemAyuda);
        assertEquals(AyudaPreference.class.getName(), ultimoIntent(lista).getComponent().getClassName());
    }

    @Test
    public void pantallaGuardaNombreDireccionYClave() throws Exception {
        listaSinLocacionUnica();
        // "Depósito" is taken by this location so the other one can try to reuse it.
        Locacion otra = new Locacion();
        servicio().addNewLocacion(otra);
        otra.setNombre("Depósito");
        otra.setClave("AB");
        otra.setTipoTecnologia(servicio().findTipoTecnologia(1));
        servicio().updateLocacion(otra);
        // Picks whichever of the two locations is not "Depósito", whatever order the query returns
        // them in.
        int id = servicio().findLocaciones().get(0).getId() == otra.getId()
                ? servicio().findLocaciones().get(1).getId() : servicio().findLocaciones().get(0).getId();

        ActivityController<LocacionPreference> controller = abrirLocacion(id);
        LocacionPreference pantalla = controller.get();
        // A name edit is saved at once. A duplicate name is refused with a toast and an empty name
        // is ignored, and in both cases "Oficina" stays.
        editar(pantalla, "txtNombre", "Oficina");
        assertEquals("Oficina", servicio().findLocacion(id).getNombre());
        editar(pantalla, "txtNombre", "Depósito");
        assertEquals(context().getString(R.string.locacion_validation_NombreDuplicado), ultimoToast());
        assertEquals("Oficina", servicio().findLocacion(id).getNombre());
        editar(pantalla, "txtNombre", "");
        assertEquals("Oficina", servicio().findLocacion(id).getNombre());

        editar(pantalla, "txtDireccion", "Calle 1");
        // The key preference is absent until the advanced options menu item adds it.
        assertNull(pantalla.findPreference("txtClave"));
        shadowOf(pantalla).clickMenuItem(R.id.menuItemOpcionesAvanzadas);
        assertNotNull(pantalla.findPreference("txtClave"));
        // "1F" is accepted and stored padded to eight characters as "0000001F". "XYZ" is refused
        // as an invalid key, leaving that stored value.
        editar(pantalla, "txtClave", "1F");
        editar(pantalla, "txtClave", "XYZ");
        assertEquals(context().getString(R.string.locacion_validation_ClaveCifradoNoValida), ultimoToast());
        controller.pause();

        Locacion guardada = servicio().findLocacion(id);
        assertEquals("Calle 1", guardada.getDireccion());
        assertEquals("0000001F", guardada.getClave());
    }

    @Test
    public void pantallaAbrePuertasPersonasYBorra() throws Exception {
        listaSinLocacionUnica();
        int id = servicio().findLocaciones().get(0).getId();
        ActivityController<LocacionPreference> controller = abrirLocacion(id);
        LocacionPreference pantalla = controller.get();

        clic(pantalla, "btnPuertas");
        Intent puertas = ultimoIntent(pantalla);
        assertEquals(PuertaListActivity.class.getName(), puertas.getComponent().getClassName());
        assertEquals(id, puertas.getIntExtra("locacionId", 0));
        clic(pantalla, "btnPersonas");
        assertEquals(PersonaListActivity.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());

        // Confirming the delete returns to the list, and after the screen pauses the location can
        // no longer be found.
        clic(pantalla, "btnBorrar");
        aceptarDialogo();
        assertEquals(LocacionListActivity.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());
        controller.pause();
        assertNull(servicio().findLocacion(id));
    }

    @Test
    public void unaLocacionLeidaDosVecesEsUnaSolaEnUnConjunto() throws Exception {
        // Two separate reads of one location must be equal and share a hash code for the set to
        // hold a single element.
        int id = pantallaLocacion().getIntent().getIntExtra("locacionId", 0);
        assertEquals(1, new java.util.HashSet<Locacion>(java.util.Arrays.asList(
                servicio().findLocacion(id), servicio().findLocacion(id))).size());
    }

    @Test
    public void enLocacionUnicaNoSePuedeBorrar() throws Exception {
        // In single-location mode the start opens the location screen, and that screen offers no
        // delete button.
        LocacionListActivity lista = iniciar();
        LocacionPreference pantalla = this.<LocacionPreference>ultimaIniciada(lista).get();
        assertNull(pantalla.findPreference("btnBorrar"));
    }

    @Test
    public void categoriaDesarrolloBorraPuertasYPersonasYGuardaRotacion() throws Exception {
        listaSinLocacionUnica();
        Locacion locacion = servicio().findLocaciones().get(0);
        // A door, a person and a link between them are set up so the bulk deletes can be shown to
        // remove the links too.
        Puerta puerta = new Puerta(locacion);
        servicio().addNewPuerta(puerta);
        Persona ana = new Persona("Gómez", "Ana", "1", "", "123", locacion);
        servicio().addNewPersona(ana);
        servicio().addNewPersonaPuerta(ana.getId(), puerta.getId());

        // DEVELOPER_MODE is a static flag read while the screen is built. It is set only around
        // opening the screen and reset at once, so it cannot leak into other tests.
        PunkuApplication.DEVELOPER_MODE = true;
        LocacionPreference pantalla = abrirLocacion(locacion.getId()).get();
        PunkuApplication.DEVELOPER_MODE = false;
        // The developer category shows the location's database id as text.
        assertEquals(String.valueOf(locacion.getId()),
                ((android.preference.EditTextPreference) pantalla.findPreference("txtIdBd")).getText());

        clic(pantalla, "btnBorrarPuertas");
        aceptarDialogo();
        assertEquals(0, servicio().getCountPuertas());
        assertFalse(servicio().checkPersonaPuerta(ana.getId(), puerta.getId()));
        // A new door and link are needed because the first ones were removed with the doors.
        Puerta otra = new Puerta(locacion);
        servicio().addNewPuerta(otra);
        servicio().addNewPersonaPuerta(ana.getId(), otra.getId());
        clic(pantalla, "btnBorrarPersonas");
        aceptarDialogo();
        assertEquals(0, servicio().getCountPersonas());
        assertFalse(servicio().checkPersonaPuerta(ana.getId(), otra.getId()));

        // Rotation is saved to its own "Rotacion" preferences file. Mode 0 is MODE_PRIVATE.
        clic(pantalla, "checkRotacion");
        assertTrue(context().getSharedPreferences("Rotacion", 0).getBoolean("Rotacion", false));
    }
}
