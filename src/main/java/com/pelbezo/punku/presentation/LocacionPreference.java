/*
 * Shows and edits one location as a preference screen: onCreate inflates the XML hierarchy, and
 * initializeView loads the record by the id passed in the intent, then fills in titles, icons and
 * listeners. Optional parts of the screen (the delete button, the advanced category and the
 * developer category) are removed from the hierarchy and held in the aux fields. The menu toggle
 * or developer mode can then add them back, and activarCategoriaAvanzado or
 * activarCategoriaDesarrollo rewire them. Field edits go onto the shared entity field, and among
 * them only the name is written through the service at once. Two SharedPreferences files are used:
 * one for app-wide flags (single-location mode and first run) and one for the rotation flag.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.util.List;

public class LocacionPreference extends BasePreferenceActivity<Locacion> {
    /**
     * Read through getLocacionService, which creates it on first use.
     */
    private LocacionService locacionService;
    private UsuarioService usuarioService;

    /**
     * Id from the launching intent; it is also shown in the developer id field and used to re-read
     * the location before the bulk deletes.
     */
    private int locacionId;

    private PreferenceScreen scrLocacion;
    private PreferenceCategory catGeneral;
    private PreferenceCategory catAvanzado;
    private PreferenceCategory catDesarrollo;

    private EditTextPreference txtNombre;
    private EditTextPreference txtDireccion;
    private Preference btnPuertas;
    private Preference btnPersonas;
    private Preference btnBorrar;
    private ListPreference lstTiposTecnologia;
    private EditTextPreference txtClave;
    private CheckBoxPreference chkRotacion;
    private Preference btnBorrarPuertas;
    private Preference btnBorrarPersonas;
    private EditTextPreference txtIdBd;

    /**
     * Opened in onCreate and written by the chkRotacion listener; mEditor is created fresh on each
     * change.
     */
    SharedPreferences mPref;
    SharedPreferences.Editor mEditor;

    /**
     * Preferences removed from the hierarchy are kept here. After removal findPreference no longer
     * returns them, so these fields are the only handles used to add them back and rewire them.
     */
    private Preference auxBorrar;
    private PreferenceCategory auxAvanzado;
    private CheckBoxPreference auxRotacion;
    private Preference auxBorrarPuertas;
    private Preference auxBorrarPersonas;
    private EditTextPreference auxIdBd;
    private EditTextPreference auxClave;
    private ListPreference auxTiposTecnologia;
    private PreferenceCategory auxDesarrollo;

    /**
     * Starts true, so the advanced category is hidden when the screen opens; each tap on the
     * advanced-options menu item flips it.
     */
    private Boolean hideAdvancedCategory = true;

    /**
     * Creates the service on first use with the base class's database helper and reuses it
     * afterwards, so every call in this screen goes through one instance.
     */
    private LocacionService getLocacionService(){
        if (locacionService==null){
            locacionService=new LocacionServiceImpl(getPunkuDBHelper());
        }
        return  locacionService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializeView, because findPreference only sees preferences that have
        // already been inflated.
        addPreferencesFromResource(R.xml.preference_locacion);
        // This file holds only the rotation flag that chkRotacion writes.
        mPref = getSharedPreferences("Rotacion", MODE_PRIVATE);
        initializeView();

    }

    @SuppressWarnings("deprecation")
    @Override
    public void initializeView() {

        // The caller must pass extras; getInt yields 0 and getBoolean false when a key is missing.
        Bundle bundle= getIntent().getExtras();
        locacionId=bundle.getInt("locacionId");
        isNew=bundle.getBoolean("isNew");

        scrLocacion = (PreferenceScreen)findPreference("scrLocacion");
        catGeneral = (PreferenceCategory)findPreference("catGeneral");
        catAvanzado = (PreferenceCategory)findPreference("catAvanzado");
        catDesarrollo = (PreferenceCategory)findPreference("catDesarrollo");
        txtNombre = (EditTextPreference)findPreference("txtNombre");
        txtDireccion = (EditTextPreference)findPreference("txtDireccion");
        btnBorrar = findPreference("btnBorrar");
        btnPuertas = findPreference("btnPuertas");
        btnPersonas = findPreference("btnPersonas");
        txtClave =(EditTextPreference)findPreference("txtClave");
        lstTiposTecnologia = (ListPreference)findPreference("lstTiposTecnologia");
        btnBorrarPuertas = findPreference("btnBorrarPuertas");
        btnBorrarPersonas = findPreference("btnBorrarPersonas");
        txtIdBd = (EditTextPreference)findPreference("txtIdBd");
        chkRotacion = (CheckBoxPreference)findPreference("checkRotacion");

        // entity is the in-memory copy that every listener below reads and changes.
        entity=getLocacionService().findLocacion(locacionId);

        // In single-location mode the delete button is taken off the screen and kept in auxBorrar.
        // Otherwise up navigation is enabled, and a button stashed earlier is put back.
        if (isLocacionUnica()){
            if (btnBorrar != null) {
                auxBorrar = btnBorrar;
                catGeneral.removePreference(btnBorrar);
                btnBorrar = null;
            }
        }else{
            getActionBar().setDisplayHomeAsUpEnabled(true);
            if (btnBorrar==null){
                btnBorrar=auxBorrar;
                catGeneral.addPreference(btnBorrar);
            }
        }

        // With the default flag this removes the advanced category on every open. The key and
        // technology-list preferences are stashed so that activarCategoriaAvanzado can reach them
        // later.
        if (hideAdvancedCategory && catAvanzado != null){
            auxClave = txtClave;
            auxTiposTecnologia = lstTiposTecnologia;
            auxAvanzado = catAvanzado;
            scrLocacion.removePreference(catAvanzado);
            catAvanzado=null;
        }

        // Outside developer mode the developer category is removed and its preferences are
        // stashed. In developer mode, a category stashed earlier is restored together with its
        // field references.
        if (!PunkuApplication.DEVELOPER_MODE){
            if (catDesarrollo != null){
                auxBorrarPuertas = btnBorrarPuertas;
                auxBorrarPersonas = btnBorrarPersonas;
                auxIdBd = txtIdBd;
                auxRotacion = chkRotacion;
                auxDesarrollo = catDesarrollo;
                scrLocacion.removePreference(catDesarrollo);
                catDesarrollo=null;
            }
        }else{
            if (catDesarrollo==null){
                catDesarrollo = auxDesarrollo;
                btnBorrarPuertas = auxBorrarPuertas;
                btnBorrarPersonas = auxBorrarPersonas;
                txtIdBd = auxIdBd;
                chkRotacion = auxRotacion;
                scrLocacion.addPreference(catDesarrollo);
            }
        }

        setTitle(entity.getNombre());
        // Icons flag which list has a problem. For LOCACION_PUERTAS_ERR the door icon turns red
        // and the group icon stays normal. For LOCACION_MASSIVE_ERR both turn red, and any other
        // state shows both normal.
        switch(getLocacionService().getLocacionState(entity)){
            case LOCACION_PUERTAS_ERR:
                btnPuertas.setIcon(R.drawable.doorred48);
                btnPersonas.setIcon(R.drawable.group48);
                break;
            case LOCACION_PERSONAS_ERR:
                btnPuertas.setIcon(R.drawable.door48);
                btnPersonas.setIcon(R.drawable.groupred48);
                break;
            case LOCACION_MASSIVE_ERR:
                btnPuertas.setIcon(R.drawable.doorred48);
                btnPersonas.setIcon(R.drawable.groupred48);
                break;
            default:
                btnPuertas.setIcon(R.drawable.door48);
                btnPersonas.setIcon(R.drawable.group48);
                break;
        }

        txtNombre.setText(entity.getNombre());
        txtNombre.setTitle(entity.getNombre());
        // Writes the new name through the service immediately. If setNombre or updateLocacion
        // throws, the old name is put back on entity and the message is shown. Returning false
        // stops the preference from storing the value itself, which is why the text and title are
        // set by hand.
        txtNombre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String nombreAnterior = entity.getNombre();
                try{
                    entity.setNombre(newValue.toString());

                    getLocacionService().updateLocacion(entity);

                    txtNombre.setTitle(newValue.toString());
                    txtNombre.setText(newValue.toString());
                    setTitle(newValue.toString());

                }catch(Exception e){
                    entity.setNombre(nombreAnterior);
                    showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });

        txtDireccion.setText(entity.getDireccion());
        txtDireccion.setTitle(entity.getDireccion());
        // Only changes entity in memory; unlike the name, no service call is made here.
        txtDireccion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try{
                    entity.setDireccion(newValue.toString());
                    txtDireccion.setTitle(newValue.toString());
                    txtDireccion.setText(newValue.toString());
                }catch(Exception e){
                    showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });

        // Null in single-location mode, because the button was removed above.
        if (btnBorrar != null) {
            btnBorrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showAlertDialog();
                    return false;
                }
            });
        }

        // Both list screens receive the location id under the same extra key that this screen
        // reads.
        btnPuertas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(LocacionPreference.this, PuertaListActivity.class);
                intent.putExtra("locacionId", entity.getId());
                startActivity(intent);
                return false;
            }
        });

        btnPersonas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(LocacionPreference.this, PersonaListActivity.class);
                intent.putExtra("locacionId", entity.getId());
                startActivity(intent);
                return false;
            }
        });
        // Each category is wired only if it is still on screen; a failure is shown as a message
        // instead of stopping the rest of the setup.
        if (catAvanzado != null){
            try{
                activarCategoriaAvanzado();
            }catch(Exception e){
                showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
        if (catDesarrollo != null){
            try{
                activarCategoriaDesarrollo();
            }catch(Exception e){
                showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
        // PRIMERA_EJECUCION defaults to true, so the welcome dialog shows on the first open. The
        // flag is cleared right after, which keeps the dialog from showing again.
        if (isFirstTime()) {
            showAlertDialogEjemplo();
            setFirstTime(false);
        }
    }
    /**
     * Reattaches the stashed key and technology preferences, so it relies on initializeView having
     * stored auxClave and auxTiposTecnologia. It runs again each time the menu shows the category.
     */
    @SuppressWarnings("deprecation")
    void activarCategoriaAvanzado() throws Exception{
        txtClave = auxClave;
        lstTiposTecnologia = auxTiposTecnologia;
        txtClave.setTitle(entity.getClave());
        txtClave.setText(entity.getClave());
        // Same pattern as the address: entity changes in memory, and the title echoes the value
        // that entity now holds.
        txtClave.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try{
                    entity.setClave(newValue.toString());
                    txtClave.setTitle(entity.getClave());
                    txtClave.setText(entity.getClave());
                }catch(Exception e){
                    showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
        // Builds parallel arrays, with entries holding names and entry values holding ids as
        // strings. A type with id 4 named A gives entry A with value "4" at the same index.
        List<TipoTecnologia> tipoTecnologiaList = getLocacionService().findTiposTecnologia();
        String[] tipos = new String[tipoTecnologiaList.size()];
        String[] values = new String[tipoTecnologiaList.size()];
        for(int i=0;i<tipoTecnologiaList.size();i++){
            tipos[i]=tipoTecnologiaList.get(i).getNombre();
            values[i]=String.valueOf(tipoTecnologiaList.get(i).getId());
        }
        // With no technology set, the title and value are cleared so that no entry shows as
        // chosen.
        if (entity.getTipoTecnologia()!=null){
            lstTiposTecnologia.setTitle(entity.getTipoTecnologia().getNombre());
            lstTiposTecnologia.setValue(String.valueOf(entity.getTipoTecnologia().getId()));
        }else{
            lstTiposTecnologia.setTitle(null);
            lstTiposTecnologia.setValue(null);
        }
        lstTiposTecnologia.setEntries(tipos);
        lstTiposTecnologia.setEntryValues(values);
        lstTiposTecnologia.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Maps the chosen id string back to its display name through its index in the
                // entries, then parses the id to load the matching type onto entity. For value "4"
                // at index 2, the title becomes entries[2] and findTipoTecnologia receives 4.
                lstTiposTecnologia.setTitle(lstTiposTecnologia.getEntries()[lstTiposTecnologia.findIndexOfValue(newValue.toString())]);
                lstTiposTecnologia.setValue(newValue.toString());
                entity.setTipoTecnologia(getLocacionService().findTipoTecnologia(Integer.parseInt(newValue.toString())));
                return false;
            }
        });
    }

    /**
     * Wires the developer-only buttons, the read-only id field and the rotation checkbox; it is
     * called only while the developer category is on screen.
     */
    @SuppressWarnings("deprecation")
    void activarCategoriaDesarrollo() throws Exception{

        btnBorrarPuertas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showAlertDialogBorrarPuertas();
                return false;
            }
        });

        btnBorrarPersonas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showAlertDialogBorrarPersonas();
                return false;
            }
        });

        txtIdBd.setTitle(getResources().getString(R.string.label_IdBd));
        // Shows the id received from the intent, not one read from entity.
        txtIdBd.setText(String.valueOf(locacionId));

        // Returns true, so the checkbox also keeps its own stored state, and the flag is copied
        // into the Rotacion file as well. Checked frees the orientation, while unchecked locks
        // this screen to portrait.
        chkRotacion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue){
                mEditor=mPref.edit();
                mEditor.putBoolean("Rotacion",(Boolean)newValue);
                mEditor.apply();
                if ((Boolean)newValue){
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }else{
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                return true;
            }
        });


    }

    /**
     * Override of a base-class hook, never called directly in this class; it saves every in-memory
     * change made to entity through the service.
     */
    @Override
    public void update() {
        getLocacionService().updateLocacion(entity);
    }

    /**
     * Override of a base-class hook, never called directly in this class.
     */
    @Override
    public void remove() {
        getLocacionService().removeLocacion(entity);
    }

    /**
     * In single-location mode, back sends the user to the home screen instead of returning to a
     * previous screen.
     */
    @Override
    public void onBackPressed() {
        if (isLocacionUnica()){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Reads the app-wide flag from the same file that holds PRIMERA_EJECUCION; when the key is
     * absent it returns false, which means several locations.
     */
    private Boolean isLocacionUnica(){
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        return prefs.getBoolean("LOCACION_UNICA", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.locacion_preference_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation behaves exactly like back, including the single-location case.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            case R.id.menuItemOpcionesAvanzadas: {
                // Each tap flips the flag. Showing re-adds the stashed category and rewires it.
                // Hiding stashes it again and nulls the field, so the null checks elsewhere treat
                // it as absent.
                hideAdvancedCategory = !hideAdvancedCategory;
                if (!hideAdvancedCategory) {
                    catAvanzado = auxAvanzado;
                    scrLocacion.addPreference(catAvanzado);
                    try {
                        activarCategoriaAvanzado();
                    } catch (Exception e) {
                        showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
                    }
                } else {
                    auxAvanzado = catAvanzado;
                    scrLocacion.removePreference(catAvanzado);
                    catAvanzado=null;
                }
                return true;
            }
            case R.id.menuItemAjustes:
            {
                Intent intent = new Intent(this, AjustesPreference.class);
                startActivity(intent);
                return true;
            }
            case R.id.menuItemAyuda:
            {
                Intent intent = new Intent(this, AyudaPreference.class);
                startActivity(intent);
                return true;
            }
            default:
                return false;
        }
    }

    private Boolean isFirstTime() {
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        return prefs.getBoolean("PRIMERA_EJECUCION", true);
    }

    private void setFirstTime(Boolean firstTime) {
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PRIMERA_EJECUCION", firstTime);
        editor.apply();
    }

    /**
     * Confirming does not call remove itself. It sets the base class's isDeleted flag and opens
     * the location list with CLEAR_TOP, which closes the activities above an existing list
     * instance, this one included.
     */
    private void showAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.locacion_dialog_BorrarTitulo));
        builder.setMessage(getString(R.string.locacion_dialog_BorrarMensaje));
        builder.setCancelable(true);

        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            isDeleted = true;
                            Intent intent = new Intent(LocacionPreference.this, LocacionListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }catch(Exception e){
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            dialog.cancel();
                        }
                    }
                });

        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    private void showAlertDialogBorrarPuertas(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.locacion_dialog_BorrarPuertasTitulo));
        builder.setMessage(getString(R.string.locacion_dialog_BorrarPuertasMensaje));
        builder.setCancelable(true);

        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Re-reads the location by locacionId instead of using entity, then passes
                        // it to removePuertas and reports success.
                        Locacion locacion = getLocacionService().findLocacion(locacionId);
                        getLocacionService().removePuertas(locacion);
                        showToast(getString(R.string.warning_OperacionExitosa));
                    }
                });

        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    private void showAlertDialogBorrarPersonas(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.locacion_dialog_BorrarPersonasTitulo));
        builder.setMessage(getString(R.string.locacion_dialog_BorrarPersonasMensaje));
        builder.setCancelable(true);

        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same flow as the door dialog, but the re-read location goes to
                        // removePersonas.
                        Locacion locacion = getLocacionService().findLocacion(locacionId);
                        getLocacionService().removePersonas(locacion);
                        showToast(getString(R.string.warning_OperacionExitosa));
                    }
                });

        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    private void showAlertDialogEjemplo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.locacion_dialog_BienvenidaTitulo));
        builder.setMessage(getString(R.string.locacion_dialog_BienvenidaMensaje));
        builder.setCancelable(true);

        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    // Accepting the welcome dialog opens the help screen; if that fails, the
                    // dialog is simply cancelled.
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(LocacionPreference.this, AyudaPreference.class);
                            startActivity(intent);
                        }catch(Exception e){
                            dialog.cancel();
                        }
                    }
                });

        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Uses the application context, so the toast does not depend on this activity still being on
     * screen.
     */
    private void showToast(String msg){
        Context context = PunkuApplication.getContext();
        Toast error = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        error.show();
    }
}
