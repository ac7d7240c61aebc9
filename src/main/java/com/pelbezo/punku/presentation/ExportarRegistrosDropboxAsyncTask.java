/*
 * Exports a door's access records within a date range to Dropbox. It queries the records, writes
 * them through CSVWriter to a timestamp-named .TXT file in the app's files directory, uploads that
 * file and deletes the local copy. A failure at any step, including validation, becomes an error
 * message. On success, onPostExecute optionally removes the exported records, stamps the door's
 * last export time, saves the door and shows a success dialog. Tracking events report outcome,
 * message, time, record count and whether deletion was requested.
 */
package com.pelbezo.punku.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIException;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ExportarRegistrosDropboxAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private String mErrorMsg;
	private LocacionService locacionService;
	private DropboxAPIAgent dropboxAPIAgent;
	private final ProgressDialog progressDialog;
	private long time;
	private Puerta puerta;
	/**
	 * Both bounds are inclusive as far as this code goes: only fechaInicio greater than fechaFin
	 * is rejected, and equal values pass.
	 */
	private int fechaInicio;
	private int fechaFin;
	/**
	 * Records are removed only after a successful upload, and on the UI thread in onPostExecute.
	 */
	private boolean borrar;
	/**
	 * Hosts the result dialog, while the progress dialog uses the agent's activity.
	 */
	private Activity activity;
	/**
	 * Set right after the query, so the tracked count can be non-zero even when a later step
	 * fails.
	 */
	private long registrosExportados;
	private static final String TAG = "Punku/ExportarRegistrosDropbox";

	public ExportarRegistrosDropboxAsyncTask(Activity activity, LocacionService locacionService, DropboxAPIAgent dropboxAPIAgent, Puerta puerta, int fechaInicio, int fechaFin, boolean borrar) {
		this.puerta = puerta;
		this.fechaInicio = fechaInicio;
		this.fechaFin = fechaFin;
		this.borrar = borrar;
		this.locacionService = locacionService;
		this.dropboxAPIAgent = dropboxAPIAgent;
		this.activity = activity;
		progressDialog = new ProgressDialog(dropboxAPIAgent.getActivity());
		progressDialog.setTitle("Exportando registros");
		progressDialog.setMessage("Esta operación puede demorar unos minutos...");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean resultado;
        String dropboxPath;
        Registro registro;
		try {
			time = System.currentTimeMillis();

			// For example, a start of 20 and an end of 10 throws here, and the resource message
			// becomes the dialog text; 10 and 10 goes on.
			if (fechaInicio > fechaFin) throw new Exception(PunkuApplication.getContext().getString(R.string.registro_validation_FechaRangoNoValido));
			
            /* Buscar los registros en la base de datos */
            Log.d(TAG, String.valueOf(System.currentTimeMillis())+" - Finding registers...");
			List<Registro> listdata =  locacionService.findRegistrosByPuertaAndFecha(puerta.getId(), fechaInicio, fechaFin);
            Log.d(TAG, String.valueOf(System.currentTimeMillis())+" - Completed...");
            registrosExportados = listdata.size();

            /* Validar que existan registros para exportar */
			if (listdata.size() == 0) throw new Exception(PunkuApplication.getContext().getString(R.string.registro_validation_FechaSinRegistrosEnRango));

            /* Crear un archivo local para lograr crear el Stream local con el recorrido de los registros */
            String path = PunkuApplication.getContext().getFilesDir().getPath();
            // An empty child name makes this the files directory itself, created if missing.
            final File exportDir = new File(path, "");
            if (!exportDir.exists())
            {
                exportDir.mkdirs();
            }
            // Seconds precision with dots as time separators; the same name is used locally and as
            // the remote file name.
            String filename = TimeConversion.currentDate("%Y-%m-%d %H.%M.%S")+".TXT";
            File file = new File(exportDir, filename);
            file.createNewFile();
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file));

            /* Procesar la lista de registros y encabezados a través del Stream local de CSV */
            Log.d(TAG, String.valueOf(System.currentTimeMillis())+" - Starting processing...");
            // Nine columns. Each row below fills them in this order: the first three from the door
            // and the remaining six from the record.
            String[] header = "PUERTA;MAC;LOCACION;FECHA;EVENTO;PERSONA;DOCUMENTO;REFERENCIA;TARJETA".split(";");
			csvWriter.writeNext(header);
			for (Iterator<Registro> iterator = listdata.iterator(); iterator.hasNext(); ) {
                registro = iterator.next();
				String[] line = {puerta.getNombre(), puerta.getDireccionMAC(), puerta.getLocacion().getNombre(),
						registro.getFechaEventoFormato(), registro.getNombreEvento(), registro.getNombrePersona(),
                        registro.getDocumentoPersona(), registro.getReferenciaPersona(), registro.getTarjetaPersona()};
				csvWriter.writeNext(line);
			}
			// Closing flushes the writer, so the file is complete before it is uploaded.
			csvWriter.close();
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Completed...");

            /* Subir el archivo local a Dropbox */
            dropboxPath = PunkuApplication.getContext().getString(R.string.local_path);
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Uploading file to Dropbox...");
            // The remote path is the folder resource followed directly by the filename, with no
            // separator inserted.
            dropboxAPIAgent.uploadFile(file.getPath(), dropboxPath + filename);
            Log.d(TAG, String.valueOf(System.currentTimeMillis())+" - Completed...");

            /* Eliminar el archivo local */
            file.delete();

            /* Marcar que la operación fue exitosa */
			resultado = true;
		}
		catch (final DropboxAPIException e) { resultado = false; mErrorMsg = e.getMessage(); }
		catch (final IOException e) { resultado = false; mErrorMsg = e.getMessage(); }
		catch (final Exception e) { resultado = false; mErrorMsg = e.getMessage(); }
		return resultado;
	}

	@Override
	protected void onPostExecute(final Boolean result) {	
		progressDialog.dismiss();
		if (result) {
			// The removal uses the same door id and range as the export query, so it targets the
			// records just uploaded.
			if (borrar) locacionService.removeRegistrosByPuertaYFecha(puerta.getId(), fechaInicio, fechaFin);			
			puerta.setUltimaExportacion(TimeConversion.currentUnix());
			locacionService.updatePuerta(puerta);
			showAlertDialog(PunkuApplication.getContext().getString(R.string.registro_dialog_ExportarDropboxMensajeExito), true);
		}
		else { showAlertDialog(mErrorMsg, false); }
		trackEvents(result);
	}
	
	private void uploadRegistros() throws IOException, DropboxAPIException {
		String text = "";
		String dropboxPath = PunkuApplication.getContext().getString(R.string.local_path);
		String dropboxFile = TimeConversion.currentDate("%Y-%m-%d %H:%M:%S")+".TXT";
		
		text += "Locación: "+puerta.getLocacion().getNombre()+"\n";
		text += "Puerta: "+puerta.getNombre()+" ("+puerta.getDireccionMAC()+")\n\n";
		text += "FECHA HORA;ACCESO;PERSONA;DOCUMENTO;REFERENCIA;TARJETA;\n";
		List<Registro> registros =  locacionService.findRegistrosByPuertaAndFecha(puerta.getId(), fechaInicio, fechaFin);		
		for (Registro r : registros) { 
			text += r.getFechaEventoFormato()+";";
			text += "\n";
		}
		dropboxAPIAgent.uploadString(text, dropboxPath+dropboxFile);	
	}

	/* Display a message box with the specified message */
	private void showAlertDialog(String msg, boolean result) {		
		// Built on the activity passed to the constructor, so that activity must still be showing
		// when the task finishes.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (result) { builder.setTitle(PunkuApplication.getContext().getString(R.string.warning_OperacionExitosa)); builder.setIcon(R.drawable.ok48); }
		else { builder.setTitle(PunkuApplication.getContext().getString(R.string.warning_OperacionFallida)); builder.setIcon(R.drawable.cancel48); }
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
	 * Five events are sent under the "ExportarDropbox" category, with counts and flags as numbers
	 * (1 or 0 for booleans).
	 */
	private void trackEvents(boolean result) {
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarDropbox", "Resultado", result?1:0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarDropbox", "Mensaje|"+mErrorMsg, 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarDropbox", "Tiempo", System.currentTimeMillis()-time);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarDropbox", "Exportados", registrosExportados);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "ExportarDropbox", "Limpiar", borrar?1:0);		
	}	
}
