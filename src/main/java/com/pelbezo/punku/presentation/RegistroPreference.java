/*
 * Read-only detail screen for one access record, laid out from the preference_registro XML.
 * onCreate loads that layout and then calls initializeView. initializeView fetches the record by
 * the id in the intent extras and writes its date, time, event, person, location and door data
 * into the preference item titles. update and remove are empty, so nothing on this screen is
 * written back.
 */
package com.pelbezo.punku.presentation;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;

public class RegistroPreference extends BasePreferenceActivity<Registro> {

	/**
	 * Created on first use by getLocacionService from the activity's database helper, then reused.
	 */
	private LocacionService locacionService;
	
	private int registroId;
	private PreferenceCategory catDetallesPersona;
		
	// Campos de la pantalla
	private EditTextPreference txtFecha;
	private EditTextPreference txtHora;
	private EditTextPreference txtAcceso;
	
	private EditTextPreference txtNombreCompleto;
	private EditTextPreference txtDocumento;
	private EditTextPreference txtReferencia;
	private EditTextPreference txtNroTarjeta;
	
	private EditTextPreference txtNombreLocacion;
	private EditTextPreference txtNombrePuerta;
	private EditTextPreference txtDireccionMAC;

	private PreferenceScreen preferenceScreen;
			
	// Servicio del negocio
	private LocacionService getLocacionService() {
	  if (locacionService == null)
		  locacionService = new LocacionServiceImpl(getPunkuDBHelper());
	  
	  return locacionService;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_registro);
		
		// Inicia la vista.
		initializeView();
		
	}

	@Override
	public void update() {}

	@Override
	public void remove() {}

	@Override
	public void initializeView() {
		
		// Obtiene el identificador (PK) del registro a mostrar.
		registroId = getIntent().getExtras().getInt("registroId");		
		
		// Recupera la entidad desde la BD.
		entity = getLocacionService().findRegistro(registroId);
										
		// Asocia los objetos de cada item a una variable.		
		txtFecha = (EditTextPreference) findPreference("txtFecha");
		txtHora = (EditTextPreference) findPreference("txtHora");
		txtAcceso = (EditTextPreference) findPreference("txtAcceso");		
		
		txtNombreCompleto = (EditTextPreference) findPreference("txtNombreCompleto");
		txtDocumento = (EditTextPreference) findPreference("txtDocumento");
		txtReferencia = (EditTextPreference) findPreference("txtReferencia");
		txtNroTarjeta = (EditTextPreference) findPreference("txtNroTarjeta");
		
		txtNombreLocacion = (EditTextPreference) findPreference("txtNombreLocacion");
		txtNombrePuerta = (EditTextPreference) findPreference("txtNombrePuerta");
		txtDireccionMAC = (EditTextPreference) findPreference("txtDireccionMAC");
		
		preferenceScreen = getPreferenceScreen();
		catDetallesPersona = (PreferenceCategory) findPreference("catDetallesPersona");
		
		// When the card equals this literal, the person category is removed from the screen. The
		// person fields below are still filled but are no longer shown.
		if (entity.getTarjetaPersona().equals("00000000")) {
			// TODO: Tengo que borrar todo??
			preferenceScreen.removePreference(catDetallesPersona);
		}
		
		// The door comes from the record itself, not from the intent.
		Puerta puerta = entity.getPuerta();
		
		// Título de la actividad.
		setTitle(puerta.getNombre());
		
		// Agrega el boton up/home
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The date and time are cut by position from one formatted string: the first ten
		// characters are the date and characters 11 to 18 are the time. So a value shaped like
		// YYYY-MM-DD hh:mm:ss gives YYYY-MM-DD and hh:mm:ss. A string shorter than 19 characters
		// throws StringIndexOutOfBoundsException.
		String dia = TimeConversion.day(entity.getFechaEvento());
		String fecha = TimeConversion.unixToDate(entity.getFechaEvento()).substring(0, 10);
		String hora = TimeConversion.unixToDate(entity.getFechaEvento()).substring(11, 19);
		
		txtFecha.setTitle(dia + " "  + fecha);
		txtHora.setTitle(hora);
		txtAcceso.setTitle(parseEventName(entity.getNombreEvento()));
		
		// Each missing person field shows the unknown-person label rather than an empty title.
		if (entity.getNombrePersona() != null) txtNombreCompleto.setTitle(entity.getNombrePersona());
		else txtNombreCompleto.setTitle(getString(R.string.persona_label_Desconocido));

		if (entity.getDocumentoPersona() != null) txtDocumento.setTitle(entity.getDocumentoPersona());
		else txtDocumento.setTitle(getString(R.string.persona_label_Desconocido));
		
		if (entity.getReferenciaPersona() != null) txtReferencia.setTitle(entity.getReferenciaPersona());
		else txtReferencia.setTitle(getString(R.string.persona_label_Desconocido));
		
		txtNroTarjeta.setTitle(entity.getTarjetaPersona());
		// The card number and the MAC address are also set as the edit text, so opening either
		// item shows the same value as its title.
		txtNroTarjeta.setText(entity.getTarjetaPersona());
		txtNombreLocacion.setTitle(entity.getLocacion().getNombre());
		
		txtNombrePuerta.setTitle(puerta.getNombre());
			
		txtDireccionMAC.setTitle(puerta.getDireccionMAC());
		txtDireccionMAC.setText(puerta.getDireccionMAC());

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the home button is handled; every other item returns false so the framework can
		// deal with it.
		boolean retValue = false;
		
		switch (item.getItemId()){

		case android.R.id.home:		
			onBackPressed();
			retValue = true;
			break;
		}
		
		return retValue;
	}
	
	private String parseEventName(String eventName) {
		
		// Turns an event code into a Spanish label by exact match, so "DENEG" gives "Denegado". An
		// unknown code gives "ERROR".
		return (eventName.equals("INGRE") ? "Ingreso" : 
				(eventName.equals("NOING") ? "No ingreso" :
				(eventName.equals("ABIER") ? "Dejo abierto" :
				(eventName.equals("DENEG") ? "Denegado" : 
				(eventName.equals("FORZA") ? "Forzado" : 
				(eventName.equals("CERRA") ? "Cerrado" : 
				("ERROR"))))))) ;				
	}
}
