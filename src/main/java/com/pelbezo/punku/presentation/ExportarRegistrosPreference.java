package com.pelbezo.punku.presentation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.application.impl.UsuarioServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.infrastructure.persistence.external.services.DropboxAPIAgent;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TimeConversion;

/**
 * Presenta un formulario para la exportación de registros a Dropbox y/o 
 * memoria del teléfono
 */
public class ExportarRegistrosPreference extends BasePreferenceActivity<Puerta> {
	
	private LocacionService locacionService;
	private UsuarioService usuarioService;
	
	private int puertaId;
    
	// Referencias a vistas y acciones
	private EditTextPreference txtFechaInicial;
	private EditTextPreference txtFechaFinal;
	private CheckBoxPreference chkLimpiar;
	private Preference btnExportarDropbox;
	private Preference btnExportarMemoria;
	private DropboxAPIAgent dropboxAPIAgent;
	private Preference btnTimePicker;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_exportar_registros);
        initializeView();
    }

	/**
	 * This screen neither edits nor deletes the door, so these stay empty.
	 */
	@Override
	public void update() {
	}

	@Override
	public void remove() {
	}

	@Override
	public void initializeView() {
	    
		// Busca el id de la puerta a editar
	    puertaId = this.getIntent().getExtras().getInt("puertaId");
		    	   
		// Busca las referencias
		txtFechaInicial = (EditTextPreference) findPreference("txtFechaInicial");
		txtFechaFinal = (EditTextPreference) findPreference("txtFechaFinal");
		chkLimpiar = (CheckBoxPreference) findPreference("chkLimpiar");
		btnExportarDropbox = findPreference("btnExportarDropbox");
		btnExportarMemoria = findPreference("btnExportarMemoria");
		btnTimePicker = findPreference("btnTimePicker");
		
		// Busca una instancia de puerta con el id pasado como parametro y 
		// vincula el titulo al nombre de la puerta
		entity = getLocacionService().findPuerta(puertaId);
		
		// Título de la actividad
		setTitle(entity.getNombre());
		
		// Activar el botón para Atrás
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		// Fecha inicial por defecto (última fecha de exportación)
		txtFechaInicial.setTitle(
				TimeConversion.unixToDate(entity.getUltimaExportacion()) 
				+ " (Última exportación)");
		// The default start is the door's last export time, which a successful memory export moves
		// forward. Consecutive exports therefore continue where the previous one ended.
		txtFechaInicial.setText(
				TimeConversion.unixToDate(entity.getUltimaExportacion()));
		
		txtFechaInicial.setOnPreferenceChangeListener(
			    new Preference.OnPreferenceChangeListener() {
			        @Override
			        public boolean onPreferenceChange(
			        		Preference preference, Object nuevoValor) {

			        	txtFechaInicial.setTitle(nuevoValor.toString() + " (Personalizado)");
			        	txtFechaInicial.setText(nuevoValor.toString());
			        	// Returning false stops the framework from applying the value itself.
			        	// setText above has already stored it, and the title marks it as custom.
			        	return false;
			    }
		});
		
		
		// Fecha final por defecto (ahora mismo)
		txtFechaFinal.setTitle(
				TimeConversion.currentDate("%d/%m/%Y %H:%M:%S") + " (Este instante)");
		// The end default is taken when the screen is built, not when an export button is pressed.
		// Records added later fall outside the range unless the date is edited.
		txtFechaFinal.setText(
				TimeConversion.currentDate("%d/%m/%Y %H:%M:%S"));
		
		txtFechaFinal.setOnPreferenceChangeListener(
			    new Preference.OnPreferenceChangeListener() {
			        @Override
			        public boolean onPreferenceChange(
			        		Preference preference, Object nuevoValor) {

			        	txtFechaFinal.setTitle(nuevoValor.toString() + " (Personalizado)");
			        	txtFechaFinal.setText(nuevoValor.toString()); 

			        	// Returns false for the same reason as the start date: the value has
			        	// already been set by hand.
			        	return false;
			    }
		});
		
		// Limpiar los registros una vez exportados
		chkLimpiar.setChecked(false);

		chkLimpiar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This listener runs after the box has toggled, so isChecked is the new state.
				// Only checking the box asks for confirmation; Cancelar in that dialog unchecks it
				// again.
				if (chkLimpiar.isChecked()){
					showAlertDialogBorrar();
				}
				return false;
			}
			
		});
		
		// Asociar los botones a sus acciones correspondientes
		
		btnExportarDropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Intentar exportar registros a Dropbox
				try {
					
					// Validar fecha inicial y final
					int fechaInicial = TimeConversion.dateToUnix(txtFechaInicial.getText());
					// Any exception from parsing the dates or starting the task is shown by the
					// catch below. The start-before-end check happens inside the task.
					int fechaFinal = TimeConversion.dateToUnix(txtFechaFinal.getText());	
					
					// The agent is rebuilt on every press so it picks up the currently stored
					// token.
					createDropboxAPIAgent();
					
					ExportarRegistrosDropboxAsyncTask task = 
							new ExportarRegistrosDropboxAsyncTask(
									ExportarRegistrosPreference.this,
									getLocacionService(), 
									dropboxAPIAgent,
									entity, 
									fechaInicial, 
									fechaFinal,
									chkLimpiar.isChecked());
					// execute returns at once; the progress and result dialogs come from the task
					// itself.
					task.execute();
										
					
				} catch (Exception ex) {
					
					// Muestra el error en un mensaje emergente
					showAlertDialogError(ex.getMessage());
				}	
				
				
				return false;
			}
			
		});
		
		btnExportarMemoria.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// This is true only when the permission is already granted. Otherwise a request
				// starts and nothing is exported on this tap, so the user must press again after
				// granting.
				if(pedirPermisos()) {
					// Intentar almacenar registros en la memoria del telefono
					try {
						
						
						// Validar fecha inicial y final
						int fechaInicial = TimeConversion.dateToUnix(txtFechaInicial.getText());
						// Any exception from parsing the dates or starting the task is shown by
						// the catch below. The start-before-end check happens inside the task.
						int fechaFinal = TimeConversion.dateToUnix(txtFechaFinal.getText());	
						
										
					    ExportarRegistrosMemoriaAsyncTask task = new ExportarRegistrosMemoriaAsyncTask(
								ExportarRegistrosPreference.this,
					    		getLocacionService(), 
					    		entity, 
					    		fechaInicial, 
					    		fechaFinal, 
					    		chkLimpiar.isChecked());
					    // execute returns at once; the progress and result dialogs come from the
					    // task itself.
					    task.execute();
						
						
					} catch (Exception ex) {
						
						showAlertDialogError(ex.getMessage());
					}
				}
				
				return false;
			}
			
		});
		
	}
	
	/**
	 * Infla la lista del menú superior
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro_preference_menu, menu);
		return true;
	}
	
	/**
	 * Ejecuta el evento correspondiente a cada opción de menú
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Devolver true si el evento fue consumido
		// Devolver false en otro caso
        boolean consumido = true;
        // Obtener el item que llamó al evento
        switch (item.getItemId()) {
        
        	// Del menú de la Action Bar
        	case android.R.id.home:
        		onBackPressed();
        		break;
        		
        	// Del menú Options
            case R.id.menuItemAjustes:
                Intent intent = new Intent(this, AjustesPreference.class);
        		startActivity(intent);         
        		break;
            default:
                consumido = false;
                break;
        }
        
        return consumido;
    }
	
	
	/**
	 * Crea o devuelve una instancia de LocacionService
	 * @return
	 */
	private LocacionService getLocacionService() {
		
		// Created lazily once and then reused; the same instance is handed to the export tasks.
		if (locacionService == null) {
			locacionService = new LocacionServiceImpl(
					getPunkuDBHelper());
		}
		
		return locacionService;
	}

	/**
	 * Crea o devuelve una instancia de UsuarioService
	 * @return
	 */
	private UsuarioService getUsuarioService() {
		
		if (usuarioService == null) {
			usuarioService = new UsuarioServiceImpl(
					getPunkuDBHelper());
		}
		
		return usuarioService;
	}	
	
	/**
	 * Crea una instancia de DropboxAPIAgent
	 */
	private void createDropboxAPIAgent() {
		
		Usuario usuario = getUsuarioService().findUsuario();
		// With a stored user, its token is passed; without one, the agent is built from the
		// activity alone.
		if (usuario != null) {
			dropboxAPIAgent = new DropboxAPIAgent(
					(usuario.getDropboxAccessTokenKey()),
					this);
		}else {
			dropboxAPIAgent = new DropboxAPIAgent(this);
		}
	}
		
	
	/**
	 * Mostrar una ventana emergente con un error
	 * @param msg
	 */
	private void showAlertDialogError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.registro_dialog_ErrorDatosNoValidosTitulo));
        builder.setMessage(msg);
        builder.setIcon(R.drawable.cancel48);
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    // An empty listener is enough, because pressing the button already closes the
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        
        alert.show();
    }
	
	private void showAlertDialogBorrar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.registro_dialog_ExportarBorrarTitulo));
        builder.setMessage(getString(R.string.registro_dialog_ExportarBorrarMensaje));
        builder.setCancelable(true);
        builder.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    // Aceptar keeps the box checked, so records are deleted after the export.
                    public void onClick(DialogInterface dialog, int id) {
                        
                    }
                });
        builder.setNegativeButton("Cancelar", 
        		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Undoes the check the user just made.
                    	chkLimpiar.setChecked(false);
                        dialog.cancel();
                    }
                });
        

        AlertDialog alert = builder.create();
        
        alert.show();
    }
	
	/**
	 * Verifica si hay permisos de escritura para la aplicación y, si no los
	 * hay, los solicita
	 * @return
	 */
	protected boolean pedirPermisos() {
		boolean permitido = false;
		
		// The memory export writes under external storage, which needs WRITE_EXTERNAL_STORAGE.
		if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
			
			// Comprobar si hay que explicar por qué se necesita el permiso
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
           
            	// Construye una ventana emergente que indique el porqué es 
            	// necesario el permiso de escritura
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permisos requeridos");
                builder.setMessage("Esta función requiere permisos de escritura sobre la SD ¿Desea " +
                		"aceptarlos?");
                builder.setCancelable(true);
                builder.setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            // In this branch the permission is requested only if the user taps
                            // Aceptar.
                            public void onClick(DialogInterface dialog, int id) {
                               
                            	// Solicita el permiso de escritura al 
                            	// almacenamiento
            					ActivityCompat.requestPermissions(
            							ExportarRegistrosPreference.this,
            	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            	                        1);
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
     
            } else {
                // No requiere una explicación, se solicita el permiso 
            	// directamente.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            permitido = true;
        }
		
		return permitido;
	}	

}
