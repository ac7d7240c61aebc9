/*
 * Drives exchanges with a door device over a Bluetooth RFCOMM link. openBT connects to a device by
 * MAC address and wraps the socket streams in a BFTP, and closeBT ends the link. The link lives in
 * shared fields (device, socket, bftp, connected), so each openBT call replaces the previous link.
 * Long operations run as AsyncTasks that open the link in doInBackground, show a progress dialog,
 * and close the link in onPostExecute, or in onCancelled after Cancelar. obtenerTarjeta and
 * obtenerFirmware instead read one device variable on a worker thread while the caller waits on a
 * latch.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.RegistroTemporal;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.presentation.IRefreshList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class HLSP implements IHLSP {
	/**
	 * Set true only after openBT has connected and built the BFTP, and set false by closeBT;
	 * cerrarSiConectado reads it to decide whether there is a link to close.
	 */
	protected boolean connected = false;
	/**
	 * Protocol wrapper around the current socket's streams; each openBT replaces it, and several
	 * task failure paths set it to null.
	 */
	protected IBFTP bftp;

	/**
	 * Taken when this object is built; each task constructor fetches the default adapter again
	 * into the same field.
	 */
	protected BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	protected BluetoothDevice mmDevice;
	protected BluetoothSocket mmSocket;

    // Identificador de punku usado para debug
	private static final String TAG = "Punku/HLSP";

	/**
	 * Connects to the device with the given MAC and returns a BFTP over its streams; connect()
	 * blocks, so every caller in this class runs it off the UI thread.
	 */
	@Override
	public IBFTP openBT(Activity activity, String macAddress)
			throws IOException {
		// startActivityForResult returns at once, so the code goes on to connect without waiting
		// for the user's answer to the enable request.
		if (!mBluetoothAdapter.isEnabled())
		{
			Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBluetooth, 0);
		}

		// The IllegalArgumentException carries the localized missing-address warning; the tasks
		// catch this type first and show its message to the user as is.
		if (macAddress == null)
		{
			throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.puerta_warning_PuertaSinDireccionFisica));
		}
		mmDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
		// Service UUID passed to createRfcommSocketToServiceRecord to pick the serial service on
		// the remote device.
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

		// Utilizando soporte Serial Sobre Bluetooth
		mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		mmSocket.connect();

		bftp = new BFTP(mmSocket.getInputStream(), mmSocket.getOutputStream());
		// Reached only if connect() and both stream getters succeed; a failed open leaves
		// connected unchanged.
		connected = true;
        return bftp;
	}

	/**
	 * Uses mmSocket from the last openBT, so it needs an earlier successful open; closing the
	 * socket also ends the streams the BFTP holds.
	 */
	@Override
	public void closeBT() throws IOException {
		mmSocket.close();
		connected = false;
	}

	/** Closes the link if one is open; a failure to close is only logged. */
	private void cerrarSiConectado() {
		try {
			if (connected) closeBT();
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void sincronizarPuerta(Activity activity, Puerta puerta,
			IRefreshList refreshView) {
		// Returns immediately; the outcome reaches the user through the task's dialog and
		// refreshView.
		SincronizarPuertaAsyncTask sincronizarPuerta = new SincronizarPuertaAsyncTask(activity, puerta, refreshView);
		sincronizarPuerta.execute();
	}

	@Override
	public void descargarArchivos(Activity activity, Puerta puerta) {
		DescargarArchivosAsyncTask descargarArchivos = new DescargarArchivosAsyncTask(activity, puerta);
		descargarArchivos.execute();
	}

	@Override
	public void eliminarArchivos(Activity activity, Puerta puerta, ArrayList<String> files) {
		EliminarArchivosAsyncTask eliminarArchivos = new EliminarArchivosAsyncTask(activity, puerta, files);
		eliminarArchivos.execute();
	}

	/**
	 * Opens the link, reads the last-card variable and closes the link on a new thread, blocking
	 * the calling thread until the value is read or the attempt fails; returns null on failure.
	 */
	@Override
	public String obtenerTarjeta(final Activity activity, final Puerta puerta) {
		final String[] card = new String[1];
		final CountDownLatch latch = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					bftp = openBT(activity, puerta.getDireccionMAC());
					card[0] = bftp.getVariable(BFTP.GetVariableCommand.GET_LAST_CARD);
					// Counted down before closeBT, so the caller gets the card without waiting for
					// the socket to close.
					latch.countDown();
					closeBT();
				} catch (Exception ex) {
					Log.e(TAG, String.valueOf(ex.getMessage()));
					// On failure card[0] is still null, which is what the caller receives.
					latch.countDown();
					// A link that opened before the failure is closed here too.
					cerrarSiConectado();
				}
			}
		});
		t.start();
		try 
		{
			// Blocks the calling thread, the UI thread included if called from there; if
			// interrupted it logs and returns whatever card[0] holds at that moment.
			latch.await();
		} 
		catch (InterruptedException e) 
		{
			Log.e(TAG, String.valueOf(e.getMessage()));
		}		
		return card[0];
	}
	
	/**
	 * Same flow as obtenerTarjeta, reading the device-info variable instead; returns null if
	 * opening or reading fails.
	 */
	@Override
	public String obtenerFirmware(final Activity activity, final Puerta puerta) {
		final String[] firmware = new String[1];
		final CountDownLatch latch = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					bftp = openBT(activity, puerta.getDireccionMAC());
					firmware[0] = bftp.getVariable(BFTP.GetVariableCommand.GET_DEVICE_INFO);
					latch.countDown();
					closeBT();
				} catch (Exception ex) {
					Log.e(TAG, String.valueOf(ex.getMessage()));
					latch.countDown();
					// A link that opened before the failure is closed here too.
					cerrarSiConectado();
				}
			}
		});
		t.start();
		try 
		{
			latch.await();
		} 
		catch (InterruptedException ex) 
		{
			Log.e(TAG, PunkuApplication.getContext().getString(R.string.error_ExcepcionDesconocida));
		}		
		return firmware[0];
	}
	
	@Override
	public void descargarRegistros(Activity activity, Puerta puerta, IRefreshList refreshList, LocacionService locacionService){
    	// Returns immediately; records are stored and the list refreshed from the task's
    	// onPostExecute.
    	DescargarRegistrosAsyncTask descargarRegistros = new DescargarRegistrosAsyncTask(activity, puerta, refreshList, locacionService);
    	descargarRegistros.execute();
	}
	
	/**
	 * Downloads the access-log files, keeps only records not taken before, turns them into
	 * RegistroTemporal objects and saves them together with the new download position of the door.
	 */
	private class DescargarRegistrosAsyncTask  extends AsyncTask<Void, Integer, Boolean>{
		private ProgressDialog progressDialog;
		private LocacionService locacionService;
		private IRefreshList refreshList;
		private Puerta puerta;
		private Activity activity;
		private String mErrorMsg;
		/**
		 * Raw record lines gathered across log files in doInBackground and parsed by procesar on
		 * the UI thread.
		 */
		private List<String> lines;
		private long time;
		/**
		 * Count of records built by procesar, reported by trackEvents; stays 0 when the task
		 * fails.
		 */
		private long registrosDescargados;
		/**
		 * True when any line was added to lines; picks the success message and whether the list is
		 * refreshed.
		 */
		boolean newRegisters;
		/**
		 * First-record time and record count of log file 0, stored on the door by procesar as the
		 * position for the next download.
		 */
		int header_bd;
		int offset_bd;
		
		public DescargarRegistrosAsyncTask(Activity activity, Puerta puerta, IRefreshList refreshList, LocacionService locacionService){
	    	this.activity = activity;
	    	this.puerta = puerta;
			this.refreshList = refreshList;
			this.locacionService = locacionService;
			  
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	progressDialog = new ProgressDialog(activity);   
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progressDialog.setTitle("Descargando registros");
	    	progressDialog.setMessage("Transfiriendo registros desde Punku...");
	    	// cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled
	    	// instead of onPostExecute.
	    	progressDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});        	
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
				}
			});
	    }	    

		@Override
	    protected void onPreExecute() {   	
	    	progressDialog.show();
	    }
		
		@Override
		protected Boolean doInBackground(Void... arg0) {			
			try {
				// Start time for the Tiempo event, measured up to trackEvents.
				time = System.currentTimeMillis();
				bftp = openBT(activity, puerta.getDireccionMAC());

				lines = new ArrayList<String>();
				newRegisters = false;

				// Descarga de todos los archivos de log, de menor a mayor.
				boolean firstTime = true;
				int header = 0;
				int offset = 0;

				Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Starting transference...");
				// Tries up to ten log files, indices 0 to 9; the resource string formatted with i
				// gives each remote file name.
				for (int i = 0; i < 10; i++) {
					OutputStream os = new ByteArrayOutputStream();

					String remoteFile = PunkuApplication.getContext().getString(R.string.punku_file_AccessLog,i);
					// getFile writes the whole remote file into memory before any parsing.
					bftp.getFile(remoteFile, os);
					
					String[] current_lines = os.toString().split("\n");
					// Cada registro ocupa 32 caracteres
					header = parseUnixTime(os.toString().substring(0, 32));
					// Record count from the character length: 320 characters give an offset of 10.
					offset = (os.toString().length() / 32);

					// Only file 0 sets the values stored on the door, since the loop starts there.
					if (firstTime) {
						header_bd = header;
						offset_bd = offset;
						firstTime = false;
					}

					// Si es un archivo viejo, tomo solo nuevas lineas. 
					if (puerta.getPrimerRegistro() == header) {
						// Si es el mismo archivo de antes y no hay nuevos registros, salteo.
						if (puerta.getOffset() == offset) {
							// Stored first record and count both match, so nothing new is in this
							// file or the ones after it.
							break;
						}
						// Si es el mismo archivo viejo nuevos registros
						else {
							// Example: stored offset 7 and a file now holding 10 lines copies
							// indices 7 to 9, three new lines.
							String[] newLines = Arrays.copyOfRange(current_lines, puerta.getOffset(), current_lines.length);
							Collections.addAll(lines,newLines);

							newRegisters = true;
							// The files after this one are older and were taken already.
							break;
						}

					}

					// Si es un archivo nuevo, tomo todo el contenido.
					else {
						// Whole file taken because its first record differs from the stored one;
						// the loop then goes on to the next file.
						Collections.addAll(lines, current_lines);
						newRegisters = true;
					}
				}
				
				return true;
				
			} catch(IllegalArgumentException e) {
				// Here the exception comes from openBT's missing-address check, and its localized
				// message is shown as is.
				bftp=null;
				mErrorMsg = e.getMessage();
				return false;
			}
			catch(FileNotFoundException e){
				// Si no se encuentra el log es porque es la primera vez que se descarga 
				// entonces se obvia el error.
				
				return true;
			}
			catch(IOException e){
				// FileNotFoundException is an IOException subclass, so it must be caught above;
				// any other I/O failure shows the generic connection-failed message.
				bftp=null;
				mErrorMsg = PunkuApplication.getContext().getString(R.string.puerta_error_ConexionBluetoothFallo);
				return false;
			}catch(StringIndexOutOfBoundsException e){
				// Linea en blanco, punku no tiene mas registros para descargar; las lineas de
				// archivos anteriores siguen siendo nuevas.
				newRegisters = !lines.isEmpty();
				// If this happens on file 0, header_bd and offset_bd keep their default 0, and
				// procesar stores those on the door.
				return true;
			} catch (NullPointerException e){
				mErrorMsg = PunkuApplication.getContext().getString(R.string.error_ExcepcionDesconocida);
				return false;
			}
			
			catch(Exception e) {
				mErrorMsg = e.getMessage();
				return false;
			}
		}	
		
		@Override
		protected void onCancelled() {
			// Cancelar skips onPostExecute, so the link is closed here.
			cerrarSiConectado();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Link closed first; procesar then runs on the UI thread, so the store calls and the
			// dialog follow in that order.
			progressDialog.dismiss();
			
			try {
				closeBT();
			} catch (Exception ex) {
				// Logs mErrorMsg, not the exception raised by closeBT.
				Log.e(TAG, mErrorMsg);
			}
			Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Finishing transference...");

			if (result) {
				Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Starting processing...");
				procesar();
				Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Finishing processing...");
				if(newRegisters){
					mErrorMsg = PunkuApplication.getContext().getString(R.string.registro_dialog_DescargarMensajeExito);
					showAlertDialog(mErrorMsg, true);
					// The list refresh is asked for only when new lines were stored.
					refreshList.refreshList(true);
				}
				else {
					mErrorMsg = PunkuApplication.getContext().getString(R.string.registro_dialog_DescargarMensajeExitoNoNuevos);
					showAlertDialog(mErrorMsg, true);
				}
			}	
			else {
				showAlertDialog(mErrorMsg, false);	
			}		
			
			// Tracked for both results, so failures also report their message and duration.
			trackEvents(result);
		}
		
		// Procesa y persiste los registros descargados.
		private void procesar() {
				// Every record is tied to the location and the door it came from.
				Locacion locacion = puerta.getLocacion();
				List<RegistroTemporal> temporalRegisters = new ArrayList<RegistroTemporal>();

				registrosDescargados = 0;
				for(int i = 0; i<lines.size(); i++) {
					String r = lines.get(i);

					RegistroTemporal temporalRegister = new RegistroTemporal(locacion, puerta);

					// Each line is read by fixed positions: date and time first, card number at 19
					// to 26, event code at 28.
					temporalRegister.setFechaEvento(parseUnixTime(r));
					temporalRegister.setFechaEventoFormato(parseDateTime(r));
					temporalRegister.setNombreEvento(parseEventName(r));
					temporalRegister.setTarjetaPersona(parseCardNumber(r));

					// Agrego el registro a la lista.  
					temporalRegisters.add(temporalRegister);
					registrosDescargados = registrosDescargados + 1;
				}

				// Persisto el primer registro y el desplazamiento descargados.
				puerta.setPrimerRegistro(header_bd);
				puerta.setOffset(offset_bd);
				// All records go to the service in one call, then the door is updated so the next
				// download compares against header_bd and offset_bd.
				locacionService.addNewRegistrosTemporales(temporalRegisters);
				locacionService.updatePuerta(puerta);
		}

		// Devuelve en segundos, la fecha del Log.
		private int parseUnixTime(String line){
			// Reads the first 15 characters, yyyyMMdd, a T, then HHmmss; once the T is removed,
			// the 14 digits are parsed as GMT, and getTime() in milliseconds divided by 1000 gives
			// seconds.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			long unixTime = 0;
			try {
				unixTime = formatter.parse(line.substring(0, 15).replace("T", "")).getTime()/1000;
			}
			catch (StringIndexOutOfBoundsException e){
				Log.e(TAG, e.getMessage());
			}
			catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			} 
			// A line too short to parse returns 0, and so does a parse failure; the seconds are
			// narrowed to int.
			return (int) unixTime;
		}

		private String parseDateTime(String line){
			// Rebuilds the same 14 digits as dd/MM/yyyy HH:mm:ss without any time zone conversion;
			// a line shorter than 15 characters throws.
			String t = line.substring(0, 15).replace("T", "");
			return (t.substring(6, 8) + "/" + t.substring(4, 6) + "/" + t.substring(0, 4) + " " + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14));
		}

		private String parseEventName(String line){
			// Maps the digits 0 to 5 at position 28 to six event names; any other character gives
			// ERROR.
			return ( line.charAt(28) == '0' ? "INGRE" : ( line.charAt(28) == '1' ? "NOING" : ( line.charAt(28) == '2' ? "ABIER" : ( line.charAt(28) == '3' ? "DENEG" : ( line.charAt(28) == '4' ? "FORZA" : ( line.charAt(28) == '5' ? "CERRA" : "ERROR" ))))));
		}

		private String parseEventCode(String line){
			// Same position 28 as parseEventName, returned raw as a one-character string.
			return (String.valueOf(line.charAt(28)));
		}

		private String parseCardNumber(String line){
			// The eight characters at positions 19 to 26.
			return (line.substring(19, 27));
		}
		
		/**
		 * The success flag only picks the icon; Aceptar just closes the dialog.
		 */
		private void showAlertDialog(String message, boolean success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(PunkuApplication.getContext().getString(R.string.registro_dialog_DescargarTitulo));
			builder.setMessage(message);
			
			if(success) {
				builder.setIcon(R.drawable.ok48);
			} else {
				builder.setIcon(R.drawable.cancel48);
			}
			
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		// Track de la operación descargar.
		private void trackEvents(boolean result){
			// Sends five events under the app's UUID: result as 1 or 0, message, elapsed
			// milliseconds, MAC address and downloaded count.
			PunkuApplication.trackEvent(PunkuApplication.UUID, "DescargarRegistros", "Resultado", result ? 1 : 0);
			PunkuApplication.trackEvent(PunkuApplication.UUID, "DescargarRegistros", "Mensaje|" + mErrorMsg, 0);
			PunkuApplication.trackEvent(PunkuApplication.UUID, "DescargarRegistros", "Tiempo", (System.currentTimeMillis() - time));
			PunkuApplication.trackEvent(PunkuApplication.UUID, "DescargarRegistros", "MACADD|" + puerta.getDireccionMAC(), 0);
			PunkuApplication.trackEvent(PunkuApplication.UUID, "DescargarRegistros", "Descargados", registrosDescargados);
		}
	}

	/**
	 * Deletes the listed files from the device one by one, then clears the card variable, showing
	 * each step as a share of a 0 to 100 horizontal bar.
	 */
	private class EliminarArchivosAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		private ProgressDialog progressDialog;
		private Activity activity;
		private Puerta puerta;
		private ArrayList<String> files;
		private String mErrorMsg;
		
	    public EliminarArchivosAsyncTask(Activity activity, Puerta puerta, ArrayList<String> files){
	    	this.activity = activity;
	    	this.puerta = puerta;
			this.files = files;
			
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Without a MAC the task is cancelled before execute, so no dialog is built; AsyncTask
			// then reports to onCancelled instead of onPostExecute.
			if(puerta.getDireccionMAC() == null){
				showToast(PunkuApplication.getContext().getString(R.string.puerta_warning_PuertaSinDireccionFisica));
				cancel(true);
			} else {
	        	progressDialog = new ProgressDialog(activity);
	        	// One step per file plus a final step for clearing the card variable.
	        	progressDialog.setTitle("Paso 1 de " + (files.size()+1));
	        	progressDialog.setMessage("Procesando...");
				progressDialog.setMax(100);
	        	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        	// cancel(true) interrupts the background thread, and onCancelled then closes the
	        	// link.
	        	progressDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
			}
	    }
	    
	    private void showToast(String message){
	    	Toast toast = Toast.makeText(PunkuApplication.getContext(), message, Toast.LENGTH_SHORT);
			toast.show();
	    }

		@Override
		protected void onPreExecute() {
			// Sin dialogo cuando la tarea se cancelo en el constructor
			if (progressDialog != null) {
		    	progressDialog.show();
			}
	    }

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				bftp = openBT(activity, puerta.getDireccionMAC());
				int i=0;
				// Integer share per step: 3 files give 100 / 4 = 25, so progress runs 0, 25, 50,
				// then 100 for step 4; with no files step is 100.
				int step = 100 / (files.size() + 1);
				for(i=0; i<files.size(); i++)
				{
					// Progress is published before each delete, so the title names the step that
					// is starting.
					publishProgress(i*step, i+1);
					bftp.deleteFile(files.get(i));
				}
				publishProgress((i+1)*step, i+1);
				// Reinicializa la variable de tarjeta
				bftp.putVariable((byte) 1, new byte[36]);
				publishProgress(100, i+1);
				return true;				
			} catch (NullPointerException e) {
				mErrorMsg = PunkuApplication.getContext().getString(R.string.puerta_error_ConexionBluetoothFallo);
				return false;
			} 
			catch(Exception e) {
				mErrorMsg = e.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[1] is the step number and values[0] the bar position, as sent by
			// doInBackground.
			progressDialog.setTitle("Paso " + values[1] + " de " + (files.size()+1));
        	progressDialog.setProgress(values[0]);
		}
		
		@Override
		protected void onCancelled() {
			// Cancelar skips onPostExecute, so the link is closed here.
			cerrarSiConectado();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				closeBT();
			} catch (Exception ex) {
				mErrorMsg = ex.getMessage();
			} 
			
			// Closed after closeBT; a close failure replaces mErrorMsg but the result toast still
			// follows.
			progressDialog.dismiss();
			
			if(result) {
				showToast(PunkuApplication.getContext().getString(R.string.warning_OperacionExitosa));
    		} else {
    			showToast(mErrorMsg);
    		}
			
		}				
	}
		
	/**
	 * Lists the files on the device and copies each into a local folder for the door's location
	 * and door ids, rejecting any name that resolves outside that folder.
	 */
	private class DescargarArchivosAsyncTask  extends AsyncTask<Void, Integer, Boolean>{
		private ProgressDialog progressDialog;
		private Puerta puerta;
		private Activity activity;
		private OutputStream os;
		private String mErrorMsg;
	    
	    /**
	     * Names returned by listFiles, listed in the success dialog; set only when listing
	     * succeeds.
	     */
	    ArrayList<String> files;
	    
	    public DescargarArchivosAsyncTask(Activity activity, Puerta puerta){
	    	this.activity = activity;
			this.puerta = puerta;	    	
	    	
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	progressDialog = new ProgressDialog(activity);   
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progressDialog.setTitle("Descargando archivos");
	    	progressDialog.setMessage("Transfiriendo archivos desde Punku...");
	    	progressDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});        	
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
				}
			});
	    }	    

		@Override
	    protected void onPreExecute() {   	
	    	progressDialog.show();
	    }

		@Override
		protected Boolean doInBackground(Void... arg0) {			
			try {			
				bftp = openBT(activity, puerta.getDireccionMAC());

				// External storage root plus a resource path formatted with the location id and
				// the door id.
				String path = 	Environment.getExternalStorageDirectory().getPath() +
								PunkuApplication.getContext().getString(R.string.local_path_locacion_puerta, puerta.getLocacion().getId(), puerta.getId());

				File file = new File(path);
				// The mkdirs result is not checked; an existing folder is left as it is.
				file.mkdirs();

				files = bftp.listFiles();

				for(String f : files)					
				{
					// The device-supplied name is appended to the folder path, so it can contain
					// path segments that the check below has to resolve.
					File target = new File(path + f);
					if (!isInsideFolder(file, target)) {
						// ProtocolException is an IOException subclass, thrown so its own message
						// reaches the user through the catch below.
						throw new ProtocolException("Nombre de archivo inv\u00e1lido: " + f);
					}
					// Each file gets its own buffered stream, which getFile fills from the device.
					OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
					bftp.getFile(f, os);
				}
				
				return true;
				
			} catch(IllegalArgumentException e) {
				bftp=null;
				mErrorMsg = e.getMessage();
				return false;
			} catch(ProtocolException e){
				mErrorMsg = e.getMessage();
				return false;
			}
			catch(IOException e){
				bftp=null;
				mErrorMsg = PunkuApplication.getContext().getString(R.string.puerta_error_ConexionBluetoothFallo);
				return false;
			}catch (NullPointerException e){
				mErrorMsg = PunkuApplication.getContext().getString(R.string.error_ExcepcionDesconocida);
				return false;
			}
			catch(Exception e) {
				mErrorMsg = e.getMessage();
				return false;
			}			
		}	
		
		@Override
		protected void onCancelled() {
			// Cancelar skips onPostExecute, so the link is closed here.
			cerrarSiConectado();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			
			try {
				closeBT();
			} catch (Exception ex) {
				Log.e(TAG, mErrorMsg);
			} 

			progressDialog.dismiss();
			
			if(result) {
				mErrorMsg = PunkuApplication.getContext().getString(R.string.archivos_dialog_DescargarMensajeExito) +"\n\nArchivos descargados:";
				// The summary lists each downloaded name on its own line under the success text.
				for (int i = 0; i < files.size(); i++)
					mErrorMsg += "\n" + files.get(i);
				showAlertDialog(mErrorMsg, true);
			} else {
				showAlertDialog(mErrorMsg, false);
			}			
		}

		/**
		 * Resolves both paths with getCanonicalPath, which removes ".." and links, then checks the
		 * prefix; the separator added to the base keeps a sibling named like the folder plus a
		 * suffix from matching, and a target such as folder + "/../x" resolves outside and fails.
		 */
		private boolean isInsideFolder(File folder, File target) throws IOException {
			String base = folder.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		}
		
		/**
		 * Same dialog as in the registros task, with the file download title.
		 */
		private void showAlertDialog(String message, boolean success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(PunkuApplication.getContext().getString(R.string.archivos_dialog_DescargarTitulo));
			builder.setMessage(message);
			
			if(success) {
				builder.setIcon(R.drawable.ok48);
			} else {
				builder.setIcon(R.drawable.cancel48);
			}
			
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
				        }
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}		
	}
	
	/**
	 * Pushes the clock, the card list and the configuration to the device, saves its reported
	 * firmware, and clears the card variable, marking the door synchronized only when every step
	 * succeeds.
	 */
	private class SincronizarPuertaAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		
		private ProgressDialog progressDialog;
		private Puerta puerta;
		private long time;
		private Activity activity;
		private IRefreshList refreshView;
		private String mErrorMsg;		
		
		public SincronizarPuertaAsyncTask(Activity activity, Puerta puerta, IRefreshList refreshView) {
			this.activity = activity;
			this.puerta = puerta;
			this.refreshView = refreshView;
			
	    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	progressDialog = new ProgressDialog(activity);   
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setTitle("Paso 1 de 5");
	    	progressDialog.setMessage("Sincronizando...");
	    	progressDialog.setMax(100);
	    	progressDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
				}
			});
		}
		
		protected void onPreExecute() {
	    	progressDialog.show();
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Reused for the card stream and then the config stream; each gives putFile its size
			// first.
			Translator stream;
			
			try {
				time = System.currentTimeMillis();
				bftp  = openBT(activity, puerta.getDireccionMAC());
				// First value is the bar position, second the step number shown in the title.
				publishProgress(0, 1);
				bftp.setTime();
				publishProgress(33, 2);
				
				// Pausa breve entre operaciones
				Thread.sleep(100);
				
				// CardsTranslator builds the card file content from the door.
				stream = new CardsTranslator(puerta);
				bftp.putFile(PunkuApplication.getContext().getString(R.string.punku_file_Cards), stream.getStreamSize(), stream);

				publishProgress(66, 3);

				// Pausa breve entre operaciones
				Thread.sleep(100);
				
				// The device-info reply is saved in preferences, so trackEvents can report it.
				String firmware = bftp.getVariable(BFTP.GetVariableCommand.GET_DEVICE_INFO);
				setFirmwareVersion(firmware);
				
				// Pausa breve entre operaciones
				Thread.sleep(100);
				
				stream = new ConfigTranslator(puerta);
				bftp.putFile(PunkuApplication.getContext().getString(R.string.punku_file_Config), stream.getStreamSize(), stream);

				publishProgress(99, 4);
				
				// Pausa breve entre operaciones
				Thread.sleep(100);
				
				// Reinicializa la variable de tarjeta
				bftp.putVariable((byte) 1, new byte[36]);

				publishProgress(100, 4);

				// Reached only after all device writes succeed; a failure at any step leaves the
				// door unmarked.
				puerta.setSincronizada();
				return true;
			} catch(IllegalArgumentException e) {
				bftp=null;
				mErrorMsg = e.getMessage();
				return false;
			} catch(IOException e){
				// Any I/O failure, including a failed connect, shows the generic connection-failed
				// message.
				bftp = null;
				mErrorMsg = PunkuApplication.getContext().getString(R.string.puerta_error_ConexionBluetoothFallo);
				return false;
			} catch (NullPointerException e) {
				mErrorMsg = PunkuApplication.getContext().getString(R.string.error_ExcepcionDesconocida);
				return false;
			} catch (Exception ex) {
				// An interruption from cancel(true) during one of the sleeps ends here.
				mErrorMsg = ex.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Titles count four steps, driven by the step number doInBackground sends.
			progressDialog.setTitle("Paso " + values[1] + " de 4");
			progressDialog.setProgress(values[0]);
		}
		
		@Override
		protected void onCancelled() {
			// Cancelar skips onPostExecute, so the link is closed here.
			cerrarSiConectado();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				closeBT();
			} catch (Exception ex) {
				Log.e(TAG, mErrorMsg);
			} 

			progressDialog.dismiss();
			
			if(result) {
				showAlertDialog(PunkuApplication.getContext().getString(R.string.puerta_dialog_SincronizacionMensajeExito), true);
				// The refresh callback receives the sync result, true or false.
				refreshView.refreshList(true);
    		} else {				
    			showAlertDialog(mErrorMsg, false);
    			refreshView.refreshList(false);
    		}
			
			trackEvents(result);
		}
		
		/**
		 * Written to the private preferences file that getFirmwareVersion reads; apply() saves in
		 * the background without blocking the UI thread.
		 */
		private void setFirmwareVersion(String firmwareVersion) {

			SharedPreferences prefs = PunkuApplication.getContext().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("FIRMWARE_VERSION", firmwareVersion);
			editor.apply();
		}
		
		private String getFirmwareVersion() {
			SharedPreferences prefs = PunkuApplication.getContext().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
			// The default is returned while no firmware has been saved yet.
			return prefs.getString("FIRMWARE_VERSION", "0001.001.101");
		}
		
		private void showAlertDialog(String message, boolean success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(PunkuApplication.getContext().getString(R.string.puerta_dialog_SincronizacionTitulo));
			builder.setMessage(message);
			
			if(success) {
				builder.setIcon(R.drawable.ok48);
			} else {
				builder.setIcon(R.drawable.cancel48);
			}
			
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
				        }
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		
		private void trackEvents(boolean result){
			PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronizaci\u00f3n", "Resultado", result ? 1 : 0);
			PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronizaci\u00f3n", "Mensaje|" + mErrorMsg, 0);
			PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronizaci\u00f3n", "Tiempo", (System.currentTimeMillis() - time));
			PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronizaci\u00f3n", "MACADD|" + puerta.getDireccionMAC(), 0);
			// Reports the last saved firmware, which comes from an earlier sync when this one
			// failed before reading it.
			PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronizaci\u00f3n", "Firmware|" + getFirmwareVersion(), 0);
		}
	}
}
