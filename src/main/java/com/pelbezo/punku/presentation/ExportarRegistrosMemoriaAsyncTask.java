/*
 * Exports a door's records within a Unix-time range to a comma-separated text file in external
 * storage, doing the work off the UI thread. The constructor stores the parameters and shows a
 * blocking progress dialog at once. doInBackground checks the range, queries the records and
 * writes a header plus one row per record, putting any failure message in mErrorMsg. onPostExecute
 * runs on the UI thread afterwards. It dismisses the dialog; on success it optionally deletes the
 * exported records and stamps the door's last export time. It then shows a result dialog and sends
 * tracking events built from the fields the background step filled in.
 */
package com.pelbezo.punku.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ExportarRegistrosMemoriaAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "Punku/ExportarRegistrosMemoria";
	
	/**
	 * Set only by the catch blocks in doInBackground, so it stays null after a successful export,
	 * and trackEvents still sends it.
	 */
	private String mErrorMsg;
	private int fechaInicio;
	private int fechaFin;
	private boolean borrar;
	private LocacionService locacionService;
	private DropboxAPIAgent dropboxAPIAgent;
	private Puerta puerta;
	private Activity activity;
	private final ProgressDialog progressDialog;
	/**
	 * Start timestamp in milliseconds, taken at the start of doInBackground; trackEvents subtracts
	 * it to report the elapsed time.
	 */
	private long time;
	/**
	 * Stays 0 if the range check fails before the query runs.
	 */
	private long registrosExportados;

	
	public ExportarRegistrosMemoriaAsyncTask(Activity activity, LocacionService locacionService, Puerta puerta, 
			int fechaInicio, int fechaFin, boolean borrar) {
    	this.puerta = puerta;
    	this.fechaInicio = fechaInicio;
    	this.fechaFin = fechaFin;
    	this.borrar = borrar;
    	this.locacionService = locacionService;
    	this.activity = activity;
    	
		// Created and shown in the constructor, so the task must be built on the UI thread. The
		// dialog cannot be cancelled and closes only in onPostExecute.
		progressDialog = new ProgressDialog(activity); 
		progressDialog.setTitle("Exportando registros");
		progressDialog.setMessage("Esta operación puede demorar unos minutos...");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean resultado;
		
		
		try {

			time = System.currentTimeMillis(); 
			
			// Equal bounds pass. A start of 1000 with an end of 900 fails here with a localized
			// message, before any query.
			if(fechaInicio > fechaFin) {
				throw new Exception(PunkuApplication.getContext().getString(R.string.registro_validation_FechaRangoNoValido));
			}
			
		    Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Finding registers...");
		    List<Registro> listdata = locacionService.findRegistrosByPuertaAndFecha(
		    		puerta.getId(), fechaInicio, fechaFin);
		    
		    Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Completed...");
		    
		    registrosExportados = listdata.size();
		    
		    // An empty result is treated as a failure, so no file is created and the optional
		    // deletion in onPostExecute is skipped.
		    if(listdata.size() == 0) {
		    	throw new Exception(PunkuApplication.getContext().getString(R.string.registro_validation_FechaSinRegistrosEnRango));
		    }
			
    		// The target directory is the external storage root joined with the local_path string
    		// resource; it is created with any missing parents.
    		String path = Environment.getExternalStorageDirectory() + PunkuApplication.getContext().getString(R.string.local_path);
	    	File exportDir = new File(path, "");
	    	if (!exportDir.exists())
	    	{
	    	    exportDir.mkdirs();
	    	}
	    	// The name comes from the current time as year-month-day hour.minute.second plus .TXT,
	    	// so two exports in the same second target the same file.
	    	String filename =  TimeConversion.currentDate("%Y-%m-%d %H.%M.%S") + ".TXT";
	    	File file = new File(exportDir, filename);
	    	file.createNewFile();
	    	
	    	
	    	// Uses CSVWriter's defaults: comma separator and quoted fields.
	    	CSVWriter csvWriter = new CSVWriter(new FileWriter(file)); //separador "," como estandar
	    	
	    	Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Starting processing...");
	    	

    		csvWriter.writeNext(new String[] {
    				"PUERTA", 
    				"MAC",
    				"LOCACION", 
    				"FECHA", 
    				"EVENTO",
    				"PERSONA",
    				"DOCUMENTO",
    				"REFERENCIA",
    				"TARJETA"});
	    	
	    	for (Registro registro : listdata) {
	    		
	    		// The column order must match the header written above. The door's name, MAC and
	    		// location repeat on every row.
	    		String[] line = new String[] {
	    				puerta.getNombre(),
	    				puerta.getDireccionMAC(),
	    				puerta.getLocacion().getNombre(), 
	    				registro.getFechaEventoFormato(),  
	    				registro.getNombreEvento(), 
	    				registro.getNombrePersona(), 
	    				registro.getDocumentoPersona(),
	    				registro.getReferenciaPersona(),
	    				registro.getTarjetaPersona()
	    				};

	    		csvWriter.writeNext(line);	

	    	}		
    	
	    	// Closing flushes the buffered rows to the file before success is reported.
	    	csvWriter.close();
	    	
	    	
			Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Completed...");

	    	resultado = true;
		
		} catch (IOException ioException) {
			
			// Both catch branches only record the message, so onPostExecute sees failure via the
			// false result.
			mErrorMsg = ioException.getMessage();
			
			resultado = false;
			
		} catch (Exception otherException) {
			
			mErrorMsg = otherException.getMessage();
			
			resultado = false;
		}
		
		return resultado;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();
		
		if(result) {
			
			// Deletion uses the same door and range as the query and happens only after the file
			// was fully written.
			if(borrar) {
				
				locacionService.removeRegistrosByPuertaYFecha(puerta.getId(), fechaInicio, fechaFin);
			
			}
	    	
	    	// Actualizar la última fecha de exportación de registros
	    	puerta.setUltimaExportacion(TimeConversion.currentUnix());
	    	// Persists the new last-export time, which the form uses as the next default start
	    	// date.
	    	locacionService.updatePuerta(puerta);
			
			showAlertDialog(PunkuApplication.getContext().getString(
					R.string.registro_dialog_ExportarMemoriaMensajeExito), true);
			
		} else {
			
			// The message may be null when the exception carried none.
			showAlertDialog(mErrorMsg, false);
		}
    
	    // Runs for both outcomes.
	    trackEvents(result);
	}
	
	/**
	 * Muestra una ventana emergente para indicar el éxito o el error de la
	 * operación
	 * @param msg
	 * @param result
	 */
	private void showAlertDialog(String msg, boolean result) {
        // Built on the Activity rather than the application context because a dialog needs a
        // window.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (result) {
        	builder.setTitle(PunkuApplication.getContext().getString(
        			R.string.warning_OperacionExitosa));
        	builder.setIcon(R.drawable.ok48);
        } else {
        	builder.setTitle(PunkuApplication.getContext().getString(
        			R.string.warning_OperacionFallida));
        	builder.setIcon(R.drawable.cancel48);
        }
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        
        alert.show();
    }

	/**
	 * Tracea los eventos resultado de la operación
	 * @param result
	 */
	private void trackEvents(boolean result){
		// Sends five events under "ExportarMemoria": the result as 1 or 0, the error message,
		// elapsed milliseconds, the exported count and the delete flag as 1 or 0.
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarMemoria", 
				"Resultado", result ? 1 : 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarMemoria", 
				"Mensaje|" + mErrorMsg, 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, 
				"ExportarMemoria", "Tiempo", System.currentTimeMillis() - time);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarMemoria", 
				"Exportados", registrosExportados);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarMemoria", 
				"Limpiar", borrar ? 1 : 0);
	}
}
