/*
 * Uploads a fixed sample text from a string resource to a remote file through the Dropbox agent,
 * working on a background thread. The constructor shows a non-cancelable spinner on the agent's
 * activity. onPostExecute dismisses it, toasts either success or the captured error message, and
 * sends three tracking events: outcome, message and elapsed time.
 */
package com.pelbezo.punku.presentation;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIException;

public class ExportarEjemploAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private String mErrorMsg;
	private LocacionService locacionService;
	private DropboxAPIAgent dropboxAPIAgent;
	private final ProgressDialog progressDialog;
	/**
	 * Set at the start of doInBackground and subtracted from the clock in trackEvents to give the
	 * elapsed milliseconds.
	 */
	private long time;
	private Puerta puerta;
	
	public ExportarEjemploAsyncTask(DropboxAPIAgent dropboxAPIAgent) {
		this.dropboxAPIAgent = dropboxAPIAgent;
		progressDialog = new ProgressDialog(dropboxAPIAgent.getActivity());
		progressDialog.setTitle("Creando archivos");
		progressDialog.setMessage("Espere...");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		// Shown as soon as the task is constructed, before execute is called.
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean resultado;
		try {
			time = System.currentTimeMillis();
			/*Personas*/
			uploadPersonas();
			resultado = true;
		} catch (final DropboxAPIException e) { resultado = false; mErrorMsg = e.getMessage(); }
		catch (final Exception e) { resultado = false; mErrorMsg = e.getMessage(); }
		return resultado;
	}

	@Override
	protected void onPostExecute(final Boolean result) {	

		progressDialog.dismiss();
		if (result) { showToast(PunkuApplication.getContext().getString(R.string.warning_OperacionExitosa)); }
		else { showToast(mErrorMsg); }
		trackEvents(result);
	}
	
	private void showToast(String msg) {
		Toast error = Toast.makeText(PunkuApplication.getContext(), msg, Toast.LENGTH_SHORT);
		error.show();
	}

	private void uploadPersonas() throws DropboxAPIException {
		// The two resource strings are joined with no separator added, so the folder resource must
		// end with whatever separator the remote path needs.
		String remoteDestFilePath = PunkuApplication.getContext().getString(R.string.local_path) + PunkuApplication.getContext().getString(R.string.dropbox_file_Personas);
		String text = PunkuApplication.getContext().getString(R.string.dropbox_text_ImportarPersonas);
		dropboxAPIAgent.uploadString(text, remoteDestFilePath);	
	}

	private void trackEvents(boolean result) {
		// The outcome is sent as 1 for success and 0 for failure.
		PunkuApplication.trackEvent(PunkuApplication.UUID, "PersonasEjemplo", "Resultado", result?1:0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "PersonasEjemplo", "Mensaje|"+mErrorMsg, 0);
		PunkuApplication.trackEvent(PunkuApplication.UUID, "PersonasEjemplo", "Tiempo", System.currentTimeMillis()-time);
	}
}
