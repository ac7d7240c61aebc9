/*
 * Imports people into a given Locacion from a semicolon-separated UTF-8 text file. The constructor
 * shows a non-cancelable progress dialog. doInBackground then downloads the file through
 * DropboxAPIAgent into the app cache and adds one Persona per data line through LocacionService.
 * onPostExecute reports the outcome in an alert dialog and sends analytics events.
 * personasInvalidas, mErrorMsg, time and personasImportadas are filled in the background step and
 * read afterwards on the UI thread; the task must be created on the UI thread because the
 * constructor shows a dialog.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Importa personas desde Dropbox
 */
public class ImportarPersonasAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "Punku/ImportarPersonas";
    private final ProgressDialog progressDialog;
    private LocacionService locacionService;
    private DropboxAPIAgent dropboxAPIAgent;
    private PersonaListActivity activity;
    private String filename;
    private Locacion locacion;
    private String mErrorMsg;
 	/**
 	 * Report lines for rejected rows, filled in doInBackground and turned into the summary dialog
 	 * in onPostExecute; each entry carries the row's first two fields, the error reason and the
 	 * line number.
 	 */
 	List<String> personasInvalidas = new ArrayList<String>();
 	
    /**
     * Set at the start of doInBackground; trackEvents reports the time elapsed from it to
     * onPostExecute.
     */
    private long time;
    /**
     * Counts only rows for which addNewPersona returned without an exception.
     */
    private long personasImportadas;

    public ImportarPersonasAsyncTask(PersonaListActivity activity, String filename, Locacion locacion, LocacionService locacionService, DropboxAPIAgent dropboxAPIAgent) {
        this.filename = filename;
        this.locacion = locacion;
        this.locacionService = locacionService;
        this.dropboxAPIAgent = dropboxAPIAgent;
        this.activity = activity;

        // The progress dialog is attached to the agent's activity, while the result dialogs use
        // the activity argument; it is dismissed only in onPostExecute.
        progressDialog = new ProgressDialog(dropboxAPIAgent.getActivity());
        progressDialog.setTitle("Importando personas");
        progressDialog.setMessage("Esta operación puede demorar unos minutos...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The file is downloaded into the cache directory and read from there; the remote path is
        // the local_path resource followed by the same filename.
        String localDestFilePath = PunkuApplication.getContext().getCacheDir().getAbsolutePath() + this.filename;
        String remoteSourceFilePath = PunkuApplication.getContext().getString(R.string.local_path) + this.filename;

        try {
        	time = System.currentTimeMillis();
            personasImportadas = 0; 

            // Leemos file
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Downloading file from Dropbox...");
            // A DropboxAPIException from the download is caught below, so no row is processed and
            // the task returns false with that exception's message.
            dropboxAPIAgent.downloadFile(localDestFilePath, remoteSourceFilePath);
        
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Completed...");
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Starting processing...");
            
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(localDestFilePath)  , "UTF-8"));
            String linea;
            int c=0;
            String cursor;
            
            
            // `c` counts every line, including skipped empty and "//" lines, so the reported line
            // numbers match the file. Other lines are split on ';' and must have at least five fields.
            while ((linea = br.readLine()) != null) {               
                c++;
                if(linea.isEmpty()==false && linea.startsWith("//")==false){
                	 cursor="(Línea "+c+")";
                	 // A line with fewer than five fields makes campos[4] throw
                	 // ArrayIndexOutOfBoundsException, which the inner catches don't handle, so
                	 // the outer catch ends the whole import with result false; rows added before
                	 // it stay added.
                	 String[] campos = linea.split(";");
                	 try{
                  	 Persona persona = new Persona(campos[0],campos[1],campos[2],campos[3],campos[4],locacion);
                  	 
                  	 this.locacionService.addNewPersona(persona);
                         personasImportadas++;
                      
                  	 } catch (IllegalArgumentException ex) {
          			    personasInvalidas.add("● "+linea.split(";")[0]+", "+linea.split(";")[1]+": "+ex.getMessage().split(":")[0]+" "+cursor);
          		     } catch (UnsupportedOperationException ex) {
          			    personasInvalidas.add("● "+linea.split(";")[0]+", "+linea.split(";")[1]+": "+ex.getMessage().split(":")[0]+" "+cursor);
          	 }
                	 }
            }
            br.close();
                     
            Log.d(TAG, String.valueOf(System.currentTimeMillis()) + " - Completed...");
            // Reached once every line has been read; true does not mean every row was imported,
            // which onPostExecute decides from personasInvalidas.
            return true;
        } catch (DropboxAPIException e) {
            this.mErrorMsg = e.getMessage();
        } catch (Exception e) {
            // Any other failure, including a missing field or a read error, also leaves its
            // message in mErrorMsg for the failure dialog.
            this.mErrorMsg = e.getMessage();
        }

        return false;
    }
    @Override
    protected void onPostExecute(final Boolean result) {
        // Runs on the UI thread after doInBackground; the progress dialog is dismissed in every
        // outcome before a result dialog is built.
        progressDialog.dismiss();

        if (result) {
        // With any rejected row the run is shown with the failure icon, even though other rows may
        // already have been imported.
        if(personasInvalidas.isEmpty()==false){
        	           	        	         
        	mErrorMsg=PunkuApplication.getContext().getString(R.string.dropbox_text_ImportacionPersonasConErrores);
        	for(int i=0;i<personasInvalidas.size();i++){
        	mErrorMsg=mErrorMsg+"\n"+personasInvalidas.get(i);
        	// At most 31 entries are listed (indices 0 to 30). At index 30 the "Y más..." marker
        	// is added when more follow, and the loop stops.
        	if(i==30 && personasInvalidas.size() > 31){
        		mErrorMsg=mErrorMsg+"\n● Y más...";
        		break;
        		}
        	}
            showAlertDialog(mErrorMsg,false);
        }
        else{
        	mErrorMsg=PunkuApplication.getContext().getString(R.string.dropbox_text_ImportacionPersonasExitoso);
        	showAlertDialog(mErrorMsg,true);
        }
                     
            // The list is refreshed whenever the file was fully read, with or without rejected
            // rows.
            activity.refreshList(true);
        } else {
            // mErrorMsg holds the message of the exception caught in doInBackground.
            showAlertDialog(this.mErrorMsg,false);
         }

        // Event tracking
        trackEvents(result);
    }

    private void createReportFile() throws IOException, DropboxAPIException {
        String remoteDestFilePath = PunkuApplication.getContext().getString(R.string.local_path_locacion, this.locacion.getId()) +
                PunkuApplication.getContext().getString(R.string.dropbox_file_PersonasImportadas);
       
        // Uploads the rejected-row list in its List.toString() form, e.g. "[● a, ● b]", to the
        // path built from the local_path_locacion resource with the locacion id and the report
        // file name.
        dropboxAPIAgent.uploadString(personasInvalidas.toString(), remoteDestFilePath  );

    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(PunkuApplication.getContext(), msg, Toast.LENGTH_SHORT);
        error.show();
    }

    /**
     * Builds a cancelable dialog showing msg; result picks the ok or cancel icon, and the single
     * button only closes it.
     */
    private void showAlertDialog(String msg, boolean result){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(PunkuApplication.getContext().getString(R.string.persona_dialog_ConfirmarImportarDropboxTitulo));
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
        // Sends five events: the result as 1 or 0, the final message, the time since
        // doInBackground started, and the imported and rejected counts. After a clean import, the
        // message is the success text set in onPostExecute.
        PunkuApplication.trackEvent(PunkuApplication.UUID, "ImportarPersonas", "Resultado", (result ? 1 : 0));
        PunkuApplication.trackEvent(PunkuApplication.UUID, "ImportarPersonas", "Mensaje|" + mErrorMsg, 0);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "ImportarPersonas", "Tiempo", System.currentTimeMillis() - this.time);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "ImportarPersonas", "Importadas", this.personasImportadas);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "ImportarPersonas", "Inválidas",personasInvalidas.size());
        
    }
}
