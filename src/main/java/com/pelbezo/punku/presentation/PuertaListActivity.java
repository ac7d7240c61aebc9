/*
 * Lists a location's doors in pages with a search filter, showing each door's name, MAC address
 * and status icon. Paging works as follows: refreshList(true) clears the list and resets
 * lastLoaded to 0, while the endless list calls refreshList(false) to append the next LOAD_NUM
 * doors. Tapping a row opens PuertaPreference for that door. The Add menu item creates a door,
 * fills in default settings, saves it and opens the same editor with isNew set to true. The other
 * menu items go back, or open settings or help.
 */
package com.pelbezo.punku.presentation;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.widgets.EndlessListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra las puertas dentro de una locación
 */
public class PuertaListActivity extends BaseListActivity implements IRefreshList {
	// Variables de uso general
	private static final int LOAD_NUM = PunkuApplication.ENTRIES_PER_PAGE;
	private int locacionId;
	private CustomArrayAdapter customArrayAdapter;
	
	// Controles de la vista
	private EditText inputSearch;
	private EndlessListView listview;
	/**
	 * Offset of the next page; it is reset on every restart and advanced by LOAD_NUM after each
	 * fetch.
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
		
		// Inicio la lista
		customArrayAdapter = new CustomArrayAdapter(this, new ArrayList<Row>(), locacionId, false, false);
		setListAdapter(customArrayAdapter);
		
		listview.setCustomArrayAdapter(customArrayAdapter);
		listview.setLoadingView(R.layout.loading_layout);
		listview.setListener(new EndlessListView.EndlessListener() {
			@Override
			public void loadData() {
				// Appends the next page when the list is scrolled to its end, until a short page
				// sets the end as reached.
				refreshList(false);
			}
		});
		
		// Listener para los textos de búsqueda
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Every keystroke restarts from offset 0 with the current search text.
				refreshList(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {				
			}

			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		setTitle(getLocacionService().findLocacion(locacionId).getNombre());
		
		// Menu de acceso al padre
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume shows a newly added or edited door when the user returns from
		// PuertaPreference.
		refreshList(true);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast holds because refreshList only adds RowPuerta rows; the entity id is used to
		// reload the full door.
		RowPuerta item = (RowPuerta)getListAdapter().getItem(position);
		Puerta puerta = getLocacionService().findPuerta(item.getEntityId());
		showPuertaPreference(puerta, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.puertas_list_menu, menu);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
				
			case R.id.menuItemAjustes:
				Intent intent = new Intent(this, AjustesPreference.class);
				startActivity(intent);
				break;
				
			case R.id.menuItemAyuda:
				intent = new Intent(this, AyudaPreference.class);
				startActivity(intent);
				break;
				
			case R.id.menuItemAgregar:
				// setDefaultPuerta runs after addNewPuerta, and the default name appends getId(),
				// so the name uses the id the door has after being added. updatePuerta then saves
				// the defaults before the editor opens.
				Locacion locacion = getLocacionService().findLocacion(locacionId);
				Puerta puerta = new Puerta(locacion);
				getLocacionService().addNewPuerta(puerta);
				
				setDefaultPuerta(puerta);
				getLocacionService().updatePuerta(puerta);
				showPuertaPreference(puerta, true);
				break;
				
			default:
				result = false;
				break;
		}
		return result;
	}
	

	@Override
	public void refreshList(boolean restart) {		
		if (restart) {
			customArrayAdapter.clear();
			listview.setEndReached(false);
			lastLoaded = 0;
		}
		
		// Traer puertas de la locacion
		List<Puerta> puertas = getLocacionService().findPuertasByLocacionDinamico(locacionId, lastLoaded, LOAD_NUM, inputSearch.getText().toString());
		
		// Fewer than LOAD_NUM results marks the end. For example, with a page size of 20, a third
		// fetch that returns 5 doors stops paging.
		if(puertas.size() < LOAD_NUM)
			listview.setEndReached(true);

		// Preparar lista de rows
		List<Row> rows = new ArrayList<Row>();
		for (Puerta p : puertas) {
			StringBuffer title = new StringBuffer(p.getNombre());
			StringBuffer subtitle = new StringBuffer(getString(R.string.puerta_label_DireccionFisica) + ": ");
			// A null MAC address is shown with the "not assigned" label.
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
		// Advances by a full page regardless of how many doors came back; a short page has already
		// ended paging.
		lastLoaded += LOAD_NUM;
	}
	
	private void setDefaultPuerta(Puerta puerta){
		// The name is the localised default prefix followed by the door id, so new doors get
		// distinct names.
		puerta.setNombre(getString(R.string.puerta_text_NombrePorDefecto) + puerta.getId());
		puerta.setClaveBluetooth(getString(R.string.puerta_text_ClaveBluetoothPorDefecto));
		// Mode and input/output functions are looked up by fixed ids. Channels are "*" and times
		// are stored as strings; only input 2 (60) and output 2 (3) have non-zero times.
		puerta.setModo(getLocacionService().findModo(1));

        puerta.setEntrada1Funcion(getLocacionService().findFuncionEntrada(3));
		puerta.setEntrada1Canal("*");
		puerta.setEntrada1Tiempo("0");

        puerta.setEntrada2Funcion(getLocacionService().findFuncionEntrada(2));
		puerta.setEntrada2Canal("*");
		puerta.setEntrada2Tiempo("60");

        puerta.setSalida1Funcion(getLocacionService().findFuncionSalida(3));
		puerta.setSalida1Canal("*");
		puerta.setSalida1Tiempo("0");

        puerta.setSalida2Funcion(getLocacionService().findFuncionSalida(2));
		puerta.setSalida2Canal("*");
		puerta.setSalida2Tiempo("3");
	}
	
	/**
	 * The editor receives the location id, the door id and whether the door was just created.
	 */
	private void showPuertaPreference(Puerta puerta, boolean isNew){
		Intent intent = new Intent(this, PuertaPreference.class);
		intent.putExtra("locacionId", locacionId);
		intent.putExtra("puertaId", puerta.getId());
		intent.putExtra("isNew", isNew);
		startActivity(intent);
	}
	
	/**
	 * Clase para manejar las puertas de la Locacion
	 */
	public class RowPuerta extends Row{
		@Override
		public int getImageView() {
			// A people error shows the red group icon, and a sync or massive error keeps the red
			// sync icon. Other states fall back to the Row default.
			int imageView = R.drawable.sinchronizered48;
			switch(this.getState()){
			case PUERTA_PERSONAS_ERR:
				imageView = R.drawable.groupred48;
				break;
			case PUERTA_SINC_ERR:
			case PUERTA_MASSIVE_ERR:			
				break;
				
			default:
				imageView = super.getImageView();
				break;
			}
			return imageView;
		}
	}
}
