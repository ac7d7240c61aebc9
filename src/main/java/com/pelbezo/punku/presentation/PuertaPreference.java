/*
 * Android preference screen for one door (Puerta) record: it reads ids from the intent extras,
 * loads the door through LocacionService and binds its name, MAC, Bluetooth key and mode to
 * preferences. Change listeners write edits into the shared `entity`, call setNoSincronizada and
 * switch btnSinc to the sinchronizered48 icon. The sync button saves the entity and hands it to
 * hlsp, which reports back through refreshList. A developer category is detached unless
 * PunkuApplication.DEVELOPER_MODE is set, with its preferences kept in aux fields. onCreate must
 * inflate R.xml.preference_puerta before initializeView, because every findPreference lookup
 * depends on it.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.infrastructure.bluetooth.HLSP;
import com.pelbezo.punku.infrastructure.bluetooth.IHLSP;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PuertaPreference extends BasePreferenceActivity<Puerta> implements IRefreshList {

	/**
	 * Read from the intent extras. It is forwarded to the registros and personas screens, and to
	 * PuertaListActivity after a delete confirmation.
	 */
	private int locacionId;
	/**
	 * Key used to load `entity`. It is also passed to OpcionesAvanzadasPreference and shown in
	 * txtIdBd, instead of entity.getId().
	 */
	private int puertaId;
	
	private LocacionService locacionService;
	/**
	 * Bluetooth helper created in onCreate. It is used by the sync, download and firmware actions
	 * and only ever read after that.
	 */
	private IHLSP hlsp;

	/**
	 * Preferences
	 */
	private PreferenceScreen scrPuerta;
	private PreferenceCategory catDesarrollo, catRelaciones;
	private EditTextPreference txtNombre, txtMac, txtIdBd, txtClaveBluetooth;
	private Preference btnMac, btnSinc, btnRegistros, btnBorrar, btnPersonas, btnBorrarRegistros, btnDescargarArchivos, btnFirmware;
	private ListPreference lstModo;
	
	/***
	 * Auxiliares para desactivar el parte desarrollo
	 */
	private PreferenceCategory auxDesarrollo;
	/**
	 * These hold the developer preferences while catDesarrollo is removed from the screen, so a
	 * later pass with developer mode on can add the same objects back.
	 */
	private EditTextPreference auxMac, auxIdBd;
	private Preference auxBorrarRegistros, auxDescargarArchivos, auxFirmware;
	
	/**
	 * These string constants are compared with lstModo values, which are modo ids converted with
	 * String.valueOf, so a modo with id 2 matches PORTON.
	 */
	public class Modos {
		public static final String PUERTA = "1";
		public static final String PORTON = "2";
		public static final String PERSONALIZADO = "3";
	}
	
	/**
	 * Built lazily on first use from the inherited DB helper, then reused for every later call in
	 * this activity.
	 */
	private LocacionService getLocacionService() {
		if (locacionService == null) {
			locacionService = new LocacionServiceImpl(this.getPunkuDBHelper());
		}
		return locacionService;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		addPreferencesFromResource(R.xml.preference_puerta);
		// Must be assigned before any click listener fires, since those listeners read the field
		// when clicked, not when they are registered.
		hlsp = new HLSP();
		
		initializeView();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void update() {
		getLocacionService().updatePuerta(entity);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void remove() {
		getLocacionService().removePuerta(entity);		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initializeView(){		
		
		// If the intent has no extras, b is null and the next line throws. Missing keys fall back
		// to 0 and false.
		Bundle b = getIntent().getExtras();
		locacionId = b.getInt("locacionId");
		puertaId = b.getInt("puertaId");
		isNew = b.getBoolean("isNew");	
		
		scrPuerta = (PreferenceScreen) findPreference("scrPuerta");
		catDesarrollo = (PreferenceCategory) findPreference("catDesarrollo");
		catRelaciones = (PreferenceCategory) findPreference("catRelaciones");		
		txtNombre = (EditTextPreference) findPreference("txtNombre");
		btnMac = findPreference("btnMac");
		txtClaveBluetooth = (EditTextPreference) findPreference("txtClaveBluetooth");
		lstModo = (ListPreference) findPreference("lstModo");
		btnSinc = findPreference("btnSinc");
		btnRegistros = findPreference("btnRegistros");
		btnBorrar = findPreference("btnBorrar");
		btnPersonas = findPreference("btnPersonas");
		txtMac = (EditTextPreference) findPreference("txtMac");
		btnBorrarRegistros = findPreference("btnBorrarRegistros");
		btnDescargarArchivos = findPreference("btnDescargarArchivos");
		btnFirmware = findPreference("btnFirmware");
		txtIdBd = (EditTextPreference) findPreference("txtIdBd");
		
		// Every binding below dereferences entity, so findPuerta has to return a record for
		// puertaId.
		entity = getLocacionService().findPuerta(puertaId);
		
		// With developer mode off, the category is stashed in the aux fields and removed, and
		// catDesarrollo becomes null so that activarCategoriaDesarrollo is skipped. With it on,
		// the stashed category is re-added only if it was removed earlier.
		if (!PunkuApplication.DEVELOPER_MODE) {
			if (catDesarrollo != null) {
				auxMac = txtMac;
				auxBorrarRegistros = btnBorrarRegistros;
				auxDescargarArchivos = btnDescargarArchivos;
				auxFirmware = btnFirmware;
				auxIdBd = txtIdBd;
				auxDesarrollo = catDesarrollo;
				
				scrPuerta.removePreference(catDesarrollo);
				catDesarrollo = null;
			}
		}
		else {
			if (catDesarrollo == null) {
				catDesarrollo = auxDesarrollo;
				txtMac = auxMac;
				btnBorrarRegistros = auxBorrarRegistros;
				btnDescargarArchivos = auxDescargarArchivos;
				btnFirmware = auxFirmware;
				txtIdBd = auxIdBd;
				
				scrPuerta.addPreference(catDesarrollo);
			}
		}

		setTitle(entity.getNombre());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Sets the icons from the door state. PUERTA_SINC_ERR marks sync only, PUERTA_PERSONAS_ERR
		// marks personas only, PUERTA_MASSIVE_ERR marks both, and any other state marks neither.
		switch(getLocacionService().getPuertaState(entity)) {
		case PUERTA_SINC_ERR:
			btnSinc.setIcon(R.drawable.sinchronizered48);
			btnPersonas.setIcon(R.drawable.group48);
			break;
		case PUERTA_PERSONAS_ERR:
			btnSinc.setIcon(R.drawable.sinchronize48);
			btnPersonas.setIcon(R.drawable.groupred48);
			break;
		case PUERTA_MASSIVE_ERR:
			btnSinc.setIcon(R.drawable.sinchronizered48);
			btnPersonas.setIcon(R.drawable.groupred48);
			break;
		default:
			btnSinc.setIcon(R.drawable.sinchronize48);
			btnPersonas.setIcon(R.drawable.group48);
			break;
		}
		
		txtNombre.setText(entity.getNombre());
		txtNombre.setTitle(entity.getNombre());
		// The name is the only field that is saved right away, via updatePuerta. The listener
		// returns false, so the framework does not store the value itself, and the code sets the
		// title and text by hand. On any exception, including a whitespace rejection, the previous
		// name is put back.
		txtNombre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newNombre) {

				String nombreAnterior = entity.getNombre();
				
				try {
					validarNombre(newNombre.toString());
					
					entity.setNombre(newNombre.toString());
					entity.setNoSincronizada();
					getLocacionService().updatePuerta(entity);
					
					txtNombre.setTitle(newNombre.toString());
					txtNombre.setText(newNombre.toString());
					setTitle(newNombre.toString());
					btnSinc.setIcon(R.drawable.sinchronizered48);
				}
				catch (Exception e) {
					entity.setNombre(nombreAnterior);
					showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
				}
				return false;
			}
		});
		
		btnMac.setTitle(entity.getDireccionMAC());
		btnMac.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// BluetoothPreference is opened only when the door has a name. It receives the
				// entity id rather than puertaId.
				if (entity.getNombre() != null) {
					Intent intent = new Intent(PuertaPreference.this, BluetoothPreference.class);
					intent.putExtra("puertaId", entity.getId());
					startActivity(intent);
				}
				else {
					showValidationMessage(getString(R.string.puerta_validation_NombreRequerido), Toast.LENGTH_SHORT);
				}
				return false;
			}
		});

		txtClaveBluetooth.setTitle(entity.getClaveBluetooth());
		txtClaveBluetooth.setText(entity.getClaveBluetooth());
		// The key is changed only in memory here. It reaches storage when btnSinc calls
		// updatePuerta or another save happens.
		txtClaveBluetooth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newClaveBluetooth) {
	
				try {
					entity.setClaveBluetooth(newClaveBluetooth.toString());
					entity.setNoSincronizada();
					
					txtClaveBluetooth.setTitle(entity.getClaveBluetooth());
					txtClaveBluetooth.setText(entity.getClaveBluetooth());
					btnSinc.setIcon(R.drawable.sinchronizered48);					
				}
				catch (Exception e) {
					showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
				}
				
				return false;
			}
		});

		
		// Fills two parallel arrays, display names as entries and id strings as values. Index i in
		// both refers to the same Modo.
		List<Modo> modoList = getLocacionService().findModos();
		String[] modos = new String[modoList.size()];
		String[] values = new String[modoList.size()];
		
		for (int i = 0; i < modoList.size(); i++) {
			modos[i] = modoList.get(i).getNombre();
			values[i] = String.valueOf(modoList.get(i).getId());
		}

		// A door without a modo gets no title and no selected value, so the list opens with
		// nothing selected.
		if (entity.getModo() != null) {
			lstModo.setTitle(entity.getModo().getNombre());
			lstModo.setValue(String.valueOf(entity.getModo().getId()));
		}
		else {
			lstModo.setTitle(null);
			lstModo.setValue(null);
		}
		lstModo.setEntries(modos);
		lstModo.setEntryValues(values);
		lstModo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
			public boolean onPreferenceChange(Preference preference, Object newModo) {
								
				// Modos.PUERTA and Modos.PORTON overwrite both inputs and both outputs with fixed
				// presets. Any other value, such as Modos.PERSONALIZADO, keeps the current input and
				// output settings.
				if(newModo.toString().equals(Modos.PUERTA)) {
					
					entity.setEntrada1Funcion(getLocacionService().findFuncionEntrada(3));
					entity.setEntrada1Canal("*");
					entity.setEntrada1Tiempo("0");
					
					entity.setEntrada2Funcion(getLocacionService().findFuncionEntrada(2));
					entity.setEntrada2Canal("*");
					entity.setEntrada2Tiempo("60");
					
					entity.setSalida1Funcion(getLocacionService().findFuncionSalida(3));
					entity.setSalida1Canal("*");
					entity.setSalida1Tiempo("0");
					
					entity.setSalida2Funcion(getLocacionService().findFuncionSalida(2));
					entity.setSalida2Canal("*");
					entity.setSalida2Tiempo("3");
				}
				
				if(newModo.toString().equals(Modos.PORTON)) {
					
					entity.setEntrada1Funcion(getLocacionService().findFuncionEntrada(3));
					entity.setEntrada1Canal("1");
					entity.setEntrada1Tiempo("0");
					
					entity.setEntrada2Funcion(getLocacionService().findFuncionEntrada(1));
					entity.setEntrada2Canal("*");
					entity.setEntrada2Tiempo("0");
					
					entity.setSalida1Funcion(getLocacionService().findFuncionSalida(2));
					entity.setSalida1Canal("1");
					entity.setSalida1Tiempo("1");
					
					entity.setSalida2Funcion(getLocacionService().findFuncionSalida(2));
					entity.setSalida2Canal("2");
					entity.setSalida2Tiempo("1");
				}
				
				// newModo always comes from the entry values set above, so findIndexOfValue finds
				// it and the array index is valid.
				lstModo.setTitle(lstModo.getEntries()[lstModo.findIndexOfValue(newModo.toString())]);
				lstModo.setValue(newModo.toString());
				// The new Modo is looked up by parsing the value string back to an int. Like the
				// other edits, it stays unsaved until sync.
				entity.setModo(getLocacionService().findModo(Integer.parseInt(newModo.toString())));
				entity.setNoSincronizada();
								
				btnSinc.setIcon(R.drawable.sinchronizered48);
			
				return false;
			}
		});
		
		// The entity is saved before it is sent. Passing this as the IRefreshList callback lets
		// hlsp update the sync icon through refreshList. Any exception from either step is shown
		// as a toast.
		btnSinc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					getLocacionService().updatePuerta(entity);
					hlsp.sincronizarPuerta(PuertaPreference.this, entity, PuertaPreference.this);
				}
				catch(Exception e) {
					showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
				}
				return false;
			}
		});
		
		// Both child screens get the location id and the door id, so they can scope their data to
		// this door.
		btnRegistros.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PuertaPreference.this, RegistroListActivity.class);
				intent.putExtra("locacionId", locacionId);
				intent.putExtra("puertaId", entity.getId());
				startActivity(intent);
				return false;
			}
		});

		// Only opens a confirmation dialog. The actual work happens in the dialog's positive
		// button.
		btnBorrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showAlertDialog();
				return false;
			}
		});
		
		btnPersonas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PuertaPreference.this, Puerta_PersonasAsociadas.class);
				intent.putExtra("locacionId", locacionId);
				intent.putExtra("puertaId", entity.getId());
				startActivity(intent);
				return false;
			}
		});
		
		// Listeners are attached only when the developer category is on screen, because its
		// preference fields are only guaranteed to be found then.
		if (catDesarrollo != null) {
			try {
				activarCategoriaDesarrollo();
			}
			catch(Exception e) {
				showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.puerta_preference_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
		
		// Returning true marks the item as handled. Unknown ids return false, so the menu system
		// can handle them elsewhere.
		switch (item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
        	value = true;
            break;
        case R.id.menuItemOpcionesAvanzadas:
        	Intent intent = new Intent(PuertaPreference.this, OpcionesAvanzadasPreference.class);
        	intent.putExtra("puertaId", puertaId);
        	startActivity(intent);
        	value = true;
            break;
        case R.id.menuItemAjustes:
        	Intent intentAjustes = new Intent(PuertaPreference.this, AjustesPreference.class);
        	startActivity(intentAjustes);
        	value = true;
            break;
        case R.id.menuItemAyuda:
        	Intent intentAyuda = new Intent(PuertaPreference.this, AyudaPreference.class);
        	startActivity(intentAyuda);
        	value = true;
            break;            
        default:
        	value = false;
        	break;
    }
	    
    return value;
	}

	/**
	 * Wires the developer-only preferences: MAC editing, clearing logs, file download, a firmware
	 * query and the read-only id display.
	 */
	@SuppressWarnings("deprecation")
	void activarCategoriaDesarrollo() throws Exception {
		
		txtMac.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newMac) {

				try {
					// The MAC is stored in upper case. Both txtMac and the visible btnMac title
					// are refreshed, so the two never disagree on screen.
					entity.setDireccionMAC(newMac.toString().toUpperCase());
					entity.setNoSincronizada();
					
					txtMac.setTitle(entity.getDireccionMAC());
					txtMac.setText(entity.getDireccionMAC());
					btnMac.setTitle(entity.getDireccionMAC());
					btnSinc.setIcon(R.drawable.sinchronizered48);
				}
				catch (Exception e) {
					showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
				}
				
				return false;
			}
		});
		
		btnBorrarRegistros.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		    	showAlertDialogBorrarRegistros();
				return false;
			}
		});
		
		btnDescargarArchivos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				hlsp.descargarArchivos(PuertaPreference.this, entity);
				return false;
			}
		});

		btnFirmware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A null return is treated as a failed Bluetooth connection. Otherwise the
				// returned version string becomes the button title.
				String firmwareVersion = hlsp.obtenerFirmware(PuertaPreference.this, entity);
				if (firmwareVersion != null) {
					btnFirmware.setTitle(firmwareVersion);
				}
				else {
					showValidationMessage(getString(R.string.puerta_error_ConexionBluetoothFallo), Toast.LENGTH_SHORT);
				}
				return false;
			}
		});
		
		txtIdBd.setTitle(getResources().getString(R.string.label_IdBd));
		// The id comes from the intent extra, not from the loaded entity.
		txtIdBd.setText(String.valueOf(puertaId));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void refreshList(boolean sync) {
		if (sync) {
			btnSinc.setIcon(R.drawable.sinchronize48);
		}
		else {
			btnSinc.setIcon(R.drawable.sinchronizered48);
		}
	}

	/**
	 * Rejects any whitespace character found by the \s pattern. For example, "Puerta 1" throws and
	 * "Puerta1" passes. Empty strings pass.
	 */
	private void validarNombre(String nombre) throws Exception {
		Pattern p = Pattern.compile("\\s");
		Matcher m = p.matcher(nombre);
		boolean espacios = m.find();
		
		if (espacios) {
			throw new Exception("El nombre no puede contener espacios.");
		}
	}
	
	private void showAlertDialog() {
		
		// Building the same dialog twice would show two stacked dialogs. Each call creates a fresh
		// builder, so it is only called from btnBorrar.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.puerta_dialog_BorrarTitulo));
		builder.setMessage(getString(R.string.puerta_dialog_BorrarMensaje));
		builder.setCancelable(true);
		builder.setPositiveButton("Aceptar",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        try { 
		                        	// Sets the inherited isDeleted flag and does not call remove
		                        	// here. It then returns to PuertaListActivity with CLEAR_TOP
		                        	// and NO_HISTORY and finishes this screen.
		                        	isDeleted = true;
									Intent intent = new Intent(PuertaPreference.this, PuertaListActivity.class);
									intent.putExtra("locacionId", locacionId);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(intent);
									finish();
		                        }
		                        catch(Exception e) {
		                        	Log.e(TAG, String.valueOf(e.getMessage()));
		                            dialog.cancel();
		                        }
		                    }
		                });

		builder.setNegativeButton("Cancelar",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Borra todos los registros del equipo. Seteamos el primer registro y
	 * el offset a 0.
	 */
	private void showAlertDialogBorrarRegistros() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.puerta_dialog_ConfirmarEliminarLogTitulo));
        builder.setMessage(getString(R.string.puerta_dialog_ConfirmarEliminarLogMensaje));
		builder.setCancelable(true);
		builder.setPositiveButton("Aceptar",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        try { 
		                        	// The records are deleted first. If removeRegistrosByPuerta
		                        	// throws, primerRegistro and offset are left as they were and
		                        	// nothing is saved.
		                        	getLocacionService().removeRegistrosByPuerta(entity.getId());
								
									entity.setPrimerRegistro(0);
									entity.setOffset(0);

									getLocacionService().updatePuerta(entity);
									
									showToast(getString(R.string.warning_OperacionExitosa));
		                        }
		                        catch(Exception e) {
		                        	Log.e(TAG, String.valueOf(e.getMessage()));
		                        	showToast(getString(R.string.error_ExcepcionDesconocida));
		                            dialog.cancel();
		                        }
		                    }
		                });

		builder.setNegativeButton("Cancelar",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Uses the application context with LENGTH_SHORT, so the toast is not bound to this activity's
	 * lifetime.
	 */
	public void showToast(String msg) {

		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}
}
