/*
 * Shows the people of a location as a checkable, paged list for one door, filtered by the search
 * box. onCreate reads the location and door ids from the intent extras and connects the adapter to
 * the endless list view. The scroll listener, the search box and onResume all call refreshList,
 * which fetches a page from the location service and turns each Persona into a RowPersona. Ticking
 * a row, or using the select-all and deselect-all menu items, writes the person-door link through
 * the service and marks the door as not synchronized.
 */
package com.pelbezo.punku.presentation;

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

public class Puerta_PersonasAsociadas extends BaseListActivity implements IRefreshList {
	
	private static final int LOAD_NUM = PunkuApplication.ENTRIES_PER_PAGE;
	/**
	 * Offset of the next page to request. refreshList advances it by LOAD_NUM after each load and
	 * resets it to zero on restart.
	 */
	private int lastLoaded = 0;
	
	private CustomArrayAdapter customArrayAdapter;
	
	private EndlessListView listview;
	private EditText inputSearch;
	
	private int locacionId;
	private int puertaId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listados_nel);
		
		listview = (EndlessListView) findViewById(android.R.id.list);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.setHint(getString(R.string.persona_hint_Buscar));
	    
		Bundle extras = getIntent().getExtras();
		this.locacionId = extras.getInt("locacionId");
		this.puertaId = extras.getInt("puertaId");
		
	    customArrayAdapter = new CustomArrayAdapter(this, new ArrayList<Row>(), puertaId, true, true);
	    setListAdapter(customArrayAdapter);
	    
	    // Set the adapter
	    listview.setCustomArrayAdapter(customArrayAdapter);
	    listview.setLoadingView(R.layout.loading_layout);
	    
	    // The list calls this when it needs more rows. Passing false keeps the rows already shown
	    // and asks for the page at lastLoaded.
	    listview.setListener(new EndlessListView.EndlessListener() {
	        public void loadData() {
	        	refreshList(false);
	        }
	    });

	    inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change to the search text restarts the listing from offset zero, so the
				// rows always match the current filter.
				refreshList(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});		
	    
	    setTitle(getLocacionService().findPuerta(puertaId).getNombre());
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading from scratch on each resume means the rows reflect the service's current data.
		refreshList(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.puertas_personas_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retValue = true;
		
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
			retValue = false;
			break;
		}
		
		return retValue;
	}


	@Override
	public void refreshList(boolean restart) {
		
		// A restart empties the adapter and clears the end flag before the first page is fetched;
		// without it, new rows would be appended after the old ones.
		if (restart) {
	        customArrayAdapter.clear();  
	        listview.setEndReached(false);
	        
	        lastLoaded = 0;
	    }
		
		List<Persona> personas = getLocacionService().findPersonasByLocacionDinamico(locacionId, lastLoaded, LOAD_NUM, inputSearch.getText().toString());
		// A short page marks the end, so the list stops asking for more. With a page size of 20,
		// pages of 20, 20 and 7 rows come from offsets 0, 20 and 40, and the third page sets the
		// flag.
		if (personas.size() < LOAD_NUM) listview.setEndReached(true);		
		
		List<Row> listRow = new ArrayList<Row>();
		
		for (Persona persona : personas) {
			StringBuffer title = new StringBuffer(persona.getNombreCompleto());
			StringBuffer subtitle = new StringBuffer(getString(R.string.persona_label_NroTarjeta) + ": ");
			
			// A person with no card number shows the not-assigned label after the card prefix.
			if (persona.getNroTarjeta() != null) subtitle.append(persona.getNroTarjeta());		
			else subtitle.append(getString(R.string.label_NoAsignada));
			
			RowPersona row = new RowPersona();
			row.setTitle(title.toString());
			row.setSubtitle(subtitle.toString());
			row.setEntityId(persona.getId());
			// The state stored here is what RowPersona.getImageView later switches on.
			row.setState(getLocacionService().getPersonaState(persona));
			
			listRow.add(row);
		}
				
		listview.addNewData(listRow);
		lastLoaded += LOAD_NUM;		
	}
	
	private void setPuertaNoSincronizada() {
		Puerta puerta = getLocacionService().findPuerta(puertaId);
		puerta.setNoSincronizada();
		getLocacionService().updatePuerta(puerta);
	}
	
	/**
	 * Applies the choice to the door's people in one service call. It then flags the door as
	 * unsynchronized and restarts the list so each row reads its checked state again.
	 */
	private void select(boolean seleccion) {
		Puerta puerta = getLocacionService().findPuerta(puertaId);
		getLocacionService().selectPersonas(puerta, seleccion);
		
		puerta.setNoSincronizada();
		getLocacionService().updatePuerta(puerta);
		
		refreshList(true);
	}
	
	// ROW
	public class RowPersona extends Row {

		@Override
		public boolean isChecked(int puertaId) {
			 // The checked state is not cached in the row; each call asks the service whether the
			 // person-door link exists.
			 return getLocacionService().checkPersonaPuerta(getEntityId(), puertaId);
		 }

		@Override
		public void setChecked(int puertaId, boolean checked) {
			// Only a real change writes the link and flags the door as unsynchronized, so setting
			// a row to its current state does nothing.
			if (checked != isChecked(puertaId)) {
				if (checked) getLocacionService().addNewPersonaPuerta(getEntityId(), puertaId); 
				else getLocacionService().removePersonaPuerta(getEntityId(), puertaId);
				
				setPuertaNoSincronizada();
			} 
		}		
		
		@Override
		public int getImageView() {
			// The two error states keep the red card icon; every other state uses the base Row
			// icon.
			int imageView = R.drawable.cardsred48;
			
			switch (getState()) {
				case PERSONA_TARJETA_ERR:
				case PERSONA_MASSIVE_ERR:				
					break;
				default:
					imageView = super.getImageView();
					break;
			}
			
			return imageView;					
		}				
	}
}
