/*
 * Shows the personas of one locacion as a searchable list that loads one page at a time, and opens
 * the chosen persona in PersonaPreference. The launching intent must carry the "locacionId" extra.
 * refreshList is the one loading path: endless scrolling calls it to append the next page, while
 * typing a search and resuming call it to start again from offset 0. lastLoaded is the offset
 * shared between these calls. The menu can also create a persona with a default surname, and after
 * a confirmation it starts an import of personas in an AsyncTask.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.widgets.EndlessListView;

import java.util.ArrayList;
import java.util.List;

public class PersonaListActivity extends BaseListActivity implements IRefreshList {
	
	/**
	 * Page size for each query. A page that comes back shorter than this marks the end of the
	 * list.
	 */
	private static final int LOAD_NUM = PunkuApplication.ENTRIES_PER_PAGE;
	
	private EndlessListView listview;
	private EditText inputSearch;
	private CustomArrayAdapter customArrayAdapter;
	
	private int locacionId;
	/**
	 * Offset of the next page to load. It grows by LOAD_NUM after each load and goes back to 0 on
	 * a restart.
	 */
	private int lastLoaded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listados_nel);
		
		listview = (EndlessListView) findViewById(android.R.id.list);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.setHint(getString(R.string.persona_hint_Buscar));
			
		locacionId = getIntent().getExtras().getInt("locacionId");
		
		customArrayAdapter = new CustomArrayAdapter(this, 
				new ArrayList<Row>(), locacionId, false, false);
		setListAdapter(customArrayAdapter);
		listview.setCustomArrayAdapter(customArrayAdapter);
		listview.setLoadingView(R.layout.loading_layout);
		// The endless list asks for more rows as the user scrolls toward the bottom. Passing false
		// appends the next page and keeps the rows already shown.
		listview.setListener(new EndlessListView.EndlessListener() {
			@Override public void loadData() { refreshList(false); }
		});
		

	    inputSearch.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            	// Each text change throws away the loaded pages and loads again from offset 0 with
            	// the new filter text.
            	refreshList(true);
            }

	        @Override
	        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	                int arg3) {
	        }

	        @Override
	        public void afterTextChanged(Editable arg0) {
	        }
	    });
			
		setTitle(getLocacionService().findLocacion(locacionId).getNombre());
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here makes edits, additions and deletions made in PersonaPreference show up on
		// return, and it also gives the first load after onCreate.
		refreshList(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast holds because refreshList adds only RowPersona rows to the adapter.
		RowPersona item = (RowPersona) getListAdapter().getItem(position);
		Persona persona = this.getLocacionService().findPersona(item.getEntityId());
		this.showPersonaPreference(persona, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.personas_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
             onBackPressed();
             return true;
	     case R.id.menuItemAjustes:
	    	 Intent ajustesIntent = new Intent(this, AjustesPreference.class);
	    	 startActivity(ajustesIntent);
	    	 return true;
	     case R.id.menuItemAyuda:
		     Intent ayudaIntent = new Intent(this, AyudaPreference.class);
		     startActivity(ayudaIntent); 
		     return true; 
	     case R.id.menuItemAgregar: 
	    	// The new persona is stored before setDefaultPersona reads its id, and updatePersona
	    	// then saves the default surname. It opens with isNew true, which turns the edit
	    	// warning off in PersonaPreference.
	    	Locacion locacion = getLocacionService().findLocacion(locacionId);
	     	Persona persona = new Persona(locacion);
	     	this.getLocacionService().addNewPersona(persona);
	     	this.setDefaultPersona(persona);
	     	this.getLocacionService().updatePersona(persona);
	     	this.showPersonaPreference(persona, true);
	     	return true;
	     case R.id.menuItemImportar: 
	    	 this.showAlertDialogImportarPersonas();
	    	 return true;
	     default:
	    	 return false;
	     }
	}
	
	@Override
	public void refreshList(boolean restart) {
		// A restart empties the adapter, clears the end marker and sets the offset back to 0, so
		// the query below fetches the first page.
		if (restart) {
			customArrayAdapter.clear();
			listview.setEndReached(false);
			lastLoaded = 0;
		}
		List<Persona> personas = getLocacionService().findPersonasByLocacionDinamico(locacionId, lastLoaded, LOAD_NUM, inputSearch.getText().toString());
		// With a page size of 20, a query that returns 13 rows sets end reached, so the endless
		// list stops asking for more.
		if (personas.size() < LOAD_NUM) listview.setEndReached(true);
		List<Row> items = new ArrayList<Row>();
		for (Persona persona : personas) {
			StringBuffer title = new StringBuffer(persona.getNombreCompleto());
			StringBuffer subtitle = new StringBuffer(getString(R.string.persona_label_NroTarjeta) + ": ");
			// A persona with no card number shows the "not assigned" label instead.
			if (persona.getNroTarjeta() != null) subtitle.append(persona.getNroTarjeta()); 
			else subtitle.append(getString(R.string.label_NoAsignada));
			RowPersona row = new RowPersona();
			row.setTitle(title.toString());
			row.setSubtitle(subtitle.toString());
			row.setEntityId(persona.getId());
			row.setState(this.getLocacionService().getPersonaState(persona));
			items.add(row);
		}
		listview.addNewData(items);
		// The offset always grows by a full page, even when fewer rows came back, because end
		// reached already stops any further load.
		lastLoaded += LOAD_NUM;
	}
	
	private void setDefaultPersona(Persona persona) {
		persona.setApellido("Persona " + persona.getId());
	}
	
	private void showPersonaPreference(Persona persona, boolean isNew) {
		Intent personaIntent = new Intent(this, PersonaPreference.class);
		personaIntent.putExtra("locacionId", locacionId);
		personaIntent.putExtra("personaId", persona.getId());
		personaIntent.putExtra("isNew", isNew);
		startActivity(personaIntent); 
	}
	
	private void importarPersonas() {
		DropboxAPIAgent dropboxAPIAgent;
		Usuario usuario = this.getUsuarioService().findUsuario();
		Locacion locacion = this.getLocacionService().findLocacion(locacionId);
		// With a stored usuario the agent is built with that usuario's access token. Otherwise it
		// uses the constructor that takes no token.
		if (usuario != null) {
			dropboxAPIAgent = new DropboxAPIAgent(usuario.getDropboxAccessTokenKey(), this);
		}
		else {
			dropboxAPIAgent = new DropboxAPIAgent(this); 
		}
		ImportarPersonasAsyncTask importarPersonasASyncTask = new ImportarPersonasAsyncTask(
				this, getResources().getString(R.string.dropbox_file_Personas), locacion, 
				this.getLocacionService(), dropboxAPIAgent);
		// The import runs as an AsyncTask, so the download and the inserts stay off the UI thread.
		importarPersonasASyncTask.execute();
	}
	
	private void showAlertDialogImportarPersonas() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.persona_dialog_ConfirmarImportarDropboxTitulo));
		builder.setMessage(getString(R.string.persona_dialog_ConfirmarImportarDropboxMensaje));
		builder.setCancelable(true);

		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A failure while starting the import is logged and the dialog is closed, so the
				// activity stays open.
				try {
					importarPersonas();
				} catch (Exception e) {
					Log.e("LOG", String.valueOf(e.getMessage()));
					dialog.cancel();
				}
			}
		});

		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Both the card error state and the massive error state show the red card icon. Every other
	 * state uses the default icon from Row.
	 */
	public class RowPersona extends Row {
		@Override
		public int getImageView() {
			switch (this.getState()) {
			case PERSONA_TARJETA_ERR : return R.drawable.cardsred48;
			case PERSONA_MASSIVE_ERR : return R.drawable.cardsred48;
			default : return super.getImageView();
			}
		}
	}
	
}
