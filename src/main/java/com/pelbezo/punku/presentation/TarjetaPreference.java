/*
 * Lets the user edit one person's card number, either by typing it or by reading a card over
 * Bluetooth through a door chosen from a list. initializeView reads the location and person ids
 * from the intent extras and loads the person into entity. It then fills the door list from that
 * location's doors, preselects the last door stored in shared preferences, and wires up the
 * listeners. Each card number that is accepted is saved with updatePersona, and then every door
 * linked to the person is flagged as unsynchronized and saved. The listeners return false and
 * update the widgets by hand, so the framework never persists these values itself.
 */
package com.pelbezo.punku.presentation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.bluetooth.HLSP;
import com.pelbezo.punku.infrastructure.bluetooth.IHLSP;

import java.util.ArrayList;
import java.util.List;

public class TarjetaPreference extends BasePreferenceActivity<Persona> {

    private LocacionService locacionService;
    /**
     * Creates the service on first use from the base activity's database helper; later calls reuse
     * the same instance.
     */
    private LocacionService getLocacionService() {
        if (locacionService == null) {
            locacionService = new LocacionServiceImpl(getPunkuDBHelper());
        }

        return locacionService;
    }

    private int locacionId;
    private int personaId;

    protected ListPreference lstPuertas;

    private Preference btnLeerTarjeta;
    private EditTextPreference txtNroTarjeta;

    private IHLSP hlsp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_tarjeta);

        initializeView();

        // hlsp is assigned after initializeView, but it is used only inside the read-card click
        // handler, so it is set by the time a user can tap.
        hlsp = new HLSP();
    }

    @Override
    public void update() {
        getLocacionService().updatePersona(entity);
    }

    @Override
    public void remove() {
        // Nada que eliminar desde esta pantalla
    }

    @Override
    public void initializeView() {
        Bundle b = getIntent().getExtras();
        // getInt returns 0 when a key is absent; if the intent has no extras at all, b is null and
        // this line throws.
        locacionId = b.getInt("locacionId");
        personaId = b.getInt("personaId");

        entity = getLocacionService().findPersona(personaId);

        lstPuertas = (ListPreference)findPreference("lstPuertas");
        btnLeerTarjeta = findPreference("btnLeerTarjeta");
        txtNroTarjeta = (EditTextPreference)findPreference("txtNroTarjeta");

        // Setear Nombre Completo como título
        setTitle(entity.getNombreCompleto());

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Setear el título al dato
        txtNroTarjeta.setTitle(entity.getNroTarjeta());
        txtNroTarjeta.setText(entity.getNroTarjeta());

        txtNroTarjeta.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Same as a card read below: the number is saved at once and the person's doors
                // are flagged as unsynchronized. A rejected number restores the previous one.
                String nroAnterior = entity.getNroTarjeta();
                try {
                    entity.setNroTarjeta(newValue.toString());
                    getLocacionService().updatePersona(entity);
                    setPuertasNoSincronizadas();
                    txtNroTarjeta.setTitle(entity.getNroTarjeta());
                    txtNroTarjeta.setText(entity.getNroTarjeta());
                } catch (Exception ex) {
                    entity.setNroTarjeta(nroAnterior);
                    showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
                }

                // Returning false stops the framework from persisting the value itself.
                return false;
            }
        });

        btnLeerTarjeta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    // Verifico si hay alguna puerta disponible
                    if (lstPuertas.getEntries().length == 0) {
                        // No hay puertas disponibles
                        showValidationMessage(getString(R.string.puerta_warning_SeleccionarPuerta), Toast.LENGTH_SHORT);
                    } else {
                        // When no door is selected, getValue returns null and parseInt throws
                        // NumberFormatException, which the first catch reports as "select a door".
                        int puertaId = Integer.parseInt(lstPuertas.getValue());
                        Puerta puerta = getLocacionService().findPuerta(puertaId);

                        // A door without a stored MAC address cannot be used for the Bluetooth
                        // read, so the read is refused before any connection is tried.
                        if (puerta.getDireccionMAC() == null) {
                            // La puerta no tiene dirección física registrada
                            showValidationMessage(getString(R.string.puerta_warning_PuertaSinDireccionFisica), Toast.LENGTH_SHORT);
                        } else {
                            // Obtener el Número de Tarjeta utiliando la puerta
                            String card = hlsp.obtenerTarjeta(TarjetaPreference.this, puerta);

                            // null means the Bluetooth connection failed, while "00000000" means
                            // the door answered but no card was read; only other values are saved.
                            if (card == null) {
                                showValidationMessage(getString(R.string.puerta_error_ConexionBluetoothFallo), Toast.LENGTH_SHORT);
                            } else if (card.equals("00000000")) {
                                showValidationMessage(getString(R.string.persona_warning_TarjetaNoLeida), Toast.LENGTH_SHORT);
                            } else {
                                // Actualizar el número de tarjeta
                                txtNroTarjeta.setTitle(card);
                                txtNroTarjeta.setText(card);
                                entity.setNroTarjeta(card);

                                getLocacionService().updatePersona(entity);

                                setPuertasNoSincronizadas();
                            }
                        }
                    }

                }catch(NumberFormatException ex) {
                    // No se seleccionó ninguna puerta
                    showValidationMessage(getString(R.string.puerta_warning_SeleccionarPuerta), Toast.LENGTH_SHORT);
                }catch(UnsupportedOperationException ex) {
                    showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
                    // Clears the number only on the in-memory entity; nothing is written to the
                    // database on this path.
                    entity.setNroTarjeta(null);                     // Reseteo el Número de Tarjeta
                }catch(Exception ex){
                    Log.d(TAG, ex.toString());
                    // String.valueOf logs the text "null" when the exception carries no message.
                    Log.d(TAG, String.valueOf(ex.getMessage()));

                    showValidationMessage(getString(R.string.error_ExcepcionDesconocida), Toast.LENGTH_SHORT);
                }

                // Returning false leaves the click for the framework's default handling.
                return false;
            }
        });

        Locacion locacion = getLocacionService().findLocacion(locacionId);

        // Cargar la lista de puertas
        ArrayList<Puerta> puertaArrayList = new ArrayList<>(locacion.getPuertas());
        String[] puertas = new String[puertaArrayList.size()];
        String[] values = new String[puertaArrayList.size()];

        for (int i = 0; i < puertaArrayList.size(); i++) {
            puertas[i] = puertaArrayList.get(i).getNombre();
            values[i] = String.valueOf(puertaArrayList.get(i).getId());
        }

        lstPuertas.setEntries(puertas);
        lstPuertas.setEntryValues(values);

        // Seleccionar la puerta sugerida
        lstPuertas.setTitle(null);
        lstPuertas.setValue(null);

        for (int i = 0; i < values.length; i++) {
            // The stored default is "", which never equals a door id. If "7" is stored and values
            // holds "7" at index 1, the second door name becomes the title.
            if (values[i].equals(getUltimaPuerta())) {
                lstPuertas.setTitle(puertas[i]);
                lstPuertas.setValue(values[i]);
                break;
            }
        }

        lstPuertas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // findIndexOfValue maps the chosen id back to its position. For example, with
                // values {"3","7"} and newValue "7" the index is 1, so the title becomes the
                // second door's name.
                lstPuertas.setTitle(lstPuertas.getEntries()[lstPuertas.findIndexOfValue(newValue.toString())]);
                lstPuertas.setValue(newValue.toString());
                // Saved so that this door is preselected the next time the screen opens, whichever
                // person is being edited.
                setUltimaPuerta(newValue.toString());

                return false;
            }
        });


        lstPuertas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (lstPuertas.getEntries().length == 0) {
                    // No hay puertas disponibles
                    lstPuertas.getDialog().dismiss();
                    showValidationMessage(getString(R.string.puerta_warning_CrearPuerta), Toast.LENGTH_SHORT);
                }

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled; every other item returns false.
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }

        return result;
    }

    private void setPuertasNoSincronizadas() {
        List<Puerta> puertas = getLocacionService().findPuertasByPersonaId(entity.getId());
        // If no doors are linked to the person, nothing is flagged; otherwise each door is flagged
        // and saved with its own update call.
        if (puertas != null) {
            for (Puerta puerta : puertas) {
                puerta.setNoSincronizada();
                getLocacionService().updatePuerta(puerta);
            }
        }
    }

    private String getUltimaPuerta() {

        // The same file and key are read and written below.
        SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        return settings.getString("PUERTA_SUGERIDA", "");
    }

    private void setUltimaPuerta(String value) {

        SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PUERTA_SUGERIDA", value);
        // apply stores the value in memory at once and writes it to disk in the background.
        editor.apply();
    }
}
