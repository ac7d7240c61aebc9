/*
 * Covers the app's start from the launcher. A first run creates one default location with the
 * default name, key and technology 1, plus a UUID setting. It turns single-location mode on and
 * opens that location's screen with the welcome dialog. A stored start screen that names no
 * location is cleared on the next start. With two locations and single-location mode off, the
 * start shows the list with both.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the app's start from its launcher. */
public class InicioTest extends PunkuTest {

    @Test
    public void primeraEjecucionCreaLaLocacionYAbreSuPantallaConLaBienvenida() throws Exception {
        LocacionListActivity lista = iniciar();

        List<Locacion> locaciones = servicio().findLocaciones();
        assertEquals(1, locaciones.size());
        Locacion locacion = locaciones.get(0);
        assertEquals(context().getString(R.string.locacion_text_NombrePorDefecto), locacion.getNombre());
        assertEquals(context().getString(R.string.locacion_text_ClavePorDefecto), locacion.getClave());
        assertEquals(1, locacion.getTipoTecnologia().getId());
        // The UUID is stored as a configuration row under the key "UUID".
        assertNotNull(servicio().findConfiguracionByClave("UUID"));
        assertTrue(context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .getBoolean("LOCACION_UNICA", false));

        // In single-location mode the list starts the location screen at once, titled with the
        // location's name.
        LocacionPreference pantalla = this.<LocacionPreference>ultimaIniciada(lista).get();
        assertEquals(locacion.getNombre(), pantalla.getTitle().toString());
        AlertDialog bienvenida = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.locacion_dialog_BienvenidaTitulo),
                shadowOf(bienvenida).getTitle().toString());

        // A start screen stored without its location is cleared, as a missing location is.
        UsuarioService usuarios = new UsuarioServiceImpl(OpenHelperManager.getHelper(context(), PunkuDBHelper.class));
        Usuario usuario = usuarios.findUsuario();
        // Unlike the "class;id" form the Ajustes switch stores, this value carries no id.
        usuario.setPantallaInicio(LocacionPreference.class.getName());
        usuarios.updateUsuario(usuario);
        // The next start reads the id-less value and sets the start screen back to null.
        iniciar();
        assertNull(usuarios.findUsuario().getPantallaInicio());
    }

    @Test
    public void conVariasLocacionesYSinLocacionUnicaMuestraElListado() throws Exception {
        iniciar();
        // Clearing PRIMERA_EJECUCION keeps the next start from acting as a first run. Clearing
        // LOCACION_UNICA makes it show the list instead of opening a location.
        context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putBoolean("LOCACION_UNICA", false).putBoolean("PRIMERA_EJECUCION", false).commit();
        // The location gets its id when it is added, and the name, key and technology set
        // afterwards reach the database only through updateLocacion.
        Locacion segunda = new Locacion();
        servicio().addNewLocacion(segunda);
        segunda.setNombre("Depósito");
        segunda.setClave("1A2B");
        segunda.setTipoTecnologia(servicio().findTipoTecnologia(1));
        servicio().updateLocacion(segunda);

        LocacionListActivity lista = iniciar();

        ListView listView = lista.getListView();
        assertEquals(2, listView.getAdapter().getCount());
        List<String> titulos = new ArrayList<String>();
        // Row order is not assumed, so the titles are gathered and checked with contains.
        for (int i = 0; i < 2; i++) {
            titulos.add(((Row) listView.getAdapter().getItem(i)).getTitle());
        }
        assertTrue(titulos.contains("Depósito"));
        assertTrue(titulos.contains(context().getString(R.string.locacion_text_NombrePorDefecto)));
    }
}
