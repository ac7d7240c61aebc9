/*
 * A base for preference screens that edit one entity of type TEntity. Subclasses set entity, isNew
 * and isDeleted and implement initializeView, update and remove. onPause auto-saves through save,
 * which removes a deleted entity, updates an existing one, and updates a new one only when isValid
 * passes; errors are shown as a long toast. It shares the helper lifecycle and rotation handling
 * of the other bases and rebuilds its view on every restart.
 */
package com.pelbezo.punku.presentation;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public abstract class BasePreferenceActivity<TEntity extends Entity> extends PreferenceActivity {

	// Variables Globales ------------------------------------------------------------------------
	public static final String TAG="Punku/Preference"; 
	
	private PunkuDBHelper punkuDBHelper;

	protected TEntity entity;
	/**
	 * Subclasses set these flags: isNew delays saving until the entity is valid, and isDeleted
	 * turns the next save into a remove.
	 */
	protected boolean isNew = false;
	protected boolean isDeleted = false; 

	// Metodos Generales ------------------------------------------------------------------------
	protected PunkuDBHelper getPunkuDBHelper() {
		if (this.punkuDBHelper == null) {
			this.punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
		}
		return this.punkuDBHelper;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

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

	@Override
	protected void onPause() {
		// Metodo automatico de guardado
		this.save();  
		
		// Saving happens on every pause, including when another activity covers this one, and it
		// runs before the superclass pause.
		super.onPause();
	}

	// Metodos Propios para las clases hijas ------------------------------------------------------
	public void save() {
		try {
			// A null entity means there is nothing to save, so the method returns without calling
			// update or remove.
			if (entity != null) {
				if (!this.isDeleted) {
					if (this.isNew) {
						if (this.entity.isValid()) {
							// si es nuevo y esta OK, hace update
							this.update();
						}
					}
					else {
						// si es viejo, hace update
						this.update();
					}
				}
				else {
					// si fue borrado, borra
					this.remove();
				}
			}
		} 
		catch (Exception ex) {
			// Any exception from update, remove or isValid is shown to the user and logged, and is
			// not thrown further.
			this.showValidationMessage(ex.getMessage(), Toast.LENGTH_LONG);
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
	}    

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the view each time the activity returns from the stopped state.
		this.initializeView();
	}

	public abstract void initializeView();
	public abstract void update();
	public abstract void remove();

	// Metodos de notificacion -----------------------------------------------------------------
	public void showValidationMessage(String validationMessage, int duration) {
		Toast toast = Toast.makeText(this.getApplicationContext(), validationMessage, duration);
		toast.show();
	}
	
	public void showValidationMessages(List<String> validationMessages) {
		// Each message is prefixed with a newline and the first character is then dropped:
		// ["a","b"] gives "\na\nb", then "a\nb".
		String text = "";
		
		for (String item : validationMessages) {
			text += "\n" + item;
		}
		text = text.substring(1);
		
		Toast toast = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
}
