/*
 * Edits a single persona as preference screens, using the locacionId, personaId and isNew extras.
 * initializeView loads entity and wires every field, and each change listener copies the new value
 * into entity and returns false. Returning false means the framework keeps none of these values in
 * its own preferences. Only a change of card number is saved at once. Changing it marks the
 * persona's doors as not synchronized, and remove does the same before deleting. A flag kept in
 * SharedPreferences decides whether opening a field first shows a confirmation dialog.
 */
package com.pelbezo.punku.presentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoCodificacion;

import java.util.List;

public class PersonaPreference extends BasePreferenceActivity<Persona> {

	// Variables 
	private int locacionId;
	private int personaId;
	
	// Services
	private LocacionService locacionService;
	/**
	 * Built lazily on first use from the activity's database helper, so the same instance serves
	 * all calls afterwards.
	 */
	private LocacionService getLocacionService() {
		if (locacionService == null) {
			locacionService = new LocacionServiceImpl(getPunkuDBHelper());
		}
		return locacionService;
	}

	// Preferencias
	private PreferenceCategory catGeneral;
	private PreferenceCategory catRelaciones;
	private EditTextPreference txtApellido;
	private EditTextPreference txtNombre;
	private EditTextPreference txtDocumento;
	private EditTextPreference txtReferencia;
	private EditTextPreference txtNroTarjeta;
	private Preference btnPuertas;
	private Preference btnBorrar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_persona);
		this.initializeView();
	}
	
	@Override
	public void update() {
		this.getLocacionService().updatePersona(entity);
	}
	
	@Override
	public void remove() {
		// The doors are found by this persona's id, so they are marked before removePersona runs.
		this.setPuertasNoSincronizadas();
		this.getLocacionService().removePersona(entity);		
	}
	
	@Override
	public void initializeView() {
		// The extras must hold locacionId, personaId and isNew, as put by
		// PersonaListActivity.showPersonaPreference.
		Bundle parameters = getIntent().getExtras();
		locacionId = parameters.getInt("locacionId");
		personaId = parameters.getInt("personaId");
		isNew = parameters.getBoolean("isNew");
		
		catGeneral = (PreferenceCategory) findPreference("catGeneral");
		catRelaciones = (PreferenceCategory) findPreference("catRelaciones");
		txtApellido = (EditTextPreference) findPreference("txtApellido");
		txtNombre = (EditTextPreference) findPreference("txtNombre");
		txtDocumento = (EditTextPreference) findPreference("txtDocumento");
		txtReferencia = (EditTextPreference) findPreference("txtReferencia");
		txtNroTarjeta = (EditTextPreference) findPreference("txtNroTarjeta");
		btnPuertas = findPreference("btnPuertas");
		btnBorrar = findPreference("btnBorrar");

		// Every listener set up below reads and changes this same entity object.
		entity = this.getLocacionService().findPersona(personaId);

		setTitle(entity.getNombreCompleto());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Maps the persona state to icons: a card error turns the card icon red, a door error
		// turns the door icon red, and the massive error turns both red.
		switch (getLocacionService().getPersonaState(entity)) {
		case PERSONA_TARJETA_ERR : {
			txtNroTarjeta.setIcon(R.drawable.cardsred48);
			btnPuertas.setIcon(R.drawable.door48);
			break;
		}
		case PERSONA_PUERTAS_ERR: {
			txtNroTarjeta.setIcon(R.drawable.cards48);
			btnPuertas.setIcon(R.drawable.doorred48);
			break;
		}
		case PERSONA_MASSIVE_ERR: {
			txtNroTarjeta.setIcon(R.drawable.cardsred48);
			btnPuertas.setIcon(R.drawable.doorred48);
			break;
		}
		default: {
			txtNroTarjeta.setIcon(R.drawable.cards48);
			btnPuertas.setIcon(R.drawable.door48);
			break;
		}
		};
		
		// This writes the stored flag. A new persona turns the warning off, and opening any
		// existing persona turns it back on, so the checkbox choice lasts only until then.
		if (isNew) this.setAdvertenciaEditar(false);
		else this.setAdvertenciaEditar(true);
				
		txtApellido.setText(entity.getApellido());
		txtApellido.setTitle(entity.getApellido());
		// Returning false stops the framework from saving the value. Title and text are set here
		// by hand, and an exception from the entity setter is shown as a toast.
		txtApellido.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		      try {
		    	  entity.setApellido(newValue.toString());
		    	  txtApellido.setTitle(newValue.toString());
		    	  txtApellido.setText(newValue.toString());
		    	  // The screen title is the surname followed by the given name when there is one.
		    	  if (entity.getNombre() != null) {
		    		  setTitle(newValue.toString() + " " + entity.getNombre());
		    	  }
		    	  else setTitle(newValue.toString());
		      } 
		      catch (Exception e) {
		    	  showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
		      }
		      return false;
		    }
		 });
		// The edit dialog is already open when this runs. If the warning is on, it is closed and
		// passed to showAlertDialogEditar, which opens it again only on Aceptar.
		txtApellido.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAdvertenciaEditar()){
                	Dialog d = txtApellido.getDialog();
                	txtApellido.getDialog().dismiss();
                	showAlertDialogEditar(d);
                }
                return false;
            }
        });

		txtNombre.setText(entity.getNombre());
		txtNombre.setTitle(entity.getNombre());
		txtNombre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		      try {
		    	  entity.setNombre(newValue.toString()); 
		    	  txtNombre.setTitle(newValue.toString());
		    	  txtNombre.setText(newValue.toString());
			      if (newValue.toString() != null) {
		    		  setTitle(entity.getApellido() + " " + newValue.toString());
		    	  }
		    	  else setTitle(entity.getApellido());
		      } 
		      catch (Exception e) {
		    	  showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
		      }
		      return false;
		    }
		 });
		txtNombre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAdvertenciaEditar()){
                	Dialog d = txtNombre.getDialog();
                	txtNombre.getDialog().dismiss();
                	showAlertDialogEditar(d);
                }
                return false;
            }
        });

		txtDocumento.setText(entity.getDocumento());
		txtDocumento.setTitle(entity.getDocumento());
		txtDocumento.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		      try {
		    	  entity.setDocumento(newValue.toString());
		    	  txtDocumento.setTitle(newValue.toString());
		    	  txtDocumento.setText(newValue.toString());
		      } 
		      catch (Exception e) {
		    	  showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
		      }
		      return false;
		    }
		  });
		txtDocumento.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAdvertenciaEditar()){
                	Dialog d = txtDocumento.getDialog();
                	txtDocumento.getDialog().dismiss();
                	showAlertDialogEditar(d);
                }
                return false;
            }
        });

		txtReferencia.setText(entity.getReferencia());
		txtReferencia.setTitle(entity.getReferencia());
		txtReferencia.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		      try {
		    	  entity.setReferencia(newValue.toString());
		    	  txtReferencia.setTitle(newValue.toString());
		    	  txtReferencia.setText(newValue.toString());
		      } 
		      catch (Exception e) {
		    	  showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
		      }
		      return false;
		    }
		 }); 
		txtReferencia.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAdvertenciaEditar()){
                	Dialog d = txtReferencia.getDialog();
                	txtReferencia.getDialog().dismiss();
                	showAlertDialogEditar(d);
                }
                return false;
            }
        });
		 
		txtNroTarjeta.setText(entity.getNroTarjeta());
		txtNroTarjeta.setTitle(entity.getNroTarjeta());
		txtNroTarjeta.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		      // Keeps the previous number so entity can be put back if saving fails.
		      String nroAnterior = entity.getNroTarjeta();
		      try {
		    	  entity.setNroTarjeta(newValue.toString());
			      // Unlike the other fields, the card number is saved at once. The doors are
			      // marked after that, so a failed update skips them, and the catch restores the
			      // old number.
			      getLocacionService().updatePersona(entity);
			      setPuertasNoSincronizadas();
		    	  txtNroTarjeta.setTitle(entity.getNroTarjeta());
		    	  txtNroTarjeta.setText(entity.getNroTarjeta());
		    	  // An empty number shows the red card icon, and any other value shows the normal
		    	  // one.
		    	  if (!newValue.toString().equals(""))
		    		  txtNroTarjeta.setIcon(R.drawable.cards48);
		    	  else
		    		  txtNroTarjeta.setIcon(R.drawable.cardsred48);
		      } 
		      catch (Exception e) {
		    	  entity.setNroTarjeta(nroAnterior);
		    	  showValidationMessage(e.getMessage(), Toast.LENGTH_SHORT);
		      }
		      return false;
		    }
		 }); 
		txtNroTarjeta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAdvertenciaEditar()){
                	Dialog d = txtNroTarjeta.getDialog();
                	txtNroTarjeta.getDialog().dismiss();
                	showAlertDialogEditar(d);
                }
                return false;
            }
        });
		 
		// Delete only asks for confirmation here, and the confirmation dialog does the rest.
		btnBorrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAlertDialogBorrar();
                return false;
            }
        });
		
		btnPuertas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                 Intent intent = new Intent(PersonaPreference.this, Persona_PuertasAsociadas.class);
         		 intent.putExtra("locacionId", locacionId);
         		 intent.putExtra("personaId", entity.getId());
                 startActivity(intent);	
                return false;
            }
        });
		
		// Codings of type ASCII_DIG_DEC take only digits, so the card field opens a numeric
		// keyboard.
		if (entity.getLocacion().getTipoTecnologia().getTipoCodificacion() == TipoCodificacion.ASCII_DIG_DEC)
			txtNroTarjeta.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.persona_preference_menu, menu);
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
	     case R.id.menuItemLeerTarjeta:
	    	 this.showTarjetaPreference();
	    	 return true;
	     default:
	    	 return false;
	     }
	}
	
	private void showTarjetaPreference() {
		 Intent intent = new Intent(PersonaPreference.this, TarjetaPreference.class);
 		 intent.putExtra("locacionId", locacionId);
 		 intent.putExtra("personaId", entity.getId());
         startActivity(intent);		
	}
	
	private void showAlertDialogBorrar() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.persona_dialog_BorrarTitulo));
		builder.setMessage(getString(R.string.persona_dialog_BorrarMensaje));
		builder.setCancelable(true);

		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Sets the inherited isDeleted flag, then goes back to the list. CLEAR_TOP
					// reuses the existing list activity and closes those above it, and NO_HISTORY
					// keeps a newly started list out of the back stack.
					isDeleted = true;
					Intent intent = new Intent(PersonaPreference.this, PersonaListActivity.class);
					intent.putExtra("locacionId", locacionId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
							   		Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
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
	 * d is the edit dialog that was closed in a field's click listener. It opens again only if the
	 * user accepts.
	 */
	private void showAlertDialogEditar(final Dialog d) {
		
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	// A checked box turns the warning off for later edits, an unchecked one back on. It
            	// writes the same key that isAdvertenciaEditar reads.
            	setAdvertenciaEditar(!isChecked);
            }
        });
        checkBox.setText(getString(R.string.persona_dialog_EditarCheckbox));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.persona_dialog_EditarTitulo));
		builder.setMessage(getString(R.string.persona_dialog_EditarMensaje));
		builder.setView(checkBoxView);
		// The dialog cannot be cancelled, so the user has to press Aceptar or Cancelar.
		builder.setCancelable(false);

		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
		        d.show();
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
	 * Each door linked to the persona is marked not synchronized and saved. A null list means
	 * there is nothing to update.
	 */
	private void setPuertasNoSincronizadas() {
		List<Puerta> puertas = this.getLocacionService().findPuertasByPersonaId(entity.getId());
		if (puertas != null) {
			for (Puerta puerta : puertas) {
				puerta.setNoSincronizada();
				this.getLocacionService().updatePuerta(puerta);
			}
		}
	}
	
	/**
	 * The default of true means the warning is shown until something stores false.
	 */
	private Boolean isAdvertenciaEditar() {
		SharedPreferences pref = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
		return pref.getBoolean("ADVERTENCIA_EDITAR_PERSONA", true);
	}

	private void setAdvertenciaEditar(Boolean flag) {
		SharedPreferences pref = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("ADVERTENCIA_EDITAR_PERSONA", flag);
		editor.apply();
	}
	
}
