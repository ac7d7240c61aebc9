/*
 * Drives the Ajustes and Ayuda screens reached from the location list. It checks their effects on
 * the "MisPreferencias" file, on the stored Usuario's start screen and on database rows. The
 * single-location switch is tested through its allowed and refused cases. Tapping the version
 * toggles developer mode, and the settings links start their screens. The help actions open the
 * FAQ, reset the warnings and build the example location.
 */
package com.pelbezo.punku.presentation;

import android.content.Context;
import android.preference.SwitchPreference;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 (settings) and J27 (help, the parts without Dropbox). */
public class AjustesAyudaTest extends PunkuTest {

    /**
     * Opens Ajustes through the list's menu item and takes the activity the list started last.
     */
    private AjustesPreference abrirAjustes(LocacionListActivity lista) throws Exception {
        shadowOf(lista).clickMenuItem(R.id.menuItemAjustes);
        return this.<AjustesPreference>ultimaIniciada(lista).get();
    }

    /**
     * The key is read with a default of false, so a missing key counts as single-location mode
     * being off.
     */
    private boolean locacionUnica() {
        return context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getBoolean("LOCACION_UNICA", false);
    }

    /**
     * Reads the Usuario through its own helper and releases it right after, keeping
     * OpenHelperManager's reference count where the test found it.
     */
    private String pantallaInicio() {
        Usuario usuario = new UsuarioServiceImpl(OpenHelperManager.getHelper(context(), PunkuDBHelper.class)).findUsuario();
        OpenHelperManager.releaseHelper();
        return usuario.getPantallaInicio();
    }

    @Test
    public void locacionUnicaSoloConUnaLocacion() throws Exception {
        // A fresh start is in single-location mode, so the switch begins checked.
        LocacionListActivity lista = iniciar();
        AjustesPreference ajustes = abrirAjustes(lista);
        SwitchPreference swc = (SwitchPreference) ajustes.findPreference("swcLocacion");
        assertTrue(swc.isChecked());

        // Turning the switch off clears both the preference and the Usuario's stored start screen.
        clic(ajustes, "swcLocacion");
        assertFalse(swc.isChecked());
        assertFalse(locacionUnica());
        assertNull(pantallaInicio());

        // With two locations, turning single-location mode on is refused with a warning toast, and
        // the switch stays off.
        Locacion otra = new Locacion();
        servicio().addNewLocacion(otra);
        clic(ajustes, "swcLocacion");
        assertEquals(context().getString(R.string.ajustes_warning_LocacionUnicaMasdeUna), ultimoToast());
        assertFalse(swc.isChecked());

        // Back to one location, the switch turns on and stores the start screen as class name, ";"
        // and location id, e.g. id 1 gives "com.pelbezo.punku.presentation.LocacionPreference;1".
        servicio().removeLocacion(otra);
        clic(ajustes, "swcLocacion");
        assertTrue(swc.isChecked());
        assertTrue(locacionUnica());
        int id = servicio().findLocaciones().get(0).getId();
        assertEquals(LocacionPreference.class.getName() + ";" + id, pantallaInicio());

        // With no location left, the first click turns the switch off and the second tries to turn
        // it on, which warns that the location does not exist.
        servicio().removeLocacion(servicio().findLocacion(id));
        clic(ajustes, "swcLocacion");
        clic(ajustes, "swcLocacion");
        assertEquals(context().getString(R.string.ajustes_warning_LocacionUnicaInexistente), ultimoToast());
    }

    @Test
    public void versionTresVecesCambiaModoDesarrolladorYAbrePantallas() throws Exception {
        AjustesPreference ajustes = abrirAjustes(iniciar());
        assertEquals(PunkuApplication.UUID, ajustes.findPreference("btnUUID").getTitle());
        // The version and UUID are read straight from the preference titles.
        assertEquals("1.0", ajustes.findPreference("btnVersion").getTitle());

        // Two taps change nothing, the third turns developer mode on, and three more turn it off
        // again, so every third tap toggles.
        clic(ajustes, "btnVersion");
        clic(ajustes, "btnVersion");
        assertFalse(PunkuApplication.DEVELOPER_MODE);
        clic(ajustes, "btnVersion");
        assertTrue(PunkuApplication.DEVELOPER_MODE);
        assertEquals(context().getString(R.string.ajustes_warning_ModoDesarrolloOn), ultimoToast());
        clic(ajustes, "btnVersion");
        clic(ajustes, "btnVersion");
        clic(ajustes, "btnVersion");
        assertFalse(PunkuApplication.DEVELOPER_MODE);

        // Each of these buttons starts its own screen, checked by the component of the last intent
        // Ajustes sent.
        clic(ajustes, "btnInfoLegal");
        assertEquals(LegalActivity.class.getName(), ultimoIntent(ajustes).getComponent().getClassName());
        clic(ajustes, "btnAyuda");
        assertEquals(AyudaPreference.class.getName(), ultimoIntent(ajustes).getComponent().getClassName());
        clic(ajustes, "btnLimpiarRegistros");
        assertEquals(LimpiarRegistrosPreference.class.getName(), ultimoIntent(ajustes).getComponent().getClassName());
    }

    @Test
    public void ayudaAbreFaqAceptaAdvertenciasYCreaLaLocacionDeEjemplo() throws Exception {
        LocacionListActivity lista = iniciar();
        AyudaPreference ayuda = this.<AyudaPreference>porMenu(lista, R.id.menuItemAyuda).get();

        clic(ayuda, "btnFaq");
        FAQActivity faq = this.<FAQActivity>ultimaIniciada(ayuda).get();
        assertEquals(context().getString(R.string.faq_title), faq.getTitle().toString());

        // The flag is forced to false first, so finding it true afterwards can only come from
        // accepting the warnings dialog.
        context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putBoolean("ADVERTENCIA_EDITAR_PERSONA", false).commit();
        clic(ayuda, "btnAdvertencias");
        aceptarDialogo();
        assertTrue(context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .getBoolean("ADVERTENCIA_EDITAR_PERSONA", false));

        // Accepting the example-location dialog shows a toast and restarts the location list. The
        // example ends with one door, six people and six records on that door.
        clic(ayuda, "btnLocacion");
        aceptarDialogo();
        assertEquals(context().getString(R.string.ayuda_warning_LocacionEjemploCreada), ultimoToast());
        assertEquals(LocacionListActivity.class.getName(), ultimoIntent(ayuda).getComponent().getClassName());
        Locacion locacion = servicio().findLocaciones().get(0);
        List<Puerta> puertas = servicio().findPuertasByLocacionDinamico(locacion.getId(), 0, 10, "");
        assertEquals(1, puertas.size());
        assertEquals(6, servicio().getCountPersonas());
        assertEquals(6, servicio().findRegistrosByPuertaDinamico(puertas.get(0).getId(), 0, 10, "").size());
    }
}
