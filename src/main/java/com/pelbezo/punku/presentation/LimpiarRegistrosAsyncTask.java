/*
 * Deletes the registros whose dates fall between two integer timestamps. The constructor shows a
 * non-cancelable progress dialog, and doInBackground checks the range and calls
 * LocacionService.removeRegistrosByFecha. onPostExecute dismisses the progress dialog, shows a
 * success or error alert and sends analytics events. mErrorMsg and time are written in the
 * background step and read on the UI thread afterwards, and the task must be created on the UI
 * thread because the constructor shows a dialog.
 */
package com.pelbezo.punku.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

/**
 * Elimina los registros comprendidos en un rango de fechas
 */
public class LimpiarRegistrosAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "Punku/LimpiarRegistros";
    private final ProgressDialog progressDialog;
    /**
     * Bounds arrive in the integer form that TimeConversion.dateToUnix produces in
     * LimpiarRegistrosPreference and are passed unchanged to the service.
     */
    private int fechaInicio;
    private int fechaFin;
    private LocacionService locacionService;
    private Activity activity;
    private String mErrorMsg;

    private long time;
 
    public LimpiarRegistrosAsyncTask(Activity activity, LocacionService locacionService, int fechaInicio, int fechaFin) {
   
    	this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;        
        this.locacionService = locacionService;
        this.activity = activity;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Eliminando registros");
        progressDialog.setMessage("Esta operación puede demorar unos minutos...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
   
        try {
        	time = System.currentTimeMillis();
            // Validación
            // Chequear que el rango de fechas sea válido
            if(fechaInicio>fechaFin){           	
            	 throw new Exception(PunkuApplication.getContext().getString(R.string.registro_validation_FechaRangoNoValido));            	
            }
            
            // Borrado de registros
            this.locacionService.removeRegistrosByFecha(fechaInicio, fechaFin);
            
            return true;
        } catch (IllegalArgumentException e) {
            // Both catches keep just the message; the range check above arrives through the
            // general Exception catch.
            this.mErrorMsg = e.getMessage();
        } catch (Exception e) {
            this.mErrorMsg = e.getMessage();
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        progressDialog.dismiss();

        if (result) {
        	
        	showAlertDialog(PunkuApplication.getContext().getString(R.string.limpiar_dialog_LimpiarRegistrosMensajeExito), true);
        } else {
            // Shows the message of the exception caught in doInBackground, such as the
            // invalid-range text.
            showAlertDialog(this.mErrorMsg, false);
        }

        // Event tracking
        trackEvents(result);
    }
    
    private void showAlertDialog(String msg, boolean result){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(PunkuApplication.getContext().getString(R.string.limpiar_title));
        builder.setMessage(msg);
        if(result){
        	builder.setIcon(R.drawable.ok48);
        	}
        else{
        	builder.setIcon(R.drawable.cancel48);
        }
        
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                   
                        dialog.cancel();                          
            }});
            
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void trackEvents(boolean result) {
        // On success mErrorMsg was never set, so the message event carries "Mensaje|null"; Tiempo
        // is measured from the start of doInBackground.
        PunkuApplication.trackEvent(PunkuApplication.UUID, "LimpiarRegistros", "Resultado", (result ? 1 : 0));
        PunkuApplication.trackEvent(PunkuApplication.UUID, "LimpiarRegistros", "Mensaje|" + mErrorMsg, 0);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "LimpiarRegistros", "Tiempo", System.currentTimeMillis() - this.time);       
        
    }
}
