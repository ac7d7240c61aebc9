/*
 * Exercises Dropbox linking, backup, restore, the example people file with its import, and record
 * export. Each test gets a ServidorDropbox started over a new temporary folder before it and
 * stopped after it. InicioSesionDropbox completes the sign-in and is then forgotten, so no token
 * carries into the next test. vincular stores the Ajustes controller in the `ajustes` field, which
 * later steps reuse. Results that arrive later are awaited with esperar or esperarMensaje, and
 * uploads are verified by reading the files back from the server or the folder.
 */
package com.pelbezo.punku.presentation;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.stubs.InicioSesionDropbox;
import com.pelbezo.punku.stubs.ServidorDropbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 to J27, J18 and J21: Dropbox, against the server and sign-in stand-ins. */
public class DropboxTest extends PunkuTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every server starts
     * with no files.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private ServidorDropbox servidor;
    /**
     * Set only by vincular; tests that never call it must not touch this field.
     */
    private ActivityController<AjustesPreference> ajustes;

    @Before
    public void iniciarServidor() throws Exception {
        // The folder name "dropbox" must match the path exportarRegistrosADropbox resolves when it
        // lists the uploaded files.
        servidor = new ServidorDropbox(carpeta.newFolder("dropbox")).iniciar();
    }

    @After
    public void detenerServidor() {
        // Forgetting the sign-in here keeps a token completed in one test from linking the next.
        servidor.detener();
        InicioSesionDropbox.olvidar();
    }

    /** From the launcher to Ajustes, where Vincular Dropbox signs in. */
    private String vincular() throws Exception {
        LocacionListActivity lista = iniciar();
        ajustes = this.<AjustesPreference>porMenu(lista, R.id.menuItemAjustes);
        clic(ajustes.get(), "btnVincularDropbox");
        // completar finishes the sign-in that the button started and returns the token it issued.
        String token = InicioSesionDropbox.completar(ajustes.get());
        // Pausing and resuming replays the return to Ajustes, after which the token is found in
        // the stored Usuario, as the first test checks.
        ajustes.pause().resume();
        return token;
    }

    /** Ayuda, opened from Ajustes once Dropbox is linked. */
    private AyudaPreference ayudaVinculada() throws Exception {
        // Help is opened from the linked Ajustes screen, so its Dropbox actions run with the token
        // in place.
        vincular();
        clic(ajustes.get(), "btnAyuda");
        return this.<AyudaPreference>ultimaIniciada(ajustes.get()).get();
    }

    /**
     * Uses the same get-then-release helper pattern as the other tests, so the helper count stays
     * balanced.
     */
    private String tokenGuardado() {
        String token = new UsuarioServiceImpl(OpenHelperManager.getHelper(context(), PunkuDBHelper.class))
                .findUsuario().getDropboxAccessTokenKey();
        OpenHelperManager.releaseHelper();
        return token;
    }

    @Test
    public void vincularGuardaElTokenYRespaldarSubeLaBase() throws Exception {
        String token = vincular();
        assertEquals(token, tokenGuardado());

        // The backup uploads the local punku.db to /Punku/punku.db, and the two are compared byte
        // for byte.
        clic(ajustes.get(), "btnRespaldar");
        aceptarDialogo();
        // The success toast only appears once the upload finishes, so the test waits for it before
        // reading the server.
        esperar(() -> context().getString(R.string.warning_OperacionExitosa).equals(ultimoToast()));
        assertArrayEquals(Files.readAllBytes(context().getDatabasePath("punku.db").toPath()),
                servidor.archivo("/Punku/punku.db"));
    }

    @Test
    public void restaurarDevuelveLosDatosRespaldados() throws Exception {
        vincular();
        clic(ajustes.get(), "btnRespaldar");
        aceptarDialogo();
        esperar(() -> context().getString(R.string.warning_OperacionExitosa).equals(ultimoToast()));
        // A second location added after the backup makes the restore visible as the count falling
        // from 2 to 1.
        servicio().addNewLocacion(new Locacion());
        assertEquals(2, servicio().findLocaciones().size());

        clic(ajustes.get(), "btnRestaurar");
        aceptarDialogo();
        esperarMensaje(context().getString(R.string.dropbox_dialog_RespaldarBDMensaje));
        // The default here is true, so the assertion passes only if the restore wrote
        // LOCACION_UNICA as false.
        assertFalse(context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getBoolean("LOCACION_UNICA", true));
        // Aceptar ends the process; the app then opens the restored file anew.
        reabrirBase();
        assertEquals(1, servicio().findLocaciones().size());
    }

    @Test
    public void sinRespaldoOSinVincularSeInforma() throws Exception {
        // Without linking, a backup attempt ends in the not-authenticated toast.
        LocacionListActivity lista = iniciar();
        AjustesPreference sinVincular = this.<AjustesPreference>porMenu(lista, R.id.menuItemAjustes).get();
        clic(sinVincular, "btnRespaldar");
        aceptarDialogo();
        esperar(() -> context().getString(R.string.dropbox_warning_AplicacionNoAutenticada).equals(ultimoToast()));

        vincular();
        // The name is kept so it can be compared after the failed restore.
        String nombre = servicio().findLocaciones().get(0).getNombre();
        clic(ajustes.get(), "btnRestaurar");
        aceptarDialogo();
        // This test's server folder holds no backup, so the restore's error message carries
        // "not_found".
        esperar(() -> mensajeDialogo().contains("not_found"));
        // The failed download leaves the local database as it was.
        reabrirBase();
        assertEquals(nombre, servicio().findLocaciones().get(0).getNombre());
    }

    @Test
    public void ejemploDePersonasSeSubeYSeImporta() throws Exception {
        AyudaPreference ayuda = ayudaVinculada();
        // The example people file is uploaded to /Punku/Personas.txt. The wait ends once the
        // uploaded bytes read back as the example text, and stays false while nothing has been
        // uploaded.
        clic(ayuda, "btnPersonas");
        aceptarDialogo();
        String ejemplo = context().getString(R.string.dropbox_text_ImportarPersonas);
        esperar(() -> {
            try {
                byte[] subido = servidor.archivo("/Punku/Personas.txt");
                return subido != null && ejemplo.equals(new String(subido, StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                // A read error becomes an assertion error, so it fails the test.
                throw new AssertionError(e);
            }
        });

        Locacion locacion = servicio().findLocaciones().get(0);
        // A person is added by hand before the import, and the final count of 6 includes that
        // person.
        servicio().addNewPersona(new Persona("Otro", "Uno", "9", "", "10003", locacion));
        byte[] conErrores = (ejemplo + "\n;SinApellido;1;x;10007\nMal;Tarjeta;2;x;12A\n\n").getBytes(StandardCharsets.UTF_8);
        servidor.guardar("/Punku/Personas.txt", conErrores);

        // The people list is opened directly on this location's id, the way the location screen
        // would open it.
        Intent intent = new Intent(context(), PersonaListActivity.class).putExtra("locacionId", locacion.getId());
        PersonaListActivity personas = Robolectric.buildActivity(PersonaListActivity.class, intent).setup().get();
        shadowOf(personas).clickMenuItem(R.id.menuItemImportar);
        aceptarDialogo();
        esperar(() -> mensajeDialogo().startsWith(context().getString(R.string.dropbox_text_ImportacionPersonasConErrores)));
        String informe = mensajeDialogo();
        assertTrue(informe, informe.contains("(Línea 4)"));
        assertTrue(informe, informe.contains("(Línea 8)"));
        assertTrue(informe, informe.contains("(Línea 9)"));
        assertEquals(6, servicio().getCountPersonas());
        // The list shows the same six people as the database, so it is refreshed after the import.
        assertEquals(6, personas.getListAdapter().getCount());
    }

    @Test
    public void exportarRegistrosADropbox() throws Exception {
        AyudaPreference ayuda = ayudaVinculada();
        // The example location supplies a door that already has records to export.
        clic(ayuda, "btnLocacion");
        aceptarDialogo();
        Puerta puerta = servicio().findPuertasByLocacionDinamico(servicio().findLocaciones().get(0).getId(), 0, 1, "").get(0);

        Intent intent = new Intent(context(), ExportarRegistrosPreference.class).putExtra("puertaId", puerta.getId());
        ExportarRegistrosPreference exportar = Robolectric.buildActivity(ExportarRegistrosPreference.class, intent).setup().get();
        editar(exportar, "txtFechaInicial", "01/01/1970 00:00:00");
        // The range is exclusive and the default end is the second the screen opened, which an
        // example record placed at that same second would miss.
        editar(exportar, "txtFechaFinal", "01/01/2037 00:00:00");
        // Checking Limpiar asks for confirmation. After the export the door's records are gone, as
        // the zero count below shows.
        clic(exportar, "chkLimpiar");
        aceptarDialogo();
        clic(exportar, "btnExportarDropbox");
        esperarMensaje(context().getString(R.string.registro_dialog_ExportarDropboxMensajeExito));

        // The uploaded export is found as the .txt file in the server folder; if several exist,
        // the last one listed wins.
        String[] subidos = carpeta.getRoot().toPath().resolve("dropbox").toFile().list();
        String csv = null;
        for (String nombre : subidos) {
            if (nombre.endsWith(".txt")) {
                csv = new String(Files.readAllBytes(carpeta.getRoot().toPath().resolve("dropbox").resolve(nombre)), StandardCharsets.UTF_8);
            }
        }
        assertTrue(csv, csv.contains("\"CERRA\""));
        assertEquals(0, servicio().getCountRegistros());
        // A successful export stamps the door's last-export time with a positive value.
        assertTrue(servicio().findPuerta(puerta.getId()).getUltimaExportacion() > 0);
    }
}
