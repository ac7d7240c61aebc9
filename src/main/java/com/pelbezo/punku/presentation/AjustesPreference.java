/*
 * Settings screen built from a preference XML resource, where each entry is wired to an action: a
 * switch that makes the app open on a single Locacion, links to other screens, Dropbox linking,
 * database backup and restore, and a hidden developer-mode toggle. Both services are created
 * lazily over one ORMLite helper, which is acquired on first use and released in onDestroy. Each
 * onResume reapplies the rotation setting and picks up any Dropbox OAuth2 token left by a finished
 * authentication. It stores that token on the Usuario and rebuilds the DropboxAPIAgent that backup
 * and restore use. Settings are kept partly in SharedPreferences and partly in the Usuario record.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class AjustesPreference extends PreferenceActivity {

    private static final String TAG = "Punku/Settings";

    /**
     * Obtained lazily through getPunkuDBHelper and shared by both services; non-null means this
     * activity holds a reference from OpenHelperManager that onDestroy must release.
     */
    private PunkuDBHelper punkuDBHelper;
    /**
     * Rebuilt on every onResume so a token stored after returning from Dropbox authentication is
     * used; backup and restore take whatever agent is current when the user confirms.
     */
    private DropboxAPIAgent dropboxAPIAgent;

    private UsuarioService usuarioService;
    private LocacionService locacionService;

    private Locacion locacion;

    private SwitchPreference swcLocacion;
    private EditTextPreference btnUUID;
    private Preference btnVincularDropbox;
    private Preference btnRespaldar;
    private Preference btnRestaurar;
    private Preference btnLimpiarRegistros;
    private Preference btnAyuda;
    private Preference btnInfoLegal;
    private Preference btnVersion;

    /**
     * Counts taps on the version entry since the last resume or the last toggle; onResume resets
     * it, so taps spread across visits do not add up.
     */
    private int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializeView, because every findPreference lookup there depends on the
        // keys defined in this resource.
        addPreferencesFromResource(R.xml.preference_ajustes);

        initializeView();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // OpenHelperManager counts references, so release only when this activity actually
        // obtained a helper; nulling the field prevents a second release.
        if (punkuDBHelper != null) {
            OpenHelperManager.releaseHelper();
            punkuDBHelper = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume rather than in onCreate, so a change to the "Rotacion" flag applies
        // when the user returns; a missing flag means portrait.
        SharedPreferences sharedPreferences = getSharedPreferences("Rotacion", Context.MODE_PRIVATE);
        boolean rotate = sharedPreferences.getBoolean("Rotacion", false);
        if (rotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        clicks = 0;

        // After the Dropbox SDK authentication flow completes, Auth.getOAuth2Token returns the new
        // token here; otherwise it is null and the stored token is left alone. Storing comes
        // before createDropboxAPIAgent so the agent is built with the fresh token.
        String token = Auth.getOAuth2Token();
        if (token != null) {
            storeDropboxAccessKeys(token);
        }
        createDropboxAPIAgent();

    }

    protected PunkuDBHelper getPunkuDBHelper() {
        if (punkuDBHelper == null) {
            punkuDBHelper = OpenHelperManager.getHelper(this, PunkuDBHelper.class);
        }
        return punkuDBHelper;
    }

    /**
     * Both services receive the same helper instance; setPantallaInicio and storeDropboxAccessKeys
     * then use the usuarioService field directly, relying on this getter having run first in the
     * same method.
     */
    private UsuarioService getUsuarioService() {
        if (usuarioService == null) {
            usuarioService = new UsuarioServiceImpl(getPunkuDBHelper());
        }
        return usuarioService;
    }

    private LocacionService getLocacionService() {
        if (locacionService == null) {
            locacionService = new LocacionServiceImpl(getPunkuDBHelper());
        }
        return locacionService;
    }

    public void initializeView() {

        swcLocacion = (SwitchPreference) findPreference("swcLocacion");
        btnLimpiarRegistros = findPreference("btnLimpiarRegistros");
        btnVincularDropbox = findPreference("btnVincularDropbox");
        btnRespaldar = findPreference("btnRespaldar");
        btnRestaurar = findPreference("btnRestaurar");
        btnAyuda = findPreference("btnAyuda");
        btnInfoLegal = findPreference("btnInfoLegal");
        btnVersion = findPreference("btnVersion");
        btnUUID = (EditTextPreference) findPreference("btnUUID");

        // The switch reflects the SharedPreferences flag, not the Usuario start screen; the change
        // listener writes both together so they stay in step.
        if (isLocacionUnica()) {
            swcLocacion.setChecked(true);
        } else {
            swcLocacion.setChecked(false);
        }

        swcLocacion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the toggle and the switch keeps its old state. isChecked
                // still holds the value from before the change, so the unchecked branch handles
                // turning the option on.
                boolean changed = false;
                if (!swcLocacion.isChecked()) {
                    List<Locacion> locaciones = getLocacionService().findLocaciones();
                    if (locaciones.isEmpty()) {
                        showToast(getString(R.string.ajustes_warning_LocacionUnicaInexistente));
                    } else {
                        // Turning the switch on needs exactly one Locacion; none or several only
                        // show a warning. With a single Locacion of id 7, the start screen becomes
                        // the LocacionPreference class name followed by ";7".
                        if (locaciones.size() > 1) {
                            showToast(getString(R.string.ajustes_warning_LocacionUnicaMasdeUna));
                        } else {
                            locacion = locaciones.get(0);
                            setPantallaInicio(LocacionPreference.class.getName(), String.valueOf(locacion.getId()));
                            setLocacionUnica(true);
                            changed = true;
                        }
                    }

                } else {
                    // Turning it off clears the Usuario start screen to null and drops the flag;
                    // this branch always accepts the change.
                    setPantallaInicio(null, null);
                    setLocacionUnica(false);
                    changed = true;
                }
                return changed;
            }
        });

        btnLimpiarRegistros.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(AjustesPreference.this, LimpiarRegistrosPreference.class);
                startActivity(intent);
                // Returning false leaves the click unconsumed for the framework; the other entries
                // below do the same.
                return false;
            }
        });

        btnVincularDropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startLinkWithDropboxAccount();
                return false;
            }
        });

        btnRespaldar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlertDialogRespaldarBD();
                return false;
            }
        });

        btnRestaurar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlertDialogRestaurarBD();
                return false;
            }
        });

        btnAyuda.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(AjustesPreference.this, AyudaPreference.class);
                startActivity(intent);
                return false;
            }
        });

        btnInfoLegal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(AjustesPreference.this, LegalActivity.class);
                startActivity(intent);
                return false;
            }
        });

        // If the package lookup fails, the error is logged and the entry keeps the title from the
        // XML resource.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            btnVersion.setTitle(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // Three taps on the version entry toggle developer mode
        btnVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Taps one and two only count. The third resets the counter and flips the
                // process-wide DEVELOPER_MODE flag, so six taps turn it on and then off again.
                clicks++;
                if (clicks == 3) {
                    clicks = 0;
                    PunkuApplication.DEVELOPER_MODE = !PunkuApplication.DEVELOPER_MODE;

                    if (PunkuApplication.DEVELOPER_MODE) {
                        Toast.makeText(PunkuApplication.getContext(), getString(R.string.ajustes_warning_ModoDesarrolloOn), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PunkuApplication.getContext(), getString(R.string.ajustes_warning_ModoDesarrolloOff), Toast.LENGTH_LONG).show();
                    }

                }
                return false;
            }
        });

        // Shows the application's UUID both as the entry title and as the initial text of its edit
        // dialog.
        btnUUID.setTitle(PunkuApplication.UUID);
        btnUUID.setText(PunkuApplication.UUID);

        setTitle(getString(R.string.ajustes_label));
        // Enables the up arrow, which onOptionsItemSelected maps to an ordinary back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the home item is consumed; any other item returns false so default handling
        // applies.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reads LOCACION_UNICA from the "MisPreferencias" file and defaults to false when it was never
     * written.
     */
    private Boolean isLocacionUnica() {
        SharedPreferences sharedPref = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("LOCACION_UNICA", false);
    }

    private void setLocacionUnica(Boolean locacionUnica) {
        SharedPreferences sharedPref = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
        sharedPreferencesEditor.putBoolean("LOCACION_UNICA", locacionUnica);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isLocacionUnica at once.
        sharedPreferencesEditor.apply();
    }

    /**
     * Builds the start-screen string from the name alone, or from name and data joined with ";". A
     * null name gives null whatever the data is. If no Usuario exists yet, one is created to hold
     * the value.
     */
    private void setPantallaInicio(String name, String data) {

        String pantallaInicio = null;

        if (name != null) {
            pantallaInicio = name;
            if (data != null) {
                pantallaInicio = pantallaInicio + ";" + data;
            }
        }

        Usuario usuario = getUsuarioService().findUsuario();
        if (usuario != null) {
            usuario.setPantallaInicio(pantallaInicio);
            usuarioService.updateUsuario(usuario);
        } else {
            usuario = new Usuario();
            usuario.setPantallaInicio(pantallaInicio);
            usuarioService.addNewUsuario(usuario);
        }

    }

    /**
     * Uses the stored token only when it has content; otherwise it falls back to the constructor
     * that takes just the context.
     */
    private void createDropboxAPIAgent() {
        Usuario usuario = getUsuarioService().findUsuario();
        if (usuario != null && DomainObjectUtils.textHasContent(usuario.getDropboxAccessTokenKey())) {
            dropboxAPIAgent = new DropboxAPIAgent(usuario.getDropboxAccessTokenKey(), this);
        } else {
            dropboxAPIAgent = new DropboxAPIAgent(this);
        }
    }

    /**
     * Relies on onResume having created the agent; the resulting token comes back through
     * Auth.getOAuth2Token on the next resume.
     */
    private void startLinkWithDropboxAccount() {
        dropboxAPIAgent.startAuthentication();
    }

    /**
     * Uses the same find-or-create pattern as setPantallaInicio and overwrites any earlier token
     * on the existing Usuario.
     */
    private void storeDropboxAccessKeys(String token) {
        Usuario usuario = getUsuarioService().findUsuario();
        if (usuario != null) {
            usuario.setDropboxAccessTokenKey(token);
            usuarioService.updateUsuario(usuario);
        } else {
            usuario = new Usuario();
            usuario.setDropboxAccessTokenKey(token);
            usuarioService.addNewUsuario(usuario);
        }
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showAlertDialogRespaldarBD() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dropbox_dialog_ConfirmarRespaldarBDTitulo));
        builder.setMessage(getString(R.string.dropbox_dialog_ConfirmarRespaldarBDMensaje));
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The dialog only starts the AsyncTask. Exceptions thrown while
                            // creating or starting it are logged and the dialog is cancelled;
                            // failures inside the task are not caught here.
                            RespaldarBDAsyncTask backupTask = new RespaldarBDAsyncTask(dropboxAPIAgent);
                            backupTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            dialog.cancel();
                        }
                    }
                });
        builder.setNegativeButton(
                "Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showAlertDialogRestaurarBD() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dropbox_dialog_ConfirmarRestaurarBDTitulo));
        builder.setMessage(getString(R.string.dropbox_dialog_ConfirmarRestaurarBDMensaje));
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The single-location flag is cleared before the restore starts and
                            // stays cleared even if starting the task fails. The Usuario start
                            // screen is not changed here. Unlike the backup task, this task also
                            // receives the activity.
                            setLocacionUnica(false);
                            RestaurarBDAsyncTask restoreTask = new RestaurarBDAsyncTask(AjustesPreference.this, dropboxAPIAgent);
                            restoreTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            dialog.cancel();
                        }
                    }
                });
        builder.setNegativeButton(
                "Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
