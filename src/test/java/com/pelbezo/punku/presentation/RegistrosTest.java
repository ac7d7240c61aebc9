/*
 * Checks the records screens against the example location that the help screen creates, plus
 * records added with registro() at small Unix-second timestamps. The tests cover the list's
 * filters and detail screen, export of a CSV file to external storage with optional clearing,
 * rejection of malformed or inverted dates, and clearing by a date range. The export and clear
 * results arrive in dialogs from background work, so those steps wait with esperarMensaje.
 */
package com.pelbezo.punku.presentation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 (records list and detail), J20 (export to storage), J22 (clear by dates). */
public class RegistrosTest extends PunkuTest {

    /** Ayuda's example location: one door with six records, one per event. */
    private Puerta puertaDeEjemplo() throws Exception {
        // Help menu, "btnLocacion" and OK create the example location; its door is taken from the
        // first location's door query.
        LocacionListActivity lista = iniciar();
        AyudaPreference ayuda = this.<AyudaPreference>porMenu(lista, R.id.menuItemAyuda).get();
        clic(ayuda, "btnLocacion");
        aceptarDialogo();
        return servicio().findPuertasByLocacionDinamico(servicio().findLocaciones().get(0).getId(), 0, 1, "").get(0);
    }

    /**
     * Opens the door screen directly by intent and taps "btnRegistros" to reach that door's
     * records list.
     */
    private RegistroListActivity registros(Puerta puerta) throws Exception {
        Intent intent = new Intent(context(), PuertaPreference.class)
                .putExtra("locacionId", puerta.getLocacion().getId()).putExtra("puertaId", puerta.getId());
        PuertaPreference pantalla = Robolectric.buildActivity(PuertaPreference.class, intent).setup().get();
        clic(pantalla, "btnRegistros");
        return this.<RegistroListActivity>ultimaIniciada(pantalla).get();
    }

    /**
     * The event time is set both as seconds and in its formatted form, and the record is stored at
     * once.
     */
    private Registro registro(Puerta puerta, String tarjeta, int fecha) {
        Registro registro = new Registro(puerta.getLocacion(), puerta);
        registro.setNombreEvento("INGRE");
        registro.setFechaEvento(fecha);
        registro.setFechaEventoFormato(TimeConversion.unixToDate(fecha));
        registro.setTarjetaPersona(tarjeta);
        servicio().addNewRegistro(registro);
        return registro;
    }

    @Test
    public void listadoMuestraFiltraYAbreElDetalle() throws Exception {
        Puerta puerta = puertaDeEjemplo();
        // Two more records: card "00000000" at 1000 s and card "99999" at 2000 s, giving the six
        // example records plus 2 = 8 rows.
        registro(puerta, "00000000", 1000);
        registro(puerta, "99999", 2000);
        RegistroListActivity lista = registros(puerta);
        assertEquals(8, lista.getListAdapter().getCount());

        ((EditText) lista.findViewById(R.id.inputSearch)).setText("CERRA");
        // Filtering on "CERRA" leaves one example record, which carries the close icon.
        assertEquals(1, lista.getListAdapter().getCount());
        Row cerrada = (Row) lista.getListAdapter().getItem(0);
        assertTrue(cerrada.getTitle(), cerrada.getTitle().contains("Sabato"));
        assertEquals(R.drawable.regcerra48, cerrada.getImageView());

        // The detail for that record shows the person section, the door's MAC and a date in the
        // form "word dd/mm/yyyy".
        shadowOf(lista.getListView()).performItemClick(0);
        RegistroPreference detalle = this.<RegistroPreference>ultimaIniciada(lista).get();
        assertNotNull(detalle.findPreference("catDetallesPersona"));
        assertEquals(puerta.getDireccionMAC(), detalle.findPreference("txtDireccionMAC").getTitle());
        String fecha = detalle.findPreference("txtFecha").getTitle().toString();
        assertTrue(fecha, fecha.matches("\\S+ \\d\\d/\\d\\d/\\d{4}"));

        ((EditText) lista.findViewById(R.id.inputSearch)).setText("01/01/1970");
        // The date filter matches both added records and none of the example ones.
        assertEquals(2, lista.getListAdapter().getCount());
        Row punku = (Row) lista.getListAdapter().getItem(indice(lista, "00000000"));
        Row desconocido = (Row) lista.getListAdapter().getItem(indice(lista, "99999"));
        // Card "00000000" is titled with the app name and "99999" with the unknown-person label;
        // the detail for the first has no person section.
        assertTrue(punku.getTitle().endsWith(context().getString(R.string.app_name)));
        assertTrue(desconocido.getTitle().endsWith(context().getString(R.string.persona_label_Desconocido)));

        shadowOf(lista.getListView()).performItemClick(indice(lista, "00000000"));
        RegistroPreference sinPersona = this.<RegistroPreference>ultimaIniciada(lista).get();
        assertNull(sinPersona.findPreference("catDetallesPersona"));
    }

    /**
     * Returns the first row whose subtitle ends with the card, or -1 when none does.
     */
    private int indice(RegistroListActivity lista, String tarjeta) {
        for (int i = 0; i < lista.getListAdapter().getCount(); i++) {
            if (((Row) lista.getListAdapter().getItem(i)).getSubtitle().endsWith(tarjeta)) return i;
        }
        return -1;
    }

    @Test
    public void exportarAMemoriaEscribeElCsvYBorraSiSePide() throws Exception {
        Puerta puerta = puertaDeEjemplo();
        RegistroListActivity lista = registros(puerta);
        ExportarRegistrosPreference exportar = this.<ExportarRegistrosPreference>porMenu(lista, R.id.menuItemExportar).get();

        // The first tap only requests the write-storage permission; granting it lets the next tap
        // export.
        clic(exportar, "btnExportarMemoria");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(exportar).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(exportar.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        editar(exportar, "txtFechaInicial", "01/01/1970 00:00:00");
        // The range is exclusive and the default end is the second the screen opened, which an
        // example record placed at that same second would miss.
        editar(exportar, "txtFechaFinal", "01/01/2037 00:00:00");
        // Ticking clear asks for confirmation, and the export then also deletes the exported
        // records.
        clic(exportar, "chkLimpiar");
        aceptarDialogo();
        clic(exportar, "btnExportarMemoria");
        esperarMensaje(context().getString(R.string.registro_dialog_ExportarMemoriaMensajeExito));

        // Exactly one file is written in the local_path folder, and it holds seven lines for the
        // six example records.
        File carpeta = new File(Environment.getExternalStorageDirectory() + context().getString(R.string.local_path));
        File[] archivos = carpeta.listFiles();
        assertEquals(1, archivos.length);
        String csv = new String(Files.readAllBytes(archivos[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(7, csv.split("\n").length);
        assertTrue(csv.contains("\"CERRA\""));
        // Afterwards no records remain and the door's last-export time is set.
        assertEquals(0, servicio().getCountRegistros());
        assertTrue(servicio().findPuerta(puerta.getId()).getUltimaExportacion() > 0);

        // Closes the success dialog; exporting the same range again now finds no records in it.
        responderDialogo(AlertDialog.BUTTON_POSITIVE);
        clic(exportar, "btnExportarMemoria");
        esperarMensaje(context().getString(R.string.registro_validation_FechaSinRegistrosEnRango));
    }

    @Test
    public void fechasMalEscritasOInvertidasSeRechazan() throws Exception {
        Puerta puerta = puertaDeEjemplo();
        Intent intent = new Intent(context(), ExportarRegistrosPreference.class).putExtra("puertaId", puerta.getId());
        ExportarRegistrosPreference exportar = Robolectric.buildActivity(ExportarRegistrosPreference.class, intent).setup().get();
        shadowOf(exportar.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        editar(exportar, "txtFechaInicial", "2020-01-01");
        clic(exportar, "btnExportarMemoria");
        // A wrongly formatted date fails at once, so the dialog is read without waiting; a start
        // after the end fails only after waiting.
        assertEquals(context().getString(R.string.registro_validation_FechaFormatoNoValido), mensajeDialogo());

        editar(exportar, "txtFechaInicial", "01/01/2037 00:00:00");
        clic(exportar, "btnExportarMemoria");
        esperarMensaje(context().getString(R.string.registro_validation_FechaRangoNoValido));
    }

    @Test
    public void limpiarBorraLosRegistrosDelRango() throws Exception {
        Puerta puerta = puertaDeEjemplo();
        // A seventh record at 1000 s, before any example record.
        registro(puerta, "99999", 1000);
        Intent intent = new Intent(context(), LimpiarRegistrosPreference.class);
        LimpiarRegistrosPreference limpiar = Robolectric.buildActivity(LimpiarRegistrosPreference.class, intent).setup().get();

        // Choosing this range entry sets the start to the epoch; clearing then leaves 6 records,
        // so only the added record was removed.
        elegir(limpiar, "lstRango", "604800");
        assertEquals("01/01/1970 00:00:00", ((android.preference.EditTextPreference) limpiar.findPreference("txtFechaInicial")).getText());
        clic(limpiar, "btnLimpiar");
        aceptarDialogo();
        esperarMensaje(context().getString(R.string.limpiar_dialog_LimpiarRegistrosMensajeExito));
        assertEquals(6, servicio().getCountRegistros());

        // An end before the start is rejected after confirmation.
        editar(limpiar, "txtFechaFinal", "31/12/1969 00:00:00");
        clic(limpiar, "btnLimpiar");
        aceptarDialogo();
        esperarMensaje(context().getString(R.string.registro_validation_FechaRangoNoValido));
    }
}
