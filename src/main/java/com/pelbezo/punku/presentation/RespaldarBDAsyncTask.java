/*
 * Uploads the app's database file to Dropbox on a background thread while a blocking progress
 * dialog is shown. The dialog appears as soon as the task is constructed, on the activity the
 * agent supplies. doInBackground performs the upload through the DropboxAPIAgent. onPostExecute
 * runs on the UI thread, closes the dialog, shows a toast and sends three tracking events.
 */
package com.pelbezo.punku.presentation;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIException;

public class RespaldarBDAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
	private DropboxAPIAgent dropboxAPIAgent;
	
	/**
	 * Set only when the upload throws DropboxAPIException; it becomes the toast text on failure.
	 */
	private String mErrorMsg;
	private final ProgressDialog progressDialog;
	/**
	 * Start time taken in doInBackground. trackEvents subtracts it from the current time to report
	 * the elapsed milliseconds.
	 */
	private long time;
	
	public RespaldarBDAsyncTask(DropboxAPIAgent dropboxAPIAgent) {
		this.dropboxAPIAgent = dropboxAPIAgent;
		
		progressDialog = new ProgressDialog(dropboxAPIAgent.getActivity());		
		progressDialog.setTitle("Respaldando base de datos");
		progressDialog.setMessage("Esta operación puede demorar unos minutos...");
		// Not cancelable, so the user cannot close it before onPostExecute does.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		Boolean result = false;
		
		try {
			time = System.currentTimeMillis();
			
			String databaseName = PunkuApplication.getContext().getString(R.string.database_name);
			String fromPath = PunkuApplication.getContext().getDatabasePath(databaseName).getPath();
			// The destination is the dropbox_path resource followed by the database name, so the
			// remote file keeps the local file name.
			String toPath = PunkuApplication.getContext().getString(R.string.dropbox_path) + databaseName;
			dropboxAPIAgent.uploadFile(fromPath, toPath);			
			result = true;
			
		} catch (DropboxAPIException e) {
			mErrorMsg = e.getMessage();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		progressDialog.dismiss();
		
		if (result) {
			showToast(PunkuApplication.getContext().getString(R.string.warning_OperacionExitosa));
				
		} else {
			showToast(mErrorMsg);
		}
		
		trackEvents(result);
	}
	
	private void showToast(String msg) {
		Toast error = Toast.makeText(PunkuApplication.getContext(), msg, Toast.LENGTH_SHORT);
		error.show();
	}
	
	private void trackEvents(boolean result) {
		// The result is sent as 1 for success and 0 for failure.
		PunkuApplication.trackEvent(PunkuApplication.UUID, "RespaldarBD", "Resultado", result ? 1 : 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "RespaldarBD", "Mensaje|" + mErrorMsg, 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "RespaldarBD", "Tiempo", System.currentTimeMillis() - time);
	}
}
