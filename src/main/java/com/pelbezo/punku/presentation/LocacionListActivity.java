package com.pelbezo.punku.presentation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Configuracion;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Página que muestra el listado de locaciones
 */
public class LocacionListActivity extends BaseListActivity {

    private static final String TAG = "Punku/LocacionList";
    private CustomArrayAdapter customArrayAdapter;
    private List<Row> rows = new ArrayList<Row>();
    private EditText inputSearch;

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Carga datos por defecto
        if (isFirstTime()) {
            try {
                Locacion locacion = new Locacion();
                locacion.setNombre(PunkuApplication.getContext().getResources()
                        .getString(R.string.locacion_text_NombrePorDefecto));
                locacion.setClave(PunkuApplication.getContext().getResources()
                        .getString(R.string.locacion_text_ClavePorDefecto));
                locacion.setTipoTecnologia(getLocacionService().findTipoTecnologia(1));
                getLocacionService().updateLocacion(locacion);
                setLocacionUnica(true);
                setPantallaInicio(LocacionPreference.class.getName(), String.valueOf(locacion.getId()));
            } catch (Exception ex) {
                // A failure here is only logged, so the list screen still opens.
                Log.e(TAG, String.valueOf(ex.getMessage()));
            }
        }

        // Setea el layout del formulario
        setContentView(R.layout.activity_listados);

        // Obtiene el campo del filtro
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setHint(getResources().getString(R.string.locacion_hint_Buscar));

        // Agrega el adaptador
        customArrayAdapter = new CustomArrayAdapter(this, rows, 0, false, false);
        setListAdapter(customArrayAdapter);

        // Agrega el evento para filtrar
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // filtra la lista cuando el texto cambia
                customArrayAdapter.filterData(cs.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Crea el UUID del dispositivo
        createUUID();

        // Muestra la pantalla home
        setTitle(getString(R.string.locacion_label_Locaciones));
        this.trackEvents();
        this.goHome();

    }

    /**
     *
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        // While the single-location flag is set, goHome runs on every resume as well as in
        // onCreate.
        if (isLocacionUnica()) {
            this.goHome();
        }
        super.onResume();
        populateLocaciones();
    }

    /**
     * @see ListActivity#onListItemClick(ListView, View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The cast holds because populateLocaciones adds only RowLocacion rows. The item comes
        // from the adapter, so the position follows the current filter.
        RowLocacion item = (RowLocacion) getListAdapter().getItem(position);
        Locacion locacion = getLocacionService().findLocacion(item.getEntityId());
        this.showLocacionPreference(locacion, false);
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflamos el menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.locaciones_list_menu, menu);
        return true;
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // Obtiene el id del boton que se presiono
            case R.id.menuItemAjustes: {
                Intent intent = new Intent(this, AjustesPreference.class);
                startActivity(intent);
                break;
            }
            case R.id.menuItemAyuda: {
                Intent intent = new Intent(this, AyudaPreference.class);
                startActivity(intent);
                break;
            }
            case R.id.menuItemAgregar: {
                // Crea la locación y la actualiza en la base de datos
                Locacion locacion = new Locacion();
                // addNewLocacion comes first so the location has its id before setDefaultLocacion
                // puts that id into the default name. updateLocacion then saves the name, key and
                // technology type.
                getLocacionService().addNewLocacion(locacion);
                setDefaultLocacion(locacion);
                getLocacionService().updateLocacion(locacion);
                this.showLocacionPreference(locacion, true);
                break;
            }
            default:
                // Returning false lets the system handle menu items that are not listed here.
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Override back key pressed event
     */
    @Override
    public void onBackPressed() {
        // Goes to the launcher home screen instead of finishing, so this list stays on the back
        // stack.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Obtiene la lista de locaciones y la carga en las filas del listado
     */
    public void populateLocaciones() {
        // The adapter was built on this same list, so it is cleared and refilled in place.
        // Assigning a new list would leave the adapter showing the old rows.
        rows.clear();

        List<Locacion> locaciones = getLocacionService().findLocaciones();
        for (Locacion l : locaciones) {
            StringBuffer title = new StringBuffer(l.getNombre());
            StringBuffer subtitle = new StringBuffer(getResources().getString(R.string.locacion_label_Direccion) + ": ");
            // A null address and an empty address both show the "not assigned" label.
            if (l.getDireccion() != null) {
                if (l.getDireccion().length() != 0)
                    subtitle.append(l.getDireccion());
                else
                    subtitle.append(getResources().getString(R.string.label_NoAsignada));
            }
            else
                subtitle.append(getResources().getString(R.string.label_NoAsignada));

            RowLocacion rowLocacion = new RowLocacion();
            rowLocacion.setTitle(title.toString());
            rowLocacion.setSubtitle(subtitle.toString());
            rowLocacion.setEntityId(l.getId());
            rowLocacion.setState(getLocacionService().getLocacionState(l));

            rows.add(rowLocacion);
        }

        // Without this call the ListView keeps drawing the previous rows.
        customArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Setea los datos por defecto de una locación nueva.
     *
     * @param locacion La locación creada.
     */
    private void setDefaultLocacion(Locacion locacion) {
        // The id is appended to the default name so each new location gets a distinct name, for
        // example the default name followed by " 7".
        locacion.setNombre(getString(R.string.locacion_text_NombrePorDefecto) + " " + locacion.getId());
        locacion.setClave(getString(R.string.locacion_text_ClavePorDefecto));
        locacion.setTipoTecnologia(getLocacionService().findTipoTecnologia(1));
    }

    /**
     * Muestra la pantalla principal de detalle de una locación
     *
     * @param locacion La locacion seleccionada
     */
    private void showLocacionPreference(Locacion locacion, boolean isNew) {
        Intent intent = new Intent(this, LocacionPreference.class);
        intent.putExtra("locacionId", locacion.getId());
        intent.putExtra("isNew", isNew);
        startActivity(intent);
    }

    /**
     * Indica si es la primera vez que se ésta ejecutando la aplicación
     *
     * @return TRUE, en caso de que sea la primera ejecución.
     */
    private Boolean isFirstTime() {
        // A missing "PRIMERA_EJECUCION" key counts as the first run.
        return getSharedPreferences("MisPreferencias", MODE_PRIVATE).
                getBoolean("PRIMERA_EJECUCION", true);
    }

    /**
     * Indica si la aplicación sólo trabaja con una única locación.
     *
     * @return "true" en caso de que sea una única locación, caso contrario "false".
     */
    private Boolean isLocacionUnica() {
        // A missing "LOCACION_UNICA" key counts as more than one location.
        return getSharedPreferences("MisPreferencias", MODE_PRIVATE).
                getBoolean("LOCACION_UNICA", false);
    }

    /**
     * Actualiza el flag LOCACION_UNICA con el valor "locacionUnica"
     *
     * @param locacionUnica "true" si la aplicación sólo trabajará con una locación.
     */
    private void setLocacionUnica(Boolean locacionUnica) {
        SharedPreferences preferences = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LOCACION_UNICA", locacionUnica);
        editor.apply();
    }

    /**
     * Trackea la cantidad de personas, puertas, registros y locaciones de la aplicación.
     */
    private void trackEvents() {
        // Sends one event per count under the device identifier, covering locations, people, doors
        // and records.
        PunkuApplication.trackEvent
                (PunkuApplication.UUID, "Aplicaci\u00f3n",
                        "Locaciones",
                        getLocacionService().getCountLocaciones());

        PunkuApplication.trackEvent
                (PunkuApplication.UUID, "Aplicaci\u00f3n",
                        "Personas",
                        getLocacionService().getCountPersonas());

        PunkuApplication.trackEvent
                (PunkuApplication.UUID, "Aplicaci\u00f3n",
                        "Puertas",
                        getLocacionService().getCountPuertas());

        PunkuApplication.trackEvent
                (PunkuApplication.UUID, "Aplicaci\u00f3n",
                        "Registros",
                        getLocacionService().getCountRegistros());
    }

    /**
     * Crea un UUID único por dispositivo
     */
    private void createUUID() {
        // The identifier is generated only when no "UUID" configuration is stored yet, so later
        // launches reuse the saved value instead of making a new one.
        Configuracion configuracion = getLocacionService().findConfiguracionByClave("UUID");
        if (configuracion == null) {
            // Seconds since the epoch, truncated to int and written in uppercase hex; 1700000000
            // becomes "6553F100" and, with the dash at index 4, "6553-F100". insert(4) needs at
            // least four hex digits, which present-day times always give.
            int time = (int) (System.currentTimeMillis() / 1000L);
            StringBuilder uuid = new StringBuilder(Integer.toHexString(time).toUpperCase());
            uuid.insert(4, '-');
            configuracion = new Configuracion("UUID", uuid.toString());
            getLocacionService().addNewConfiguracion(configuracion);
        }

        // trackEvents reads PunkuApplication.UUID, so this must run before it in onCreate.
        PunkuApplication.UUID = configuracion.getValor();
    }

    /**
     * Representa un objeto Locacion que se mostrara en la lista.
     */
    public class RowLocacion extends Row {

        @Override
        public int getImageView() {

            // Both PUERTAS_ERR and MASSIVE_ERR keep this red door icon. PERSONAS_ERR switches to
            // the red group icon, and every other state uses the base Row image.
            int imageId = R.drawable.doorred48;

            switch (this.getState()) {
                case LOCACION_PERSONAS_ERR: {
                    imageId = R.drawable.groupred48;
                    break;
                }
                case LOCACION_PUERTAS_ERR: {
                    break;
                }
                case LOCACION_MASSIVE_ERR: {
                    break;
                }
                default:
                    imageId = super.getImageView();
                    break;
            }

            return imageId;
        }
    }
}
