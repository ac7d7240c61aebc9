/*
 * A help screen built from a preference XML. It binds four entries: one opens the FAQ, one
 * confirms a warnings setting, one exports sample people through Dropbox and one creates a sample
 * location. initializeView finds those entries by key and attaches click listeners, and each
 * listener except the FAQ one opens a confirmation dialog whose Accept button does the work. The
 * location and user services are created lazily and share one database helper, which onDestroy
 * releases. onResume applies the stored rotation setting each time the screen returns.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AyudaPreference extends PreferenceActivity {

	// Variables Globales ---------------------------------------------------------------------------------
	private static final String TAG="Punku/Help";
	
	/**
	 * Rebuilt by createDropboxAPIAgent on every click of the people entry and handed to the export
	 * task; it stays null until that first click.
	 */
	private DropboxAPIAgent dropboxAPIAgent;
	private LocacionService locacionService;
	/**
	 * Obtained on first use by getPunkuDBHelper; a non-null value means a helper reference is held
	 * and onDestroy must release it.
	 */
	private PunkuDBHelper punkuDBHelper;
	private UsuarioService usuarioService;

	private Preference btnFaq;
	private Preference btnAdvertencias;
	private Preference btnPersonas;
	private Preference btnLocacion;

	// Metodos Generales ---------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before initializeView, because findPreference can only find entries once the
		// XML has been inflated.
		addPreferencesFromResource(R.xml.preference_ayuda);

		initializeView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.punkuDBHelper != null) {
			// OpenHelperManager counts references, so each getHelper needs one releaseHelper; the
			// null check means a helper that was never obtained is never released.
			OpenHelperManager.releaseHelper();
			this.punkuDBHelper = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When key "Rotacion" is true, orientation follows the system; the default of false locks
		// the screen to portrait. Reading it on every resume applies a change made on another
		// screen.
		SharedPreferences settings = getSharedPreferences("Rotacion", MODE_PRIVATE);
		boolean rotar = settings.getBoolean("Rotacion", false);
		if (rotar) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
		switch (item.getItemId()) {
    	    case android.R.id.home:
    	        // app icon in action bar clicked; go back
    	        this.onBackPressed();
    	        // Only the action-bar home item is consumed; any other item returns false.
    	        result = true;
    	        break;
    	}
		return result;
	}
	
	// Metodos Propios --------------------------------------------------------------------------------------	
	public void initializeView() {
		// The keys must match those in preference_ayuda, or the listener calls below fail on a
		// null preference.
		btnFaq = this.findPreference("btnFaq");    	
		btnAdvertencias = this.findPreference("btnAdvertencias");
    	btnPersonas = this.findPreference("btnPersonas");
    	btnLocacion = this.findPreference("btnLocacion");
    	
        this.setTitle(this.getString(R.string.ayuda_title));
        
        //set the icon on the left side of 'action bar' enabled
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

    	btnFaq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    		    Intent myIntent = new Intent(AyudaPreference.this, FAQActivity.class);
    		    AyudaPreference.this.startActivity(myIntent);
    			// Returning false leaves the click unconsumed, so the preference's default click
    			// handling still runs; the other three listeners do the same.
    			return false;
    		}
    	});

    	btnAdvertencias.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			showAlertDialogAdvertencias();
    			return false;
    		}
    	});

    	btnPersonas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			// The agent is built before the dialog opens, so it uses the Dropbox token stored
    			// at click time; the dialog's Accept button passes it to the export task.
    			createDropboxAPIAgent();

    			showAlertDialogPersonasEjemplo();
    			return false;
    		}
    	});

    	btnLocacion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference) {
    			showAlertDialogLocacionEjemplo();
    			return false;
    		}
    	});
	}

	
	// Getters y Setters -----------------------------------------------------------------------------------
	private LocacionService getLocacionService() {
		if (this.locacionService == null) {
			// Built lazily on the shared helper, so the helper is obtained only when a service is
			// first needed.
			this.locacionService =  new LocacionServiceImpl(this.getPunkuDBHelper());
		}
		return this.locacionService;
	}

	protected PunkuDBHelper getPunkuDBHelper() {
		if (this.punkuDBHelper == null) {
			this.punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
		}
		return this.punkuDBHelper;
	}
	
	private UsuarioService getUsuarioService() {
		if (this.usuarioService == null) {
			this.usuarioService =  new UsuarioServiceImpl(this.getPunkuDBHelper());
		}
		return this.usuarioService;
	}

	// Metodos privados ------------------------------------------------------------------------------------
	private void createDropboxAPIAgent(){
		// If a Usuario exists, the agent is given its stored Dropbox access token; otherwise it is
		// built with only this activity.
		Usuario usuario = this.getUsuarioService().findUsuario();
		if (usuario != null) {
			dropboxAPIAgent = new DropboxAPIAgent(usuario.getDropboxAccessTokenKey(), this);
		}
		else{
			dropboxAPIAgent = new DropboxAPIAgent(this);
		}
	}
	
	private void showAlertDialogAdvertencias() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.ayuda_dialog_ConfirmarAdvertenciasTitulo));
		builder.setMessage(this.getString(R.string.ayuda_dialog_ConfirmarAdvertenciasMensaje));
		builder.setCancelable(true);
		// Accept stores true under ADVERTENCIA_EDITAR_PERSONA and confirms with a toast; Cancel
		// only closes the dialog.
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setAdvertenciaEditar(true);
				showToast(AyudaPreference.this.getString(R.string.ayuda_warning_ConfirmarAdvertencias));
			}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showAlertDialogPersonasEjemplo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.ayuda_dialog_ConfirmarCrearPersonasDropboxTitulo));
		builder.setMessage(this.getString(R.string.ayuda_dialog_ConfirmarCrearPersonasDropboxMensaje));
		builder.setCancelable(true);
		// Add the buttons
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try{
					// The export runs in an AsyncTask, so the Dropbox work happens off the UI
					// thread; only failures while creating or starting the task reach this catch.
					ExportarEjemploAsyncTask exportarEjemploAsyncTask = new ExportarEjemploAsyncTask(dropboxAPIAgent);
					exportarEjemploAsyncTask.execute();
				} 
				catch (Exception ex) {
					Log.e(TAG, String.valueOf(ex.getMessage()));
					dialog.cancel();
				}
			}
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showAlertDialogLocacionEjemplo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AyudaPreference.this);
		builder.setTitle(AyudaPreference.this.getString(R.string.ayuda_dialog_ConfirmarCrearLocacionTitulo));
		builder.setMessage(AyudaPreference.this.getString(R.string.ayuda_dialog_ConfirmarCrearLocacionMensaje));
		builder.setCancelable(true);
		builder.setPositiveButton("Aceptar",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	try {
			        		int unixTime;
							Random rand = new Random();
							Persona persona;
							ArrayList<Persona> personas = new ArrayList<Persona>();
							// Row i gives the event name for the i-th sample record; only column 1
							// is read.
							String [][] accesos = {
									{"0","INGRE"},
									{"1","NOING"},
									{"2","ABIER"},
									{"3","DENEG"},
									{"4","FORZA"},
									{"5","CERRA"}
								}; 
							// Row i gives the surname and first name of the i-th sample person.
							String [][] nombres = {
									{"Cortazar","Julio"},
									{"Bioi Casares","Adolfo"},
									{"Borges","Jorge Luis"},
									{"Arlt","Roberto"},
									{"Soriano","Osvaldo"},
									{"Sabato","Ernesto"}
								}; 
			            		// All sample data goes on the first location returned, or on a new
			            		// one if none exist.
			            		List<Locacion> locaciones = AyudaPreference.this.getLocacionService().findLocaciones();
			            		
			            		Locacion locacion;
			            		// Si no hay ninguna locacion, crea una.
			            		if (locaciones.isEmpty()) {
			            			locacion = new Locacion();
			            			// The default name includes getId(), so the location is added
			            			// first to get its id, then given its defaults and updated to
			            			// store them.
			            			AyudaPreference.this.getLocacionService().addNewLocacion(locacion);
			                		AyudaPreference.this.setDefaultLocacion(locacion);
			                		AyudaPreference.this.getLocacionService().updateLocacion(locacion);
			            		}
			            		else{
			            			// Crea la puerta sobre la primer locacion.
			            			locacion = locaciones.get(0);
			            		}
	
			            		Puerta puerta = new Puerta(locacion);
		            			// The door follows the same add, set defaults and update order,
		            			// because its name and MAC string are built from its id.
		            			AyudaPreference.this.getLocacionService().addNewPuerta(puerta);
		                		AyudaPreference.this.setDefaultPuerta(puerta);
		                		AyudaPreference.this.getLocacionService().updatePuerta(puerta);
		                		
			            		// Crea las personas.
			            		for (int i = 0; i < 6; i++) {
			            			persona = new Persona(locacion);
			            		    // Added before its fields are set, because the document and
			            		    // card number come from the new id: id 7 gives "107" for both.
			            		    AyudaPreference.this.getLocacionService().addNewPersona(persona);

			            		    persona.setApellido(nombres[i][0]);
			            		    persona.setNombre(nombres[i][1]);
					        		persona.setDocumento(String.valueOf(persona.getId()+100));
					        		persona.setReferencia("Ejemplo");
					        		persona.setNroTarjeta(String.valueOf(persona.getId()+100));
			                		AyudaPreference.this.getLocacionService().updatePersona(persona);
			                		personas.add(persona);
			            		}

			            		// Crea un registro de evento por cada persona
			            		for (int i = 0; i < 6; i++) {
			            			// Each event is placed a random 0 to 995 before currentUnix(); the
			            			// offset is i modulo 6, so no two events share the door's time.
			            			unixTime = TimeConversion.currentUnix() - rand.nextInt(166) * 6 - i;
			        				// Record i pairs person i with event name accesos[i][1] and
			        				// copies the person's name, document, reference and card
			        				// number as values. Its time is given both as a Unix value and
			        				// as formatted text.
			        				Registro registro = new Registro(locacion, puerta);
			        				registro.setNombreEvento(accesos[i][1]);
			        				registro.setFechaEvento(unixTime);
			        				registro.setFechaEventoFormato(TimeConversion.unixToDate(unixTime));
			        				registro.setNombrePersona(personas.get(i).getNombreCompleto());
			        				registro.setDocumentoPersona(personas.get(i).getDocumento());
			        				registro.setReferenciaPersona(personas.get(i).getReferencia());
			        				registro.setTarjetaPersona(personas.get(i).getNroTarjeta());		        				
			        				AyudaPreference.this.getLocacionService().addNewRegistro(registro);
			            		}
			            		
			            		// Only after every record is added does it confirm, open the
			            		// location list and send the success events.
			            		AyudaPreference.this.showToast(AyudaPreference.this.getString(R.string.ayuda_warning_LocacionEjemploCreada));
	
			    				Intent intent = new Intent(AyudaPreference.this, LocacionListActivity.class);
			    			    AyudaPreference.this.startActivity(intent);

								// Success is tracked as result 1 followed by an "Ok" message. The
								// catch tracks result 0 with the failure text.
								PunkuApplication.trackEvent(PunkuApplication.UUID, "Locaci\u00f3nEjemplo", "Resultado", 1);
							    PunkuApplication.trackEvent(PunkuApplication.UUID, "Locaci\u00f3nEjemplo", "Mensaje|" + "Ok", 0);
			        	} 
			        	catch (Exception ex) {
			        		// notifica el evento.
							PunkuApplication.trackEvent(PunkuApplication.UUID, "Locaci\u00f3nEjemplo", "Resultado", 0);
						    // The same failure string is used for tracking and for the toast, and
						    // the exception message is logged.
						    PunkuApplication.trackEvent(PunkuApplication.UUID, "Locaci\u00f3nEjemplo", "Mensaje|" + AyudaPreference.this.getString(R.string.warning_OperacionFallida), 0);

			        		AyudaPreference.this.showToast(AyudaPreference.this.getString(R.string.warning_OperacionFallida));
							Log.e(TAG, String.valueOf(ex.getMessage()));
							dialog.cancel();
			        	}
			        }
			    }
			);
		builder.setNegativeButton("Cancelar",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			        }
			    }
			);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
   private void setDefaultLocacion(Locacion entity) {		
		// The name is the default name, then " Ej. ", then the id: id 4 gives "<default name> Ej.
		// 4". Technology type 1 is looked up through the service.
		entity.setNombre(this.getString(R.string.locacion_text_NombrePorDefecto) + " Ej. " + entity.getId());
		entity.setClave(this.getString(R.string.locacion_text_ClavePorDefecto));
		entity.setTipoTecnologia(this.getLocacionService().findTipoTecnologia(1));
	}
	
   private void setDefaultPuerta(Puerta entity) {		
       // The name and the MAC string both end with the door id, appended to fixed text. Each input
       // and output gets a function looked up by number, the channel "*" and a time string.
       entity.setNombre("Ejemplo " + entity.getId());
       entity.setClaveBluetooth(this.getString(R.string.puerta_text_ClaveBluetoothPorDefecto));
       entity.setDireccionMAC("20:13:09:24:16:5" + entity.getId());
       entity.setModo(this.getLocacionService().findModo(1));
  	 
       entity.setEntrada1Funcion(this.getLocacionService().findFuncionEntrada(3));
       entity.setEntrada1Canal("*");
       entity.setEntrada1Tiempo("0");

       entity.setEntrada2Funcion(this.getLocacionService().findFuncionEntrada(2));
       entity.setEntrada2Canal("*");
       entity.setEntrada2Tiempo("60");

       entity.setSalida1Funcion(this.getLocacionService().findFuncionSalida(3));
       entity.setSalida1Canal("*");
       entity.setSalida1Tiempo("0");

       entity.setSalida2Funcion(this.getLocacionService().findFuncionSalida(2));
       entity.setSalida2Canal("*");
       entity.setSalida2Tiempo("3");

       entity.setSincronizada();
	}
	
	/**
	 * Surname "Persona Ej." plus the id; the document and card number are id+100, as in the sample
	 * loop.
	 */
	private void setDefaultPersona(Persona entity) {		
		 entity.setApellido("Persona Ej." + entity.getId());
		 entity.setDocumento(String.valueOf(entity.getId()+100));
		 entity.setReferencia("Ejemplo");
		 entity.setNroTarjeta(String.valueOf(entity.getId()+100));
	}
	
	private void setAdvertenciaEditar(Boolean b) {
		// apply() writes the value to "MisPreferencias" asynchronously, without blocking the
		// dialog callback.
		SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("ADVERTENCIA_EDITAR_PERSONA", b); 
		editor.apply();
	}
	
	private void showToast(String warning) {
    	// Crea y muestra notificacion.
		Toast toast = Toast.makeText(PunkuApplication.getContext(), warning, Toast.LENGTH_SHORT);
		toast.show();
	}
	
}
