/*
 * Drives the door screens through Robolectric as a user would. Most tests first call
 * agregarPuerta, which walks from the launcher to a new door's screen. Each test then works one
 * screen and reads the door back from the database through servicio() to check what was stored.
 * The tests cover the doors list's defaults, paging and filter, the door screen's validation,
 * saving and deletion, the developer-only fields, the Bluetooth picker, the advanced options and
 * the checking of people for a door. The fields lista and listaController are set only by
 * agregarPuerta, so a test that reads them must call it first.
 */
package com.pelbezo.punku.presentation;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.Debug;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 to J8: doors list, door screen, Bluetooth picker, advanced options and a door's people. */
public class PuertasTest extends PunkuTest {

    /**
     * Set by agregarPuerta; the controller is kept so a test can pause and resume the list, which
     * makes it reload from the database.
     */
    private PuertaListActivity lista;
    private ActivityController<PuertaListActivity> listaController;

    /**
     * Walks launcher, default location screen, "btnPuertas", doors list, Add menu item and door
     * screen; each ultimaIniciada starts the activity the previous screen launched last.
     */
    private ActivityController<PuertaPreference> agregarPuerta() throws Exception {
        LocacionPreference locacion = pantallaLocacion();
        clic(locacion, "btnPuertas");
        listaController = this.<PuertaListActivity>ultimaIniciada(locacion);
        lista = listaController.get();
        shadowOf(lista).clickMenuItem(R.id.menuItemAgregar);
        return this.<PuertaPreference>ultimaIniciada(lista);
    }

    /**
     * Looks the door up by the "puertaId" extra the screen was started with, or by 0 when the
     * extra is absent.
     */
    private Puerta puerta(PuertaPreference pantalla) {
        return servicio().findPuerta(pantalla.getIntent().getIntExtra("puertaId", 0));
    }

    @Test
    public void listadoAgregaMuestraFiltraYPagina() throws Exception {
        // A new door gets the default name with its own id appended, and the Bluetooth key "1234".
        Puerta nueva = puerta(agregarPuerta().get());
        assertEquals(context().getString(R.string.puerta_text_NombrePorDefecto) + nueva.getId(), nueva.getNombre());
        assertEquals("1234", nueva.getClaveBluetooth());

        // Reloads the list so the new door appears; a door with no MAC shows the "no asignada"
        // subtitle and the unsynchronized icon.
        listaController.pause().resume();
        Row fila = (Row) lista.getListAdapter().getItem(0);
        assertEquals("MAC: no asignada", fila.getSubtitle());
        assertEquals(R.drawable.sinchronizered48, fila.getImageView());

        // Debug.crearPuertas adds more doors to the same location; after the reload the adapter
        // holds exactly one page.
        Debug.crearPuertas(servicio(), nueva.getLocacion().getId());
        listaController.pause().resume();
        ListView listView = lista.getListView();
        assertEquals(PunkuApplication.ENTRIES_PER_PAGE, listView.getAdapter().getCount());
        // Reaching the end appends a second full page, so the count becomes 2 * ENTRIES_PER_PAGE.
        scrollAlFinal(listView);
        assertEquals(2 * PunkuApplication.ENTRIES_PER_PAGE, lista.getListAdapter().getCount());

        ((EditText) lista.findViewById(R.id.inputSearch)).setText(nueva.getNombre());
        // Typing the new door's name in the search box leaves only that row.
        assertEquals(1, lista.getListAdapter().getCount());
    }

    /** Scrolls the endless list to its last row, as a user's swipe does. */
    static void scrollAlFinal(ListView listView) {
        // Calls onScroll directly with the last five rows visible, so that first + visible ==
        // total meets the list's end test; for example, 20 rows gives onScroll(15, 5, 20). The
        // cast only works because the list is its own scroll listener. The page load is posted, so
        // the main looper has to be idled to run it.
        int total = listView.getAdapter().getCount();
        ((android.widget.AbsListView.OnScrollListener) listView).onScroll(listView, total - 5, 5, total);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each valid edit is saved as it is made; pausing the screen saves the rest.
     */
    @Test
    public void pantallaValidaYGuardaLosCambios() throws Exception {
        ActivityController<PuertaPreference> controller = agregarPuerta();
        PuertaPreference pantalla = controller.get();
        Puerta puerta = puerta(pantalla);

        // A name with a space is rejected with a toast; the valid name that follows is already
        // stored before any pause.
        editar(pantalla, "txtNombre", "Puerta 1");
        assertEquals("El nombre no puede contener espacios.", ultimoToast());
        editar(pantalla, "txtNombre", "Entrada");
        assertEquals("Entrada", servicio().findPuerta(puerta.getId()).getNombre());
        // A key with a letter is rejected; "4321" is accepted.
        editar(pantalla, "txtClaveBluetooth", "12a4");
        assertEquals(context().getString(R.string.puerta_validation_ClaveBluetoothNoValida), ultimoToast());
        editar(pantalla, "txtClaveBluetooth", "4321");
        elegir(pantalla, "lstModo", "2");
        // After the pause the stored door also shows input 2 function 1 and output 2 channel "2",
        // which no edit in this test set directly.
        controller.pause();

        Puerta guardada = servicio().findPuerta(puerta.getId());
        assertEquals("4321", guardada.getClaveBluetooth());
        assertEquals(2, guardada.getModo().getId());
        assertEquals(1, guardada.getEntrada2Funcion().getId());
        assertEquals("2", guardada.getSalida2Canal());
        assertEquals(R.drawable.sinchronizered48, shadowOf(pantalla.findPreference("btnSinc").getIcon()).getCreatedFromResId());

        // Only the launched intent is checked; the advanced options screen is not started.
        shadowOf(pantalla).clickMenuItem(R.id.menuItemOpcionesAvanzadas);
        assertEquals(OpcionesAvanzadasPreference.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());

        // Confirming the delete goes back to the doors list; the deletion is checked only after
        // the screen pauses.
        clic(pantalla, "btnBorrar");
        aceptarDialogo();
        assertEquals(PuertaListActivity.class.getName(), ultimoIntent(pantalla).getComponent().getClassName());
        controller.pause();
        assertNull(servicio().findPuerta(puerta.getId()));
    }

    /**
     * Developer mode exposes the MAC field and the button that clears records.
     */
    @Test
    public void categoriaDesarrolloGuardaMacYBorraRegistros() throws Exception {
        Puerta puerta = puerta(agregarPuerta().get());
        Debug.crearRegistros(servicio(), puerta.getId());
        // DEVELOPER_MODE is static and is read while the screen is set up, so it is reset right
        // afterwards to keep it out of later tests.
        PunkuApplication.DEVELOPER_MODE = true;
        Intent intent = new Intent(context(), PuertaPreference.class)
                .putExtra("locacionId", puerta.getLocacion().getId()).putExtra("puertaId", puerta.getId());
        ActivityController<PuertaPreference> controller = org.robolectric.Robolectric.buildActivity(PuertaPreference.class, intent).setup();
        PunkuApplication.DEVELOPER_MODE = false;

        // The MAC typed in lower case is stored in upper case.
        editar(controller.get(), "txtMac", "aa:bb:cc:dd:ee:ff");
        clic(controller.get(), "btnBorrarRegistros");
        aceptarDialogo();
        controller.pause();

        assertEquals("AA:BB:CC:DD:EE:FF", servicio().findPuerta(puerta.getId()).getDireccionMAC());
        // After confirming, getCountRegistros returns 0, so none of the records
        // Debug.crearRegistros made remain.
        assertEquals(0, servicio().getCountRegistros());
    }

    @Test
    public void selectorBluetoothListaBuscaYAsignaLaMac() throws Exception {
        PuertaPreference pantalla = agregarPuerta().get();
        Puerta puerta = puerta(pantalla);
        // The shadow adapter is enabled and has one bonded device, which the picker lists as soon
        // as it opens.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice vinculado = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(vinculado).setName("Punku");
        shadowOf(adapter).setBondedDevices(Collections.singleton(vinculado));

        clic(pantalla, "btnMac");
        ActivityController<BluetoothPreference> controller = this.<BluetoothPreference>ultimaIniciada(pantalla);
        BluetoothPreference selector = controller.get();
        ListView dispositivos = (ListView) selector.findViewById(R.id.list);
        assertEquals(1, dispositivos.getAdapter().getCount());

        // Refresh first asks for coarse location and does not start discovery until the grant
        // arrives with request code 1.
        selector.findViewById(R.id.refresh).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(selector).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(adapter.isDiscovering());
        shadowOf(selector.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        selector.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());

        // The same ACTION_FOUND broadcast is sent twice, yet the count is only 2 (the bonded
        // device plus the found one), so a repeated device adds no row.
        BluetoothDevice encontrado = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, encontrado);
        selector.sendBroadcast(found);
        selector.sendBroadcast(found);
        ShadowLooper.idleMainLooper();
        assertEquals(2, dispositivos.getAdapter().getCount());

        // Tapping row 1, the found device, stores its MAC; the delete button clears it back to
        // null.
        shadowOf(dispositivos).performItemClick(1);
        assertEquals("66:77:88:99:AA:BB", servicio().findPuerta(puerta.getId()).getDireccionMAC());
        selector.findViewById(R.id.delete).performClick();
        assertNull(servicio().findPuerta(puerta.getId()).getDireccionMAC());
    }

    /**
     * Leaving with back runs the checks that span several fields; the single-field checks run on
     * each edit.
     */
    @Test
    public void opcionesAvanzadasValidanFuncionesCanalesYTiempos() throws Exception {
        Puerta puerta = puerta(agregarPuerta().get());
        Intent intent = new Intent(context(), OpcionesAvanzadasPreference.class).putExtra("puertaId", puerta.getId());
        OpcionesAvanzadasPreference opciones = org.robolectric.Robolectric.buildActivity(OpcionesAvanzadasPreference.class, intent).setup().get();

        // "99" is rejected as an input time; "2.5" is accepted and later read back as 25.
        editar(opciones, "txtEntrada1Tiempo", "99");
        assertEquals(context().getString(R.string.puerta_validation_TiempoEntradaNoValido), ultimoToast());
        editar(opciones, "txtEntrada1Tiempo", "2.5");
        // Choosing function 2 for input 1 repeats another input's function, so back shows that
        // dialog and the stored input 1 keeps function 3.
        elegir(opciones, "lstEntrada1Funcion", "2");
        opciones.onBackPressed();
        assertEquals(context().getString(R.string.puerta_validation_FuncionEntradaRepetida), mensajeDialogo());
        assertEquals(3, servicio().findPuerta(puerta.getId()).getEntrada1Funcion().getId());

        // Channel "12" is rejected; once channels 1 and 2 are set, back saves function 2 and time
        // 25, and the mode reads 3 even though no mode was chosen here.
        editar(opciones, "txtEntrada1Canal", "12");
        assertEquals(context().getString(R.string.puerta_validation_CanalEntradaNoValido), ultimoToast());
        editar(opciones, "txtEntrada1Canal", "1");
        editar(opciones, "txtEntrada2Canal", "2");
        opciones.onBackPressed();
        Puerta guardada = servicio().findPuerta(puerta.getId());
        assertEquals(2, guardada.getEntrada1Funcion().getId());
        assertEquals(25, guardada.getEntrada1Tiempo());
        assertEquals(3, guardada.getModo().getId());

        // A door whose functions were never set opens too, with nothing chosen.
        Puerta sinFunciones = new Puerta(puerta.getLocacion());
        // Added straight through the service, so no functions are ever set; the screen still
        // opens, with no value in output 2's list.
        servicio().addNewPuerta(sinFunciones);
        intent = new Intent(context(), OpcionesAvanzadasPreference.class).putExtra("puertaId", sinFunciones.getId());
        opciones = org.robolectric.Robolectric.buildActivity(OpcionesAvanzadasPreference.class, intent).setup().get();
        assertNull(((android.preference.ListPreference) opciones.findPreference("lstSalida2Funcion")).getValue());
    }

    @Test
    public void personasDeUnaPuertaSeMarcanYDesmarcan() throws Exception {
        Puerta puerta = puerta(agregarPuerta().get());
        // Both people belong to the door's location, so both are offered for it.
        Persona ana = new Persona("Gómez", "Ana", "1", "", "101", puerta.getLocacion());
        Persona luis = new Persona("Paz", "Luis", "2", "", "102", puerta.getLocacion());
        servicio().addNewPersona(ana);
        servicio().addNewPersona(luis);
        // The door is marked as synchronized first, so the test can show that a check clears that
        // state.
        puerta.setSincronizada();
        servicio().updatePuerta(puerta);

        Intent intent = new Intent(context(), Puerta_PersonasAsociadas.class)
                .putExtra("locacionId", puerta.getLocacion().getId()).putExtra("puertaId", puerta.getId());
        Puerta_PersonasAsociadas asociadas = org.robolectric.Robolectric.buildActivity(Puerta_PersonasAsociadas.class, intent).setup().get();
        ListView listView = asociadas.getListView();
        assertEquals(2, listView.getAdapter().getCount());

        // Builds row 0's view through the adapter; clicking its checkbox associates that person
        // and marks the door unsynchronized.
        android.widget.CheckBox check = (android.widget.CheckBox) listView.getAdapter().getView(0, null, listView).findViewById(R.id.checkBox);
        assertFalse(check.isChecked());
        check.performClick();
        assertTrue(servicio().checkPersonaPuerta(((Row) listView.getAdapter().getItem(0)).getEntityId(), puerta.getId()));
        assertFalse(servicio().findPuerta(puerta.getId()).estaSincronizada());

        // Select all associates both people; deselect all removes both associations.
        shadowOf(asociadas).clickMenuItem(R.id.menuItemSeleccionarTodo);
        assertTrue(servicio().checkPersonaPuerta(ana.getId(), puerta.getId()) && servicio().checkPersonaPuerta(luis.getId(), puerta.getId()));
        shadowOf(asociadas).clickMenuItem(R.id.menuItemDeseleecionarTodo);
        assertFalse(servicio().checkPersonaPuerta(ana.getId(), puerta.getId()) || servicio().checkPersonaPuerta(luis.getId(), puerta.getId()));

        ((EditText) asociadas.findViewById(R.id.inputSearch)).setText("Paz");
        // Searching "Paz" leaves only Luis.
        assertEquals(1, listView.getAdapter().getCount());
    }
}
