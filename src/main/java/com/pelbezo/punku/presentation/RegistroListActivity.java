/*
 * Lists the access records of one door as a paged, searchable list and opens the detail screen of
 * a tapped record. refreshList asks the location service for LOAD_NUM records starting at
 * lastLoaded, using the current search text, and builds a RowRegistro for each. It appends them to
 * the endless list. The search box and onResume restart the list from offset zero, while scrolling
 * loads the next page. The menu starts a record download for the door through an HLSP instance,
 * opens settings, or opens export for this door.
 */
package com.pelbezo.punku.presentation;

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
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.infrastructure.bluetooth.HLSP;
import com.pelbezo.punku.infrastructure.bluetooth.IHLSP;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.widgets.EndlessListView;

import java.util.ArrayList;
import java.util.List;

public class RegistroListActivity extends BaseListActivity implements IRefreshList {
	
	private static final int LOAD_NUM = PunkuApplication.ENTRIES_PER_PAGE;
	private int lastLoaded = 0;
	
	private CustomArrayAdapter customArrayAdapter;
	
	private EndlessListView listview;
	private EditText inputSearch;
	
	/**
	 * Created in onCreate and used only by the download menu item.
	 */
	private IHLSP hlsp;
	
	private int locacionId;
	private int puertaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listados_nel);
		
		listview = (EndlessListView) findViewById(android.R.id.list);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.setHint(getString(R.string.registro_hint_Buscar));
		
		Bundle extras = getIntent().getExtras();
		this.locacionId = extras.getInt("locacionId");
		this.puertaId = extras.getInt("puertaId");
		
		customArrayAdapter = new CustomArrayAdapter(this, new ArrayList<Row>(), puertaId, false, false);	    
	    setListAdapter(customArrayAdapter);
	    
	    // Set the adapter
	    listview.setCustomArrayAdapter(customArrayAdapter); 
	    listview.setLoadingView(R.layout.loading_layout);
	    
	    listview.setListener(new EndlessListView.EndlessListener() {
	        public void loadData() {
	        	// Loads the next page after the rows already shown.
	        	refreshList(false);
	        }
	    });
	    	    
	    inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change to the search text empties the list and fetches again from offset
				// zero.
				refreshList(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	    
	    hlsp = new HLSP();
	    setTitle(getLocacionService().findPuerta(puertaId).getNombre());
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshList(true);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter only receives RowRegistro objects from refreshList, so this cast holds. The
		// record is reloaded from the service by its id before the detail screen opens.
		RowRegistro row = (RowRegistro) getListAdapter().getItem(position);
		Registro entity = getLocacionService().findRegistro(row.getEntityId());
		showRegistroPreference(entity, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registros_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retValue = true;
		
		switch(item.getItemId()){

		case android.R.id.home:		
			onBackPressed();
			break;
		case R.id.menuItemDescargar:
			Puerta puerta = getLocacionService().findPuerta(puertaId);
			// Passes this activity in two of the arguments, together with the door and the
			// service; the download itself runs inside HLSP.
			hlsp.descargarRegistros(this, puerta, this, getLocacionService());
			break;
		case R.id.menuItemAjustes:
			Intent intent = new Intent(this, AjustesPreference.class);
			startActivity(intent);
			break;
		case R.id.menuItemExportar:
			Intent iExportar = new Intent(this, ExportarRegistrosPreference.class);
			// The export screen receives only the door id.
			iExportar.putExtra("puertaId", puertaId);
			startActivity(iExportar);
			break;
		default:
			retValue = false;
			break;
		}
		
		return retValue;
	}

	@Override
	public void refreshList(boolean restart) {

		if (restart) {
			customArrayAdapter.clear();  
	        listview.setEndReached(false);
	        
	        lastLoaded = 0;
	    }
		
		List<Registro> registros = getLocacionService().findRegistrosByPuertaDinamico(puertaId, lastLoaded, LOAD_NUM, inputSearch.getText().toString());
		// Fewer than LOAD_NUM records means the last page has arrived, so the list stops
		// requesting more.
		if (registros.size() < LOAD_NUM) listview.setEndReached(true);
		
		List<Row> listRow = new ArrayList<Row>();
		
		for (Registro registro : registros) {
			// The title starts with the formatted date, the event name and a line break, and the
			// person part chosen below follows it. The subtitle shows the raw card number.
			StringBuffer title = new StringBuffer(registro.getFechaEventoFormato() + " - " + registro.getNombreEvento() + "\n");
			StringBuffer subtitle = new StringBuffer(getString(R.string.persona_label_NroTarjeta) + ": " + registro.getTarjetaPersona());
			
			// A card equal to this literal gets the app name as its person part. Otherwise the
			// stored person name is used, or the unknown-person label when that name is null.
			if (registro.getTarjetaPersona().equals("00000000")) title.append(getString(R.string.app_name));
			else if (registro.getNombrePersona() != null) title.append(registro.getNombrePersona());
			else title.append(getString(R.string.persona_label_Desconocido));
			
			RowRegistro row = new RowRegistro();
			row.setTitle(title.toString());
			row.setSubtitle(subtitle.toString());
			row.setEntityId(registro.getId());
			// The event code is kept on the row so that getImageView can pick the matching icon.
			row.setEvent(registro.getNombreEvento());
			
			listRow.add(row);
		}
		
		listview.addNewData(listRow);
		// Advances the offset that the next endless-scroll fetch will use.
		lastLoaded += LOAD_NUM;
	
	}
	
	private void showRegistroPreference(Registro registro, boolean isNew) {
		Intent intent = new Intent(this, RegistroPreference.class);
		intent.putExtra("registroId", registro.getId());
		// This screen only calls it with false, since it opens records that already exist.
		intent.putExtra("isNew", isNew);
		startActivity(intent);
	}

	// ROW
	public class RowRegistro extends Row { 
		
		@Override
		public int getImageView() {
			// Maps each of the six event codes to its icon by exact string match, so "CERRA" gives
			// regcerra48. Any other code falls back to the base Row icon.
			return  (getEvent().equals("INGRE") ? R.drawable.regingre48 :
					(getEvent().equals("NOING") ? R.drawable.regnoing48 :
					(getEvent().equals("ABIER") ? R.drawable.regabier48 :
					(getEvent().equals("DENEG") ? R.drawable.regdeneg48 :
					(getEvent().equals("FORZA") ? R.drawable.regforza48 :
					(getEvent().equals("CERRA") ? R.drawable.regcerra48 :
					super.getImageView()))))));					
		}
	}
}
