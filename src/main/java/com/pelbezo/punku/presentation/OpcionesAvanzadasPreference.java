/*
 * Lets the user edit the advanced options of one Puerta, which is loaded by the id passed in the
 * launching intent: a function, a channel and a time for each of two inputs and two outputs.
 * initializeView binds the twelve preferences from the XML, fills the two function lists from the
 * service, shows the stored values and attaches a change listener to each preference. Each
 * accepted change is written straight into the in-memory entity, which also gets its modo set and
 * is marked unsynchronized. The channel and time fields are enabled or disabled to match the
 * chosen function. Nothing is stored until onBackPressed validates both pairs and saves through
 * LocacionService; after a failed check, a second back with no edit in between leaves without
 * saving.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.locacion.Puerta;

import java.util.List;

/**
 * The Puerta being edited is held in the inherited entity field, which initializeView fills before
 * any listener can run.
 */
public class OpcionesAvanzadasPreference extends BasePreferenceActivity<Puerta> {
	
	private ListPreference lstEntrada1Funcion;
	private EditTextPreference txtEntrada1Canal;
	private EditTextPreference txtEntrada1Tiempo;
	private ListPreference lstEntrada2Funcion;
	private EditTextPreference txtEntrada2Canal;
	private EditTextPreference txtEntrada2Tiempo;
	private ListPreference lstSalida1Funcion;
	private EditTextPreference txtSalida1Canal;
	private EditTextPreference txtSalida1Tiempo;
	private ListPreference lstSalida2Funcion;
	private EditTextPreference txtSalida2Canal;
	private EditTextPreference txtSalida2Tiempo;
	
	/**
	 * Id read from the "puertaId" intent extra. It is used only to load the entity.
	 */
	private int puertaId;
	/**
	 * Set to true after a validation failure so the next back press discards the edits. Every
	 * accepted edit resets it to false, so the user must again get a failed check before back can
	 * leave unsaved.
	 */
	private boolean backWillFinish;
	
	/**
	 * Created on first use by getLocacionService rather than in a field initializer, so the
	 * database helper is only requested once the activity is running.
	 */
	private LocacionService locacionService;
	
	/**
	 * Lazily builds the service over the helper from the base class. Later calls reuse the same
	 * instance, so every lookup in this screen goes through one service object.
	 */
	private LocacionService getLocacionService() {
		if (locacionService == null) {
			locacionService = new LocacionServiceImpl(getPunkuDBHelper());
		}
		return locacionService;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_puerta_opciones);

		// initializeView needs the preferences added by the line above, because it looks each one
		// up by key and casts it.
		initializeView();
	}
	
	/**
	 * These base-class hooks do nothing here. Saving happens only in onBackPressed.
	 */
	@Override
	public void update() {}

	@Override
	public void remove() {}

	@Override
	public void initializeView() {
		// The launching intent must carry extras with "puertaId". If the extras bundle is missing,
		// getExtras returns null and this line throws. If the key is absent, getInt yields 0.
		puertaId = getIntent().getExtras().getInt("puertaId");

		lstSalida1Funcion = (ListPreference) findPreference("lstSalida1Funcion");
		txtSalida1Canal   = (EditTextPreference) findPreference("txtSalida1Canal");
		txtSalida1Tiempo  = (EditTextPreference) findPreference("txtSalida1Tiempo");
		lstSalida2Funcion = (ListPreference) findPreference("lstSalida2Funcion");
		txtSalida2Canal   = (EditTextPreference) findPreference("txtSalida2Canal");
		txtSalida2Tiempo  = (EditTextPreference) findPreference("txtSalida2Tiempo");
		lstEntrada1Funcion = (ListPreference) findPreference("lstEntrada1Funcion");
		txtEntrada1Canal  = (EditTextPreference) findPreference("txtEntrada1Canal");
		txtEntrada1Tiempo = (EditTextPreference) findPreference("txtEntrada1Tiempo");
		lstEntrada2Funcion = (ListPreference) findPreference("lstEntrada2Funcion");
		txtEntrada2Canal  = (EditTextPreference) findPreference("txtEntrada2Canal");
		txtEntrada2Tiempo = (EditTextPreference) findPreference("txtEntrada2Tiempo");

		// Starts in the state where back tries to validate and save.
		backWillFinish = false;
		
		// Every listener below reads and mutates this one instance, so edits build up in memory
		// until onBackPressed saves them.
		entity = getLocacionService().findPuerta(puertaId);

		//Titulo
        this.setTitle(entity.getNombre());
        //Cargo el Icono de Backbutton en la ActionBar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Both input lists share these two arrays. The entries hold the display names and the
        // entry values hold the ids as strings, which is the form the Funcion constants are
        // compared against.
        List <FuncionEntrada> funcionEntradaList = getLocacionService().findFuncionesEntrada();

        String[] funcionesEntrada = new String[funcionEntradaList.size()];
        String[] valuesEntrada = new String[funcionEntradaList.size()];

        // Parallel fill: index i in both arrays refers to the same FuncionEntrada, which
        // findIndexOfValue relies on later to map an id back to its name.
        for (int i = 0; i < funcionEntradaList.size(); i++) {
			funcionesEntrada[i] = funcionEntradaList.get(i).getNombre();
			valuesEntrada[i] = String.valueOf(funcionEntradaList.get(i).getId());
		}
		
		// With no function assigned, the title and value are cleared, so none of the checks on
		// getValue below match and both fields keep their XML state.
		if (entity.getEntrada1Funcion() != null) {
			lstEntrada1Funcion.setTitle(entity.getEntrada1Funcion().getNombre());
			lstEntrada1Funcion.setValue(String.valueOf(entity.getEntrada1Funcion().getId()));
		} else {
			lstEntrada1Funcion.setTitle((String) null);
			lstEntrada1Funcion.setValue((String) null);			
		}
		// Entries are attached after setValue. The value is a plain string, and the list only has
		// to contain it when the user opens the picker.
		lstEntrada1Funcion.setEntries(funcionesEntrada);
		lstEntrada1Funcion.setEntryValues(valuesEntrada);

		// At load this code only disables fields. For example, a stored id "3" (button) disables
		// just the time field, while "2" (sensor) leaves both enabled.
		if (Funcion.INACTIVA.equals(lstEntrada1Funcion.getValue())) {
			txtEntrada1Canal.setEnabled(false);
			txtEntrada1Tiempo.setEnabled(false);
		}

		if (Funcion.ENTRADA_BOTON.equals(lstEntrada1Funcion.getValue())) {
			txtEntrada1Tiempo.setEnabled(false);
		}

		// Runs when the user picks a function. It applies the enable rules, updates the title and
		// value by hand, and swaps the entity's function for the one the service finds by the
		// picked id.
		lstEntrada1Funcion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		
				// Ids outside the three constants leave the enabled state of both fields as it
				// was.
				if (newValue.toString().equals(Funcion.INACTIVA)) {
					txtEntrada1Canal.setEnabled(false);
					txtEntrada1Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.ENTRADA_BOTON)) {
					txtEntrada1Canal.setEnabled(true);
					txtEntrada1Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.ENTRADA_SENSOR)) {
					txtEntrada1Canal.setEnabled(true);
					txtEntrada1Tiempo.setEnabled(true);
				}
				
				// Shows the picked function's name by taking its position among the entry values
				// and reading the entry at the same index.
				lstEntrada1Funcion.setTitle(lstEntrada1Funcion.getEntries()[lstEntrada1Funcion.findIndexOfValue(newValue.toString())]);
				lstEntrada1Funcion.setValue(newValue.toString());
				// The list value is the id as a string, so it is parsed back to an int to fetch
				// the FuncionEntrada object stored on the entity.
				entity.setEntrada1Funcion(getLocacionService().findFuncionEntrada(Integer.parseInt(newValue.toString())));
				// Every accepted change on this screen sets the same modo, fetched by the fixed
				// argument 3, and clears the synchronized state.
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();
				
				// The assignment cancels any pending discard-on-back and returns false. The
				// framework therefore does not apply the new value itself, since setValue above
				// already did.
				return backWillFinish = false;
				
			}
				
		});

		// The channel string is shown as both the title and the edit text. Unlike the time fields,
		// it is not converted.
		txtEntrada1Canal.setTitle(entity.getEntrada1Canal());
		txtEntrada1Canal.setText(entity.getEntrada1Canal());
		txtEntrada1Canal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
								
				// As with the times, a channel the setter rejects shows its message and keeps the old value.
				try {
					entity.setEntrada1Canal(newValue.toString());
				} catch (IllegalArgumentException ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
					return false;
				}
				txtEntrada1Canal.setTitle(newValue.toString());
				txtEntrada1Canal.setText(newValue.toString());
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();

				return backWillFinish = false;
				
			}
				
		});

		// The stored time is divided by 10.0 for display, so a stored 25 shows as "2.5 seg" and
		// the edit box is filled with "2.5".
		txtEntrada1Tiempo.setTitle(String.valueOf(entity.getEntrada1Tiempo()/10.0) + " seg");
		txtEntrada1Tiempo.setText(String.valueOf(entity.getEntrada1Tiempo()/10.0));
		txtEntrada1Tiempo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
								
				// The setter receives the raw text. Any exception it throws, such as for
				// non-numeric text, is shown as a short toast and the edit is refused with false.
				try {
					entity.setEntrada1Tiempo(newValue.toString());
					entity.setModo(getLocacionService().findModo(3));
					entity.setNoSincronizada();

					// The display is rebuilt from what the entity now holds, not from the typed
					// text, so it shows the value as the setter stored it.
					txtEntrada1Tiempo.setTitle(String.valueOf(entity.getEntrada1Tiempo()/10.0) + " seg");
					txtEntrada1Tiempo.setText(String.valueOf(entity.getEntrada1Tiempo()/10.0));

					return backWillFinish = false;
				} catch (Exception ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
				}

				return false;
				
			}
				
		});

		// Input 2 repeats the input 1 setup with the same entry arrays and the same rules, acting
		// on its own fields and entity properties.
		if (entity.getEntrada2Funcion() != null) {
			lstEntrada2Funcion.setTitle(entity.getEntrada2Funcion().getNombre());
			lstEntrada2Funcion.setValue(String.valueOf(entity.getEntrada2Funcion().getId()));
		} else {
			lstEntrada2Funcion.setTitle((String) null);
			lstEntrada2Funcion.setValue((String) null);			
		}
		lstEntrada2Funcion.setEntries(funcionesEntrada);
		lstEntrada2Funcion.setEntryValues(valuesEntrada);

		if (Funcion.INACTIVA.equals(lstEntrada2Funcion.getValue())) {
			txtEntrada2Canal.setEnabled(false);
			txtEntrada2Tiempo.setEnabled(false);
		}

		if (Funcion.ENTRADA_BOTON.equals(lstEntrada2Funcion.getValue())) {
			txtEntrada2Tiempo.setEnabled(false);
		}

		// Same rules as the input 1 function listener, applied to input 2.
		lstEntrada2Funcion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		
				if (newValue.toString().equals(Funcion.INACTIVA)) {
					txtEntrada2Canal.setEnabled(false);
					txtEntrada2Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.ENTRADA_BOTON)) {
					txtEntrada2Canal.setEnabled(true);
					txtEntrada2Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.ENTRADA_SENSOR)) {
					txtEntrada2Canal.setEnabled(true);
					txtEntrada2Tiempo.setEnabled(true);
				}
				
				lstEntrada2Funcion.setTitle(lstEntrada2Funcion.getEntries()[lstEntrada2Funcion.findIndexOfValue(newValue.toString())]);
				lstEntrada2Funcion.setValue(newValue.toString());
				entity.setEntrada2Funcion(getLocacionService().findFuncionEntrada(Integer.parseInt(newValue.toString())));
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();
				
				return backWillFinish = false;
				
			}
				
		});

		// Same channel handling as input 1: an IllegalArgumentException from the setter refuses
		// the edit.
		txtEntrada2Canal.setTitle(entity.getEntrada2Canal());
		txtEntrada2Canal.setText(entity.getEntrada2Canal());
		txtEntrada2Canal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				// As with the times, a channel the setter rejects shows its message and keeps the old value.
				try {
					entity.setEntrada2Canal(newValue.toString());
				} catch (IllegalArgumentException ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
					return false;
				}
				txtEntrada2Canal.setTitle(newValue.toString());
				txtEntrada2Canal.setText(newValue.toString());
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();

				return backWillFinish = false;
				
			}
				
		});

		// Same tenths display and validation as the input 1 time.
		txtEntrada2Tiempo.setTitle(String.valueOf(entity.getEntrada2Tiempo()/10.0) + " seg");
		txtEntrada2Tiempo.setText(String.valueOf(entity.getEntrada2Tiempo()/10.0));
		txtEntrada2Tiempo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					
				try {
					entity.setEntrada2Tiempo(newValue.toString());
					entity.setModo(getLocacionService().findModo(3));
					entity.setNoSincronizada();

					txtEntrada2Tiempo.setTitle(String.valueOf(entity.getEntrada2Tiempo()/10.0) + " seg");
					txtEntrada2Tiempo.setText(String.valueOf(entity.getEntrada2Tiempo()/10.0));

					return backWillFinish = false;
				} catch (Exception ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
				}
					
				return false;

			}
				
		});
		
		// The outputs use their own list of FuncionSalida and their own entry arrays. The ids "2"
		// and "3" mean different functions here than for the inputs.
		List <FuncionSalida> funcionSalidaList = getLocacionService().findFuncionesSalida();

        String[] funcionesSalida = new String[funcionSalidaList.size()];
        String[] valuesSalida = new String[funcionSalidaList.size()];
		for (int i = 0; i < funcionSalidaList.size(); i++) {
			funcionesSalida[i] = funcionSalidaList.get(i).getNombre();
			valuesSalida[i] = String.valueOf(funcionSalidaList.get(i).getId());
		}

		// As with the inputs, a missing function clears the title and value, which leaves both
		// output fields untouched.
		if (entity.getSalida1Funcion() != null) {
			lstSalida1Funcion.setTitle(entity.getSalida1Funcion().getNombre());
			lstSalida1Funcion.setValue(String.valueOf(entity.getSalida1Funcion().getId()));
		} else {
			lstSalida1Funcion.setTitle((String) null);
			lstSalida1Funcion.setValue((String) null);
		}
		lstSalida1Funcion.setEntries(funcionesSalida);
		lstSalida1Funcion.setEntryValues(valuesSalida);
        
		// For outputs, the siren id "3" disables only the time field, while the lock id "2" leaves
		// both enabled.
		if (Funcion.INACTIVA.equals(lstSalida1Funcion.getValue())) {
			txtSalida1Canal.setEnabled(false);
			txtSalida1Tiempo.setEnabled(false);
		}

		if (Funcion.SALIDA_SIRENA.equals(lstSalida1Funcion.getValue())) {
			txtSalida1Tiempo.setEnabled(false);
		}

		// Output version of the function listener. It compares against SALIDA_SIRENA and
		// SALIDA_CERRADURA and fetches a FuncionSalida.
		lstSalida1Funcion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		
				if (newValue.toString().equals(Funcion.INACTIVA)) {
					txtSalida1Canal.setEnabled(false);
					txtSalida1Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.SALIDA_SIRENA)) {
					txtSalida1Canal.setEnabled(true);
					txtSalida1Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.SALIDA_CERRADURA)) {
					txtSalida1Canal.setEnabled(true);
					txtSalida1Tiempo.setEnabled(true);
				}
				
				lstSalida1Funcion.setTitle(lstSalida1Funcion.getEntries()[lstSalida1Funcion.findIndexOfValue(newValue.toString())]);
				lstSalida1Funcion.setValue(newValue.toString());
				entity.setSalida1Funcion(getLocacionService().findFuncionSalida(Integer.parseInt(newValue.toString())));
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();
				
				return backWillFinish = false;
				
			}
				
		});

		// Same channel handling as the inputs, applied to output 1.
		txtSalida1Canal.setTitle(entity.getSalida1Canal());
		txtSalida1Canal.setText(entity.getSalida1Canal());
		txtSalida1Canal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
								
				// As with the times, a channel the setter rejects shows its message and keeps the old value.
				try {
					entity.setSalida1Canal(newValue.toString());
				} catch (IllegalArgumentException ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
					return false;
				}
				txtSalida1Canal.setTitle(newValue.toString());
				txtSalida1Canal.setText(newValue.toString());
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();

				return backWillFinish = false;
				
			}
				
		});

		// Output 1 time uses the same divide-by-ten display and catch-all validation as the input
		// times.
		txtSalida1Tiempo.setTitle(String.valueOf(entity.getSalida1Tiempo()/10.0) + " seg");
		txtSalida1Tiempo.setText(String.valueOf(entity.getSalida1Tiempo()/10.0));
		txtSalida1Tiempo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				try {
					entity.setSalida1Tiempo(newValue.toString());
					entity.setModo(getLocacionService().findModo(3));
					entity.setNoSincronizada();

					txtSalida1Tiempo.setTitle(String.valueOf(entity.getSalida1Tiempo()/10.0) + " seg");
					txtSalida1Tiempo.setText(String.valueOf(entity.getSalida1Tiempo()/10.0));

					return backWillFinish = false;
				} catch (Exception ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
				}
					
				return false;

			}
				
		});

		// Output 2 repeats the output 1 setup with the same entry arrays and rules.
		if (entity.getSalida2Funcion() != null) {
			lstSalida2Funcion.setTitle(entity.getSalida2Funcion().getNombre());
			lstSalida2Funcion.setValue(String.valueOf(entity.getSalida2Funcion().getId()));
		} else {
			lstSalida2Funcion.setTitle((String) null);
			lstSalida2Funcion.setValue((String) null);
		}
		lstSalida2Funcion.setEntries(funcionesSalida);
		lstSalida2Funcion.setEntryValues(valuesSalida);
        
		if (Funcion.INACTIVA.equals(lstSalida2Funcion.getValue())) {
			txtSalida2Canal.setEnabled(false);
			txtSalida2Tiempo.setEnabled(false);
		}

		if (Funcion.SALIDA_SIRENA.equals(lstSalida2Funcion.getValue())) {
			txtSalida2Tiempo.setEnabled(false);
		}

		// Same rules as the output 1 function listener, applied to output 2.
		lstSalida2Funcion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		
				if (newValue.toString().equals(Funcion.INACTIVA)) {
					txtSalida2Canal.setEnabled(false);
					txtSalida2Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.SALIDA_SIRENA)) {
					txtSalida2Canal.setEnabled(true);
					txtSalida2Tiempo.setEnabled(false);
				}

				if (newValue.toString().equals(Funcion.SALIDA_CERRADURA)) {
					txtSalida2Canal.setEnabled(true);
					txtSalida2Tiempo.setEnabled(true);
				}
				
				lstSalida2Funcion.setTitle(lstSalida2Funcion.getEntries()[lstSalida2Funcion.findIndexOfValue(newValue.toString())]);
				lstSalida2Funcion.setValue(newValue.toString());
				entity.setSalida2Funcion(getLocacionService().findFuncionSalida(Integer.parseInt(newValue.toString())));
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();

				return backWillFinish = false;
				
			}
				
		});

		// Same channel handling as the other channels, applied to output 2.
		txtSalida2Canal.setTitle(entity.getSalida2Canal());
		txtSalida2Canal.setText(entity.getSalida2Canal());
		txtSalida2Canal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
								
				// As with the times, a channel the setter rejects shows its message and keeps the old value.
				try {
					entity.setSalida2Canal(newValue.toString());
				} catch (IllegalArgumentException ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
					return false;
				}
				txtSalida2Canal.setTitle(newValue.toString());
				txtSalida2Canal.setText(newValue.toString());
				entity.setModo(getLocacionService().findModo(3));
				entity.setNoSincronizada();

				return backWillFinish = false;
				
			}
				
		});

		// Same tenths display and validation as the other times.
		txtSalida2Tiempo.setTitle(String.valueOf(entity.getSalida2Tiempo()/10.0) + " seg");
		txtSalida2Tiempo.setText(String.valueOf(entity.getSalida2Tiempo()/10.0));
		txtSalida2Tiempo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					
				try {
					entity.setSalida2Tiempo(newValue.toString());
					entity.setModo(getLocacionService().findModo(3));
					entity.setNoSincronizada();

					txtSalida2Tiempo.setTitle(String.valueOf(entity.getSalida2Tiempo()/10.0) + " seg");
					txtSalida2Tiempo.setText(String.valueOf(entity.getSalida2Tiempo()/10.0));

					return backWillFinish = false;
				} catch (Exception ex) {
					showValidationMessage(ex.getMessage(), Toast.LENGTH_SHORT);
				}
					
				return false;

			}
				
		});
			
	}
	
	/**
	 * The action-bar up arrow is routed through onBackPressed, so it takes the same
	 * validate-and-save path as the hardware back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
	    case android.R.id.home:
	    	onBackPressed();
	    	return true;
	    default:
	    	return false;
	    }
	}
	
	/**
	 * First back press: validate, then save and leave if valid; otherwise the alert is shown and
	 * the activity stays. A second press with no edit in between leaves without saving, discarding
	 * the in-memory changes.
	 */
	@Override
	public void onBackPressed() {
		if (backWillFinish) {
			super.onBackPressed();
			return;
		}
		if (validatePuerta()) {
			// The service persists the whole entity only once both pairs have passed the check.
			getLocacionService().updatePuerta(entity);
			super.onBackPressed();
			return;
		}
		// The alert from validatePuerta is already showing, so the next press takes the early exit
		// above unless an edit resets the flag.
		backWillFinish = true;
	}

	/**
	 * Validaciones coherentes (excepto las inactivas):
	 *    Puerta.Entrada1Funcion igual a Puerta.Entrada2Funcion con el mismo canal o canal "*" es invalido
	 *    Puerta.Salida1Funcion igual a Puerta.Salida2Funcion con el mismo canal o canal "*" es invalido
	 */
	private boolean validatePuerta() {

		// Inactive is detected here by the function's name "Inactiva", not by the id the UI uses.
		// For example, both inputs set to the sensor function, with channels "*" and "4", fail
		// because a "*" channel clashes with any channel.
		if (!entity.getEntrada1Funcion().getNombre().equals("Inactiva") && !entity.getEntrada2Funcion().getNombre().equals("Inactiva") && entity.getEntrada1Funcion().equals(entity.getEntrada2Funcion()) && (entity.getEntrada1Canal().equals(entity.getEntrada2Canal()) || entity.getEntrada1Canal().equals("*") || entity.getEntrada2Canal().equals("*"))) {
			showAlertDialog(getString(R.string.puerta_validation_FuncionEntradaRepetida));
			return false;
		}
		// Same rule for the outputs: equal non-inactive functions conflict on an identical channel
		// or when either channel is "*".
		if (!entity.getSalida1Funcion().getNombre().equals("Inactiva") && !entity.getSalida2Funcion().getNombre().equals("Inactiva") && entity.getSalida1Funcion().equals(entity.getSalida2Funcion()) && (entity.getSalida1Canal().equals(entity.getSalida2Canal()) || entity.getSalida1Canal().equals("*") || entity.getSalida2Canal().equals("*"))) {
			showAlertDialog(getString(R.string.puerta_validation_FuncionSalidaRepetida));
			return false;
		}
		// Reached only when neither pair conflicts.
		return true;		
	}

	/**
	 * Muestra un cartel de error
	 */
	private void showAlertDialog(String msg) {
	    // Builds a cancelable dialog whose single button has a no-op handler, so tapping it only
	    // dismisses the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.puerta_dialog_ValidarOpcionesAvanzadasTitulo));
	    builder.setMessage(msg);
	    builder.setIcon(R.drawable.cancel48);
	    builder.setCancelable(true);
	    builder.setPositiveButton("Aceptar",
	        new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int id) {}
	    });
	    AlertDialog alert = builder.create();
	    // show returns at once. The calling onBackPressed has already decided not to finish, so
	    // the dialog stays over this screen.
	    alert.show();		
	}

	/**
	 * Function ids as strings, matching the entry values built from the service's getId. INACTIVA
	 * is shared by both lists, while "2" and "3" have separate meanings for inputs and outputs.
	 */
	private class Funcion {
		static final String INACTIVA = "1";
		static final String ENTRADA_SENSOR = "2";
		static final String ENTRADA_BOTON = "3";
		/**
		 * These reuse the input values "2" and "3", but they are only compared against the output
		 * lists' values.
		 */
		static final String SALIDA_CERRADURA   = "2";
		static final String SALIDA_SIRENA      = "3";
	}

}
