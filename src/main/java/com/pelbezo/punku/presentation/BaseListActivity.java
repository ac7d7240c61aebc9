/*
 * A list-screen base that shares one lazily obtained database helper between its lazily built
 * location and user services. It releases the helper in onDestroy and locks portrait in onStart
 * unless rotation is enabled. It also saves a start screen on the Usuario returned by findUsuario,
 * in the form "activityClass;locacionId". setPantallaInicio writes that string, and goHome reads
 * it back, resolves the class by name and launches it with the location id as an extra.
 */
package com.pelbezo.punku.presentation;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BaseListActivity extends ListActivity {

	// Variables Globales ------------------------------------------------------------------------
	private PunkuDBHelper punkuDBHelper;
	private LocacionService locacionService;
	private UsuarioService usuarioService;
	
	// Getters y Setters ------------------------------------------------------------------------
	protected PunkuDBHelper getPunkuDBHelper() {
		if (this.punkuDBHelper == null) {
			// Paired with the single releaseHelper call in onDestroy; the services below reuse
			// this one instance.
			this.punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
		}
		return this.punkuDBHelper;
	}
	
	public LocacionService getLocacionService() {
		if (this.locacionService == null) {
			this.locacionService =  new LocacionServiceImpl(this.getPunkuDBHelper());
		}
		return this.locacionService;
	}

	public UsuarioService getUsuarioService() {
		if (this.usuarioService == null) {
			this.usuarioService =  new UsuarioServiceImpl(this.getPunkuDBHelper());
		}
		return this.usuarioService;
	}
	
	// Metodos Generales ------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Done in onStart rather than onResume; true lets orientation follow the system, and
		// false, the default, forces portrait.
		SharedPreferences settings = getSharedPreferences("Rotacion", MODE_PRIVATE);
		boolean rotar = settings.getBoolean("Rotacion", false);
		if (rotar) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.punkuDBHelper != null) {
			OpenHelperManager.releaseHelper();
			this.punkuDBHelper = null;
		}
	}

	public void goHome() {
		// Obtiene el ultimo home visitado grabado en la tabla usuario
		Usuario usuario = this.getUsuarioService().findUsuario();

		if (usuario != null &&  DomainObjectUtils.textHasContent(usuario.getPantallaInicio())){
			// For example "com.pelbezo.punku.presentation.LocacionListActivity;3" splits into the
			// class name and "3", which becomes locacionId 3.
			String[] cads = usuario.getPantallaInicio().split(";");
			Class<?> homeActivityClass = null;
			
			try {
				// An unknown class name leaves homeActivityClass null, so goHome quietly does
				// nothing.
				homeActivityClass = Class.forName(cads[0]);
			} catch (ClassNotFoundException e) {
			}
			
			if (homeActivityClass != null) {
				// Obtiene la locacion
				int locacionId = cads.length > 1 ? Integer.parseInt(cads[1]) : 0;
				// If the saved location no longer exists, or none was saved, the stored start screen
				// is cleared instead of launching anything.
				Locacion locacion = this.getLocacionService().findLocacion(locacionId);

				// The id is passed as the int extra "locacionId", so the started activity reads it
				// back as an int.
				if (locacion != null){				
					Intent intent = new Intent(this, homeActivityClass);
					// Pasa x intent el Id de la locacion seleccionada
					intent.putExtra("locacionId", locacionId);
					this.startActivity(intent);
				}
				else{
					// Borra lo grabado en la tabla usuario
					usuario.setPantallaInicio(null);
					// The field is already set, because getUsuarioService ran at the start of this
					// method.
					this.usuarioService.updateUsuario(usuario);
				}
			}
		}
	}

	/**
	 * A null homeActivity stores null, which clears the start screen. A null locacionId stores
	 * only the class name. ("X", "3") stores "X;3".
	 */
	public void setPantallaInicio(String homeActivity, String locacionId){		
		String pantallaInicio = null;
		
		// Arma la cadena a guardar concatenan el nombre de la Activity y el Id de la Locacion.
		if (homeActivity != null) {
			pantallaInicio = homeActivity;
			if (locacionId != null) {
				pantallaInicio += ";" + locacionId;
			}
		}
			
		Usuario usuario = this.getUsuarioService().findUsuario();
		if (usuario != null) {
			usuario.setPantallaInicio(pantallaInicio);
			// The field is set, because getUsuarioService ran just above.
			this.usuarioService.updateUsuario(usuario);
		}
		else{
			// With no user yet, a new one is created that holds only the start screen.
			Usuario nuevoUsuario = new Usuario();
			nuevoUsuario.setPantallaInicio(pantallaInicio);
			this.usuarioService.addNewUsuario(nuevoUsuario);
		}						
	}
}
