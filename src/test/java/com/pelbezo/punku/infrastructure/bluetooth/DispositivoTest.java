/*
 * Drives the door controller features end to end through the real screens and Bluetooth classes,
 * with a ControladorPuerta on the other end of the link. Before each test, a door named Entrada is
 * saved with a Bluetooth key, mode, input and output functions and the controller's MAC, and one
 * person is linked to it. The controller is stopped after each test. The tests click, pick menu
 * items and press dialog buttons as a user would, then wait on dialogs, toasts or the controller's
 * state, because transfers finish on other threads. The last test writes BFTP frames by hand to
 * reach their error paths.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.device.services.impl.DataTransferServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.presentation.PuertaPreference;
import com.pelbezo.punku.presentation.RegistroListActivity;
import com.pelbezo.punku.presentation.Row;
import com.pelbezo.punku.presentation.TarjetaPreference;
import com.pelbezo.punku.stubs.ControladorPuerta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J9 to J14: the door controller over Bluetooth, against its stand-in. */
public class DispositivoTest extends PunkuTest {

    private ControladorPuerta controlador;
    private Locacion locacion;
    private Puerta puerta;
    private Persona ana;

    @Before
    public void puertaConPersona() throws Exception {
        // A new controller is built for each test, and detenerControlador stops it even when the
        // test fails, because @After always runs.
        controlador = new ControladorPuerta();
        // The location list is read only after this launch, so get(0) relies on the launch having
        // left at least one location.
        pantallaLocacion();
        locacion = servicio().findLocaciones().get(0);
        puerta = new Puerta(locacion);
        // The door is added first, then filled in and saved with updatePuerta.
        servicio().addNewPuerta(puerta);
        puerta.setNombre("Entrada");
        puerta.setClaveBluetooth("1234");
        puerta.setModo(servicio().findModo(1));
        puerta.setEntrada1Funcion(servicio().findFuncionEntrada(3));
        puerta.setEntrada2Funcion(servicio().findFuncionEntrada(2));
        puerta.setSalida1Funcion(servicio().findFuncionSalida(3));
        puerta.setSalida2Funcion(servicio().findFuncionSalida(2));
        // The controller's own MAC is used, so the app can reach it; the tests clear it to get the
        // no-address warning.
        puerta.setDireccionMAC(ControladorPuerta.MAC);
        servicio().updatePuerta(puerta);
        ana = new Persona("Gómez", "Ana", "1", "Ventas", "4242", locacion);
        servicio().addNewPersona(ana);
        // This link is what puts the person's card number into the door's card data. Both
        // CARDS.TXT after sync and getTarjetas are expected to hold exactly that number.
        servicio().addNewPersonaPuerta(ana.getId(), puerta.getId());
    }

    @After
    public void detenerControlador() throws Exception {
        controlador.detener();
    }

    /**
     * Each call builds a new PuertaPreference from the two extras it reads, so a test can reopen
     * the screen after changing the door in the database.
     */
    private ActivityController<PuertaPreference> abrirPuerta() {
        Intent intent = new Intent(context(), PuertaPreference.class)
                .putExtra("locacionId", locacion.getId()).putExtra("puertaId", puerta.getId());
        return Robolectric.buildActivity(PuertaPreference.class, intent).setup();
    }

    @Test
    public void sincronizarEnviaRelojTarjetasYConfiguracion() throws Exception {
        // A non-ASCII name checks that CONFIG.TXT is written as UTF-8 with CRLF line ends.
        // CARDS.TXT is compared as ASCII.
        puerta.setNombre("Entrada Ñandú");
        servicio().updatePuerta(puerta);
        ActivityController<PuertaPreference> controller = abrirPuerta();
        clic(controller.get(), "btnSinc");
        esperarMensaje(context().getString(R.string.puerta_dialog_SincronizacionMensajeExito));
        controller.pause();

        assertTrue(servicio().findPuerta(puerta.getId()).estaSincronizada());
        assertEquals(ana.getNroTarjeta(), new String(controlador.archivo("CARDS.TXT"), StandardCharsets.US_ASCII));
        String configuracion = new String(controlador.archivo("CONFIG.TXT"), StandardCharsets.UTF_8);
        assertTrue(configuracion.contains("NAME=Entrada Ñandú\r\n"));
        assertTrue(configuracion, configuracion.endsWith("\r\n"));
        assertTrue(controlador.relojAjustado());
        // The controller's clock must be within five seconds of the current Unix time. This relies
        // on relojAhora having moved Robolectric's clock to now.
        assertTrue(Math.abs(controlador.getReloj() - com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion.currentUnix()) < 5);
        assertEquals("0001.001.107", context().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .getString("FIRMWARE_VERSION", null));
        assertEquals("00000000", controlador.getUltimaTarjeta());
    }

    @Test
    public void sinMacOSinRespuestaLaPuertaQuedaSinSincronizar() throws Exception {
        // With the controller stopped, the connection fails and the door must stay unsynchronized.
        // The second half reloads the door, clears its MAC and expects a different warning.
        controlador.detener();
        ActivityController<PuertaPreference> controller = abrirPuerta();
        clic(controller.get(), "btnSinc");
        esperarMensaje(context().getString(R.string.puerta_error_ConexionBluetoothFallo));
        controller.pause();
        assertFalse(servicio().findPuerta(puerta.getId()).estaSincronizada());

        puerta = servicio().findPuerta(puerta.getId());
        puerta.setDireccionMAC(null);
        servicio().updatePuerta(puerta);
        clic(abrirPuerta().get(), "btnSinc");
        esperarMensaje(context().getString(R.string.puerta_warning_PuertaSinDireccionFisica));
    }

    @Test
    public void cancelarLaSincronizacionCierraElEnlace() throws Exception {
        clic(abrirPuerta().get(), "btnSinc");
        // The progress dialog is captured right after the click. Its positive button is pressed
        // only once the controller's clock has been set, which is mid-sync. The test passes when
        // the controller reports its link free again.
        android.app.ProgressDialog progreso = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        esperar(controlador::relojAjustado);
        progreso.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(controlador::enlaceLibre);
    }

    @Test
    public void firmwareYArchivosDesdeLaCategoriaDesarrollo() throws Exception {
        controlador.guardarArchivo("SYSTEM.LOG", "arranque\n".getBytes(StandardCharsets.US_ASCII));
        controlador.presentarTarjeta("00004242", 0);
        // DEVELOPER_MODE is static, so it is switched on only while this screen is built and
        // switched off at once, before any other screen is built.
        PunkuApplication.DEVELOPER_MODE = true;
        PuertaPreference pantalla = abrirPuerta().get();
        PunkuApplication.DEVELOPER_MODE = false;

        clic(pantalla, "btnSinc");
        esperarMensaje(context().getString(R.string.puerta_dialog_SincronizacionMensajeExito));
        // Each Bluetooth operation waits for the controller's link to be free before the next
        // click starts another one.
        controlador.esperarEnlaceLibre();
        clic(pantalla, "btnFirmware");
        assertEquals("0001.001.107", pantalla.findPreference("btnFirmware").getTitle());
        controlador.esperarEnlaceLibre();

        clic(pantalla, "btnDescargarArchivos");
        // The download is done once its result dialog names ACCESS0.LOG. Four files are then
        // expected in the door's local folder, each byte-equal to the controller's copy.
        esperar(() -> mensajeDialogo().contains("ACCESS0.LOG"));
        File carpeta = new File(Environment.getExternalStorageDirectory().getPath()
                + context().getString(R.string.local_path_locacion_puerta, locacion.getId(), puerta.getId()));
        File[] descargados = carpeta.listFiles();
        assertEquals(4, descargados.length);
        for (File f : descargados) {
            // Local names are trimmed before looking up the controller's file, so trailing spaces
            // in a downloaded name do not break the match.
            assertArrayEquals(controlador.archivo(f.getName().trim()), java.nio.file.Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void descargarRegistrosSoloAgregaLosNuevos() throws Exception {
        // A person at another location shares the card number, yet the downloaded titles must
        // still name the person linked to this door.
        Locacion otra = new Locacion("Otra", "", locacion.getClave(), locacion.getTipoTecnologia());
        servicio().addNewLocacion(otra);
        servicio().addNewPersona(new Persona("Pérez", "Juan", "2", "", ana.getNroTarjeta(), otra));
        // Two card presentations plus one access line written straight into ACCESS1.LOG make up
        // the three rows expected after the first download.
        controlador.presentarTarjeta(ana.getNroTarjeta(), 0);
        controlador.presentarTarjeta("00009999", 3);
        controlador.guardarArchivo("ACCESS1.LOG", "20240101T080000 01 00001234 0  \n".getBytes(StandardCharsets.US_ASCII));
        Intent intent = new Intent(context(), RegistroListActivity.class)
                .putExtra("locacionId", locacion.getId()).putExtra("puertaId", puerta.getId());
        RegistroListActivity lista = Robolectric.buildActivity(RegistroListActivity.class, intent).setup().get();

        shadowOf(lista).clickMenuItem(R.id.menuItemDescargar);
        esperarMensaje(context().getString(R.string.registro_dialog_DescargarMensajeExito));
        assertEquals(3, lista.getListAdapter().getCount());
        String titulos = ((Row) lista.getListAdapter().getItem(0)).getTitle() + ((Row) lista.getListAdapter().getItem(1)).getTitle()
                + ((Row) lista.getListAdapter().getItem(2)).getTitle();
        assertTrue(titulos, titulos.contains(ana.getNombreCompleto()));

        // Dismissing the result dialog and downloading again with nothing new must give the no-new
        // message. One more presentation then brings the stored total to four, so earlier records
        // are never stored twice.
        responderDialogo(android.app.AlertDialog.BUTTON_POSITIVE);
        controlador.esperarEnlaceLibre();
        shadowOf(lista).clickMenuItem(R.id.menuItemDescargar);
        esperarMensaje(context().getString(R.string.registro_dialog_DescargarMensajeExitoNoNuevos));

        controlador.presentarTarjeta(ana.getNroTarjeta(), 5);
        responderDialogo(android.app.AlertDialog.BUTTON_POSITIVE);
        controlador.esperarEnlaceLibre();
        shadowOf(lista).clickMenuItem(R.id.menuItemDescargar);
        esperarMensaje(context().getString(R.string.registro_dialog_DescargarMensajeExito));
        assertEquals(4, servicio().getCountRegistros());
    }

    @Test
    public void leerTarjetaLaAsignaALaPersona() throws Exception {
        Intent intent = new Intent(context(), TarjetaPreference.class)
                .putExtra("locacionId", locacion.getId()).putExtra("personaId", ana.getId());
        TarjetaPreference pantalla = Robolectric.buildActivity(TarjetaPreference.class, intent).setup().get();
        // The door is chosen in lstPuertas before reading, then marked synchronized, so the test
        // can see a card change clear that mark.
        elegir(pantalla, "lstPuertas", String.valueOf(puerta.getId()));
        puerta.setSincronizada();
        servicio().updatePuerta(puerta);

        clic(pantalla, "btnLeerTarjeta");
        // With no card presented yet, reading only shows a warning toast.
        assertEquals(context().getString(R.string.persona_warning_TarjetaNoLeida), ultimoToast());

        controlador.presentarTarjeta("00005555", 0);
        controlador.esperarEnlaceLibre();
        clic(pantalla, "btnLeerTarjeta");
        assertEquals("00005555", servicio().findPersona(ana.getId()).getNroTarjeta());
        assertFalse(servicio().findPuerta(puerta.getId()).estaSincronizada());

        puerta.setSincronizada();
        servicio().updatePuerta(puerta);
        // A number typed by hand works like a read card: it is stored on the person and marks the
        // door unsynchronized again.
        editar(pantalla, "txtNroTarjeta", "00006666");
        assertEquals("00006666", servicio().findPersona(ana.getId()).getNroTarjeta());
        assertFalse(servicio().findPuerta(puerta.getId()).estaSincronizada());
    }

    @Test
    public void llamadasPublicasEliminanArchivosAbrenElEnlaceYEntreganDatos() throws Exception {
        // OLD.LOG gives eliminarArchivos a file to delete; afterwards archivo returning null shows
        // it is gone.
        controlador.guardarArchivo("OLD.LOG", new byte[]{1});
        controlador.presentarTarjeta("00001111", 0);
        PuertaPreference pantalla = abrirPuerta().get();

        // eliminarArchivos finishes off the calling thread, so the test waits for the success
        // toast before checking the controller.
        new HLSP().eliminarArchivos(pantalla, puerta, new ArrayList<String>(Arrays.asList("OLD.LOG")));
        esperar(() -> context().getString(R.string.warning_OperacionExitosa).equals(ultimoToast()));
        assertNull(controlador.archivo("OLD.LOG"));
        assertEquals("00000000", controlador.getUltimaTarjeta());

        controlador.esperarEnlaceLibre();
        // A CardThread for a door with a MAC ends with error code 0. Without a MAC it ends with
        // code 1 and the no-address warning as its message.
        CardThread abierto = new CardThread(pantalla, puerta, new HLSP());
        abierto.start();
        abierto.join();
        assertEquals(0, abierto.getErrorCode());
        puerta.setDireccionMAC(null);
        CardThread sinMac = new CardThread(pantalla, puerta, new HLSP());
        sinMac.start();
        sinMac.join();
        assertEquals(1, sinMac.getErrorCode());
        assertEquals(context().getString(R.string.puerta_warning_PuertaSinDireccionFisica), sinMac.getErrorMessage());

        ByteArrayOutputStream tarjetas = new ByteArrayOutputStream();
        // getTarjetas streams the door's card data, here the single linked person's number. For
        // the id one above, which no door has in this test, it returns null.
        new DataTransferServiceImpl().getTarjetas(puerta.getId()).transferTo(tarjetas);
        assertEquals(ana.getNroTarjeta(), tarjetas.toString("US-ASCII"));
        assertNull(new DataTransferServiceImpl().getTarjetas(puerta.getId() + 1));

        // DatabaseTranslator reads the app's database file: its reported size equals the length of
        // punku.db, and its first 15 bytes are SQLite's file header text.
        DatabaseTranslator base = new DatabaseTranslator(puerta);
        File archivo = context().getDatabasePath("punku.db");
        assertEquals(archivo.length(), base.getStreamSize());
        byte[] encabezado = new byte[16];
        assertEquals(16, base.read(encabezado));
        assertEquals("SQLite format 3", new String(encabezado, 0, 15, StandardCharsets.US_ASCII));
    }

    /** BFTP's error paths, on frames written by hand. */
    @Test
    public void bftpRechazaCrcTamanoYArchivoInexistente() throws Exception {
        // A reply whose first byte is 1, with a correct CRC, must make getFile throw
        // FileNotFoundException with the missing-file message.
        byte[] nak = trama(new byte[]{1, 0, 0, 0, 0});
        try {
            new BFTP(new ByteArrayInputStream(nak), new ByteArrayOutputStream()).getFile("X.LOG", new ByteArrayOutputStream());
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(context().getString(R.string.error_ArchivoSolicitadoInexistente), e.getMessage());
        }

        byte[] crcMalo = trama(new byte[]{0, 0, 0, 0, 0});
        // Flipping the low bit of the last CRC byte leaves the payload intact, so only the CRC
        // check can fail.
        crcMalo[6] ^= 1;
        assertProtocolo(crcMalo, R.string.ftp_warning_CRCError);

        // Copying the seven-byte frame into eight bytes adds one zero byte, which must be rejected
        // on size.
        byte[] largo = Arrays.copyOf(trama(new byte[]{0, 0, 0, 0, 0}), 8);
        assertProtocolo(largo, R.string.ftp_warning_FrameSize);

        // An empty stream delivers no frame at all, which must be reported as the frame timeout.
        assertProtocolo(new byte[0], R.string.ftp_warning_FrameTimeout);
    }

    /**
     * Each malformed reply is fed to deleteFile, which must throw ProtocolException whose message
     * is the given string resource.
     */
    private void assertProtocolo(byte[] respuesta, int mensaje) throws Exception {
        try {
            new BFTP(new ByteArrayInputStream(respuesta), new ByteArrayOutputStream()).deleteFile("X.LOG");
            fail();
        } catch (ProtocolException e) {
            assertEquals(context().getString(mensaje), e.getMessage());
        }
    }

    /**
     * Builds a frame as BFTP checks it: the payload followed by its CRC16, high byte first. A
     * five-byte payload gives a seven-byte frame with the CRC at indexes 5 and 6.
     */
    private static byte[] trama(byte[] sinCrc) {
        byte[] frame = Arrays.copyOf(sinCrc, sinCrc.length + 2);
        short crc = CRC16.crc16(sinCrc, sinCrc.length);
        frame[sinCrc.length] = (byte) (crc >> 8);
        frame[sinCrc.length + 1] = (byte) crc;
        return frame;
    }
}
