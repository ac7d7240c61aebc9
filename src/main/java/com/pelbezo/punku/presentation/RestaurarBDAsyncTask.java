/*
 * Restores the app's database by downloading a file from a Dropbox path over the local database
 * file, running the download off the UI thread. A progress dialog that the user cannot dismiss is
 * shown as soon as the task is constructed. After a successful download, the stored user's Dropbox
 * access token key is set to null through the user service. onPostExecute then dismisses the
 * dialog, shows a result alert and sends three tracking events. On success, the alert's button
 * closes the activity and ends the process.
 */
package com.pelbezo.punku.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIException;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.List;

public class RestaurarBDAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set only when the download throws, and the alert shows it as its message; it stays null
     * after a successful restore, but trackEvents sends it in both cases.
     */
    private String mErrorMsg;
    private Activity activity;
    private DropboxAPIAgent dropboxAPIAgent;
    /**
     * Start time in milliseconds, taken at the start of doInBackground; trackEvents subtracts it
     * from the current time to report how long the restore took.
     */
    private long time;

    private final ProgressDialog progressDialog;

    public RestaurarBDAsyncTask(Activity activity, DropboxAPIAgent dropboxAPIAgent) {
        this.activity = activity;
        this.dropboxAPIAgent = dropboxAPIAgent;

        // The dialog is built on the agent's activity rather than on the activity argument, and it
        // is shown right away, so it appears when the task is constructed, before execute is
        // called.
        this.progressDialog = new ProgressDialog(dropboxAPIAgent.getActivity());
        progressDialog.setTitle("Restaurando base de datos");
        progressDialog.setMessage("Esta operación puede demorar unos minutos...");
        // The dialog cannot be cancelled, so onPostExecute is the only place that removes it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            time = System.currentTimeMillis();
            // Get the database path and name
            String databaseName = PunkuApplication.getContext().getString(R.string.database_name);
            String databasePath = PunkuApplication.getContext().getDatabasePath(databaseName).getPath();

            // The path to our DropBox file
            String dropboxDatabasePath = PunkuApplication.getContext().getString(R.string.dropbox_path) + databaseName;

            // Writes the downloaded file over the local database path; a DropboxAPIException
            // thrown here skips the user update and makes the result false.
            dropboxAPIAgent.downloadFile(databasePath, dropboxDatabasePath);

            // Update the Usuario to "unauthenticated" state
            UsuarioService usuarioService = new UsuarioServiceImpl(OpenHelperManager.getHelper(activity, PunkuDBHelper.class));
            Usuario usuario = usuarioService.findUsuario();
            // If no user row exists, nothing is updated and the restore still counts as
            // successful.
            if (usuario != null) {
                usuario.setDropboxAccessTokenKey(null);
                usuarioService.updateUsuario(usuario);
            }

            // Database was successfully restored
            return true;

        } catch (DropboxAPIException e) {
            // Only DropboxAPIException is turned into a false result here; its message becomes the
            // text of the failure alert.
            mErrorMsg = e.getMessage();
        }

        // Something went wrong
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        progressDialog.dismiss();

        // doInBackground returns either true or false, never null, so unboxing the result here
        // does not throw.
        if (result) {
            showAlertDialog(PunkuApplication.getContext().getString(R.string.dropbox_dialog_RespaldarBDMensaje), result);

            trackEvents(result);

        } else {
            showAlertDialog(mErrorMsg, result);

            trackEvents(result);
        }
    }

    private void upgradeDatabase() throws SQLException {
        PunkuDBHelper punkuDBHelper = OpenHelperManager.getHelper(PunkuApplication.getContext(), PunkuDBHelper.class);

        Dao<Puerta,Integer> puertaDao = punkuDBHelper.getPuertaDao();

        GenericRawResults<String[]> rawResults = puertaDao.queryRaw("PRAGMA user_version");
        List<String[]> results = rawResults.getResults();
        String[] resultArray = results.get(0);

        punkuDBHelper.onUpgrade(punkuDBHelper.getWritableDatabase(), Integer.valueOf(resultArray[0]), punkuDBHelper.getDatabaseVersion());
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(PunkuApplication.getContext(), msg, Toast.LENGTH_SHORT);
        error.show();
    }

    private void showAlertDialog(String msg, final boolean result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(PunkuApplication.getContext().getString(R.string.dropbox_dialog_RespaldarBDTitulo));
        builder.setMessage(msg);

        if (result)
            builder.setIcon(R.drawable.ok48);
        else
            builder.setIcon(R.drawable.cancel48);

        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (result) {
                    // The button closes the activity and calls System.exit(0) only after a
                    // successful restore; after a failure it just dismisses the alert.
                    activity.finish();
                    System.exit(0);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void trackEvents(boolean result) {
        // Sends three events: the result as 1 or 0, the error message after the prefix "Mensaje|",
        // and the elapsed time. For example, a start time of 1000 ms and a current time of 4500 ms
        // report 3500.
        PunkuApplication.trackEvent(PunkuApplication.UUID, "RestaurarBD", "Resultado", result ? 1 : 0);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "RestaurarBD", "Mensaje|" + mErrorMsg, 0);
        PunkuApplication.trackEvent(PunkuApplication.UUID, "RestaurarBD", "Tiempo", System.currentTimeMillis() - time);
    }
}
