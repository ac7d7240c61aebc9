/*
 * Lists the doors of a location as checkable rows for one person, where ticking a row links that
 * person to the door and unticking removes the link. Both ids come from the intent extras, so the
 * activity needs "locacionId" and "personaId" to start. refreshList keeps the offset in lastLoaded
 * and works with EndlessListView for paging. A restart clears the rows and reloads from offset 0;
 * this happens on resume, on each search keystroke and after select-all or deselect-all. When the
 * list is scrolled to its end, it calls refreshList(false), which appends the next page. Every
 * change to a link also marks the affected door as not synchronised.
 */
package com.pelbezo.punku.presentation;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.widgets.EndlessListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra las puertas asociadas a una persona
 */
public class Persona_PuertasAsociadas extends BaseListActivity implements IRefreshList {
	// Variables de uso general
	private static final int LOAD_NUM = PunkuApplication.ENTRIES_PER_PAGE;
	private int locacionId;
	private int personaId;
	private CustomArrayAdapter customArrayAdapter;

	// Controles de la vista
	private EditText inputSearch;
	private EndlessListView listview;
	/**
	 * Offset of the next page to fetch. It is reset to 0 on every restart and grows by LOAD_NUM
	 * after each fetch.
	 */
	private int lastLoaded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listados_nel);
		listview = (EndlessListView)findViewById(android.R.id.list);
		inputSearch= (EditText)findViewById(R.id.inputSearch);
		inputSearch.setHint(getString(R.string.puerta_hint_Buscar));

		Bundle b = getIntent().getExtras();
		locacionId = b.getInt("locacionId");
		personaId = b.getInt("personaId");

		// Inicio la lista
		customArrayAdapter = new CustomArrayAdapter(this, new ArrayList<Row>(), personaId, true, true);
		setListAdapter(customArrayAdapter);

		listview.setCustomArrayAdapter(customArrayAdapter);
		listview.setLoadingView(R.layout.loading_layout);
		listview.setListener(new EndlessListView.EndlessListener() {
			@Override
			public void loadData() {
				// Fetches the next page without clearing; it runs when the list is scrolled to its
				// end, until setEndReached(true) stops it.
				refreshList(false);
			}
		});

		// Listener para los textos de búsqueda
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Each edit restarts paging from offset 0 with the new filter, so rows from the
				// old filter are discarded.
				refreshList(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The title is the person's full name; it reads personaId, so it must follow reading the
		// extras.
		setTitle(getLocacionService().findPersona(personaId).getNombreCompleto());

		// Menu de acceso al padre
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The full reload happens here rather than in onCreate, so it also shows link and state
		// changes made while another screen was open.
		refreshList(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.personas_puertas_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.menuItemSeleccionarTodo:
			select(true);
			break;

		case R.id.menuItemDeseleecionarTodo:
			select(false);
			break;

		default:
			result = false;
			break;
		}
		return result;
	}
	

	@Override
	public void refreshList(boolean restart) {
		if(restart){
			customArrayAdapter.clear();
			listview.setEndReached(false);
			lastLoaded = 0;
		}

		// Traer puertas de la locacion
		List<Puerta> puertas = getLocacionService().findPuertasByLocacionDinamico(locacionId, lastLoaded, LOAD_NUM, inputSearch.getText().toString());

		// A short page means there is no more data. For example, with a page size of 20, a fetch
		// that returns 7 doors stops further loadData calls.
		if(puertas.size() < LOAD_NUM)
			listview.setEndReached(true);

		// Preparar lista de rows
		List<Row> rows = new ArrayList<Row>();
		for (Puerta p : puertas) {
			StringBuffer title = new StringBuffer(p.getNombre());
			StringBuffer subtitle = new StringBuffer(getString(R.string.puerta_label_DireccionFisica) + ": ");
			// A door with no MAC address shows the "not assigned" label instead.
			if(p.getDireccionMAC()!= null)
				subtitle.append(p.getDireccionMAC());
			else
				subtitle.append(getString(R.string.label_NoAsignada));
			RowPuerta rowPuerta = new RowPuerta();
			rowPuerta.setTitle(title.toString());			
			rowPuerta.setSubtitle(subtitle.toString());
			rowPuerta.setEntityId(p.getId());
			rowPuerta.setState(getLocacionService().getPuertaState(p));
			rows.add(rowPuerta);
		}

		listview.addNewData(rows);
		// The offset moves by a whole page even when fewer rows came back; that is harmless
		// because a short page has already ended paging.
		lastLoaded += LOAD_NUM;
	}

	/**
	 * The unsynchronised flag is kept only once updatePuerta stores the door.
	 */
	private void setPuertaNoSincronizada(int puertaId){
		Puerta puerta = getLocacionService().findPuerta(puertaId);
		puerta.setNoSincronizada();
		getLocacionService().updatePuerta(puerta);
	}

	/**
	 * Applies selectPuertas to all of the location's doors for the person, then rebuilds the list
	 * so every checkbox reflects the new links.
	 */
	private void select(boolean seleccion){
		Persona persona = getLocacionService().findPersona(personaId);
		getLocacionService().selectPuertas(persona, seleccion);
		// Every door of the location gains or loses the person, so each one needs a new sync.
		for (Puerta puerta : new ArrayList<>(getLocacionService().findLocacion(locacionId).getPuertas()))
			setPuertaNoSincronizada(puerta.getId());
		refreshList(true);
	}

	/**
	 * Clase para administrar los permisos de puerta
	 */
	public class RowPuerta extends Row {
		@Override
		public boolean isChecked(int parentId) {
			// The check state is not stored in the row; each call asks the service whether the
			// link between parentId and this door exists.
			return getLocacionService().checkPersonaPuerta(parentId, this.getEntityId());
		}

		@Override
		public void setChecked(int parentId, boolean checked) {
			// The link is added or removed only when the requested state differs from the stored
			// one, so no duplicate link is created. The door is still marked unsynchronised even
			// when nothing changed.
			if(checked != getLocacionService().checkPersonaPuerta(parentId, this.getEntityId())){ 
				if(checked)
					getLocacionService().addNewPersonaPuerta(parentId, this.getEntityId());				
				else
					getLocacionService().removePersonaPuerta(parentId, this.getEntityId());	
			}
			setPuertaNoSincronizada(this.getEntityId());
		}

		@Override
		public int getImageView() {
			// Doors in sync error or massive error keep the red sync icon; every other state uses
			// the Row default.
			int imageView = R.drawable.sinchronizered48;
			switch (this.getState()) {
			case PUERTA_MASSIVE_ERR:
			case PUERTA_SINC_ERR:
				break;
			default:
				imageView = super.getImageView();				
				break;
			}
			return imageView;
		}
	}
}
