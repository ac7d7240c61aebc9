/*
 * Settings screen where the user picks a date range and confirms deleting the registros in it.
 * initializeView wires three preferences: a list of preset ranges that fills in both dates, and
 * two editable date fields that switch the list to its custom entry when edited. The confirm
 * button opens a dialog whose accept action converts both date texts with
 * TimeConversion.dateToUnix and starts LimpiarRegistrosAsyncTask. The database helper and
 * LocacionService are created lazily on first use, and the helper is released in onDestroy.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Pantalla para eliminar registros por rango de fechas
 */

public class LimpiarRegistrosPreference extends PreferenceActivity {
	private static final String TAG = "Punku/LimpiarRegistros";

	/**
	 * Set only by getPunkuDBHelper; non-null means a helper reference is held and must be released
	 * in onDestroy.
	 */
	private PunkuDBHelper punkuDBHelper;
	private LocacionService locacionService;
	
	
	private ListPreference lstRango;
	private EditTextPreference txtFechaInicial;
	private EditTextPreference txtFechaFinal;
	private Preference btnLimpiar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_limpiar_registros);

		initializeView();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (punkuDBHelper != null) {
			// Pairs with the single getHelper call in getPunkuDBHelper; clearing the field keeps a
			// second onDestroy path from releasing again.
			OpenHelperManager.releaseHelper();
			punkuDBHelper = null;
		}
	}
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
       	boolean handled = false;
       	
       	switch (item.getItemId()) {
       	case android.R.id.home:
       		// app icon in action bar clicked; go back
       		onBackPressed();
       		// Only the home item is consumed; other items return false.
       		handled = true;
       	default:
       		
       	}

       	return handled;
    }

	
	public void initializeView(){
		// The keys must match those in preference_limpiar_registros, and the casts assume those
		// preference types.
		lstRango = (ListPreference) findPreference("lstRango");
		txtFechaInicial = (EditTextPreference) findPreference("txtFechaInicial");
		txtFechaFinal = (EditTextPreference) findPreference("txtFechaFinal");
		
		btnLimpiar = findPreference("btnLimpiar");
		
    	// Setting the action bar and top title
		setTitle(getString(R.string.limpiar_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // lstRango
        String[] entries = {"1 Semana atrás", "2 Semanas atrás", "1 Mes atrás", "Este instante", "Personalizado"};
        // Each value is subtracted from TimeConversion.currentUnix() to derive the end date:
        // "604800" gives currentUnix() - 604800, "0" gives the current instant, and "1"
        // (Personalizado) gives one less than it.
        String[] entryValues = {"604800", "1209600", "2419200", "0", "1" };
        lstRango.setEntries(entries);
        lstRango.setEntryValues(entryValues);
        // The default is the two-week entry, matching the end date set further down.
        lstRango.setTitle(entries[1]);
        lstRango.setValue(entryValues[1]);
        
        lstRango.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            
            	// Returning false below tells the framework not to apply or persist the change, so
            	// the title and value are set here by hand.
            	lstRango.setTitle(lstRango.getEntries()[lstRango.findIndexOfValue(newValue.toString())]);
            	lstRango.setValue(newValue.toString());         	
         
            	// Choosing any preset resets the start date to 01/01/1970 00:00:00, so a preset
            	// covers everything up to its end date.
            	txtFechaInicial.setTitle("01/01/1970 00:00:00 (El orígen de los tiempos)");
                txtFechaInicial.setText("01/01/1970 00:00:00");
            	
            	// E.g. with "1209600" the end date becomes currentUnix() - 1209600, shown with the
            	// tag " (2 Semanas atrás)".
            	int time = TimeConversion.currentUnix() - Integer.valueOf(newValue.toString());
            	CharSequence timeTag = " (" + lstRango.getEntries()[lstRango.findIndexOfValue(newValue.toString())] + ")";
            	
            	txtFechaFinal.setTitle(TimeConversion.unixToDate(time) + timeTag);
            	txtFechaFinal.setText(TimeConversion.unixToDate(time));
            	
                return false;
            }
        });  

        // txtFechaInicial
        txtFechaInicial.setTitle("01/01/1970 00:00:00 (El orígen de los tiempos)");
        txtFechaInicial.setText("01/01/1970 00:00:00");
        txtFechaInicial.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// A manually entered date marks the range as custom by selecting the "1" entry;
            	// the text is stored as typed and parsed only when deletion is confirmed.
            	txtFechaInicial.setTitle(newValue.toString() + " (Personalizado)");
            	txtFechaInicial.setText(newValue.toString());
            	lstRango.setValue("1");
            	lstRango.setTitle(lstRango.getEntries()[lstRango.findIndexOfValue("1")]);
                
            	return false;
            }
        });
        
        // txtFechaFinal
        int time = TimeConversion.currentUnix() - Integer.valueOf(entryValues[1]);
    	
    	txtFechaFinal.setTitle(TimeConversion.unixToDate(time) + " (2 Semanas atrás)");
    	txtFechaFinal.setText(TimeConversion.unixToDate(time));
        
        txtFechaFinal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	txtFechaFinal.setTitle(newValue.toString() + " (Personalizado)");
            	txtFechaFinal.setText(newValue.toString());
            	lstRango.setValue("1");
            	lstRango.setTitle(lstRango.getEntries()[lstRango.findIndexOfValue("1")]);
            
            	return false;
            }
        });         
        
        // btnLimpiar
        btnLimpiar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	showAlertDialogBorrar();

            	return false;
            }
        });  
	}
	
	/**
	 * Creates the service on first use, so the database helper is opened only when a deletion is
	 * actually started.
	 */
	private LocacionService getLocacionService() {
        if (locacionService == null) {
            locacionService = new LocacionServiceImpl(getPunkuDBHelper());
        }

        return locacionService;
    }

    protected PunkuDBHelper getPunkuDBHelper() {
        if (punkuDBHelper == null) {
            punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
        }

        return punkuDBHelper;
    }
 
    /**
     * Shows the error with a button that does nothing beyond closing the dialog.
     */
    private void showAlertDialogError(String msg){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.limpiar_dialog_ErrorDatosNoValidosTitulo));
        builder.setMessage(msg);
        
        builder.setIcon(R.drawable.cancel48);
        
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                   
            }});
            
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showAlertDialogBorrar(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.limpiar_dialog_LimpiarRegistrosTitulo));
        builder.setMessage(getString(R.string.limpiar_dialog_LimpiarRegistrosMensaje));
             
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {  
            	try {
                		// Pasar tiempo a unix
						int fechaInicial = TimeConversion.dateToUnix(txtFechaInicial.getText());
						int fechaFinal = TimeConversion.dateToUnix(txtFechaFinal.getText());

                		// The task shows its own progress dialog on this activity and reports its
                		// result in a further dialog.
                		LimpiarRegistrosAsyncTask limpiarRegistrosAsyncTask = new LimpiarRegistrosAsyncTask(LimpiarRegistrosPreference.this, getLocacionService(), fechaInicial, fechaFinal);
                        limpiarRegistrosAsyncTask.execute();
						
				} catch (Exception e) {
					LimpiarRegistrosPreference.this.showAlertDialogError(e.getMessage());
				}
            	
            }});
        
        builder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                   
                        dialog.cancel();                          
            }});
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
}
