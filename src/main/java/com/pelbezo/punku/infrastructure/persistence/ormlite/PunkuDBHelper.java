/*
 * Opens the SQLite file punku.db through OrmLite at schema version 3 and holds one lazily built
 * DAO per entity, which the repositories fetch from it. On first creation, onCreate builds every
 * table, a registros_vista view over registros, and the fixed lookup rows for tecnologias, modos
 * and the input and output functions. onUpgrade changes older files in place instead. close()
 * drops every cached DAO, so the getters build new ones after the helper is reopened.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.locacion.Configuracion;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.PersonaPuerta;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.domain.model.locacion.RegistroTemporal;
import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoCodificacion;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class PunkuDBHelper extends OrmLiteSqliteOpenHelper {
	 
	// name of the database file
	private static final String DATABASE_NAME = "punku.db";
 
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 3;

	/**
	 * Each DAO below stays null until its getter first runs. It is then reused until close() sets
	 * it back to null.
	 */
	private Dao<Configuracion, Integer> configuracionDao = null;
	private Dao<Locacion, Integer> locacionDao = null;
	private Dao<Persona, Integer> personaDao = null;
	private Dao<Puerta, Integer> puertaDao = null;
	private Dao<PersonaPuerta, Integer> personaPuertaDao = null;
	
	private Dao<Modo, Integer> modoDao = null;
	private Dao<TipoTecnologia, Integer> tipoTecnologiaDao = null;
	
	private Dao<FuncionEntrada, Integer> funcionEntradaDao = null;
	private Dao<FuncionSalida, Integer> funcionSalidaDao = null;
	
	private Dao<Usuario, Integer> usuarioDao = null;
	
	private Dao<Registro, Integer> registroDao = null;
	private Dao<RegistroTemporal, Integer> registroTemporalDao = null; 
	 
	public PunkuDBHelper(Context context) {
		// The null argument is the cursor factory, so Android's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * This is called when the database is first created. Create the tables for each class.
	 * 
	 * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase,
	 *      com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		// Any SQLException is rethrown unchecked, so opening the database fails instead of going
		// on with a schema that lacks tables, the view or seed rows. Android runs onCreate inside
		// a transaction, so the throw also rolls back what was already created.
		try {
			// crear tablas
			TableUtils.createTable(connectionSource, Configuracion.class);
			TableUtils.createTable(connectionSource, Locacion.class);
			TableUtils.createTable(connectionSource, Persona.class);
			TableUtils.createTable(connectionSource, Puerta.class);
			TableUtils.createTable(connectionSource, PersonaPuerta.class);
			
			TableUtils.createTable(connectionSource, TipoTecnologia.class);
			TableUtils.createTable(connectionSource, Modo.class);
			TableUtils.createTable(connectionSource, FuncionEntrada.class);
			TableUtils.createTable(connectionSource, FuncionSalida.class);
			
			TableUtils.createTable(connectionSource, Usuario.class);
			
			// The view created after these reads registros and fills nombre_persona as follows. It
			// is 'Punku' when tarjeta_persona equals one fixed card string, and otherwise the
			// stored name. It is 'Desconocido' when that stored name is NULL, so a row with
			// another card and no name shows 'Desconocido'. A NULL card also falls to the stored
			// name, because the comparison is not true.
			TableUtils.createTable(connectionSource, Registro.class);
			TableUtils.createTable(connectionSource, RegistroTemporal.class);

			// crear vista para el cursor de los registros
			this.getRegistroDao()
					.executeRaw("CREATE VIEW registros_vista AS "
							+ "SELECT "
							+ "_id, fecha_evento, fecha_evento_formato, nombre_evento,"
							+ " COALESCE( "
							+ "   CASE WHEN tarjeta_persona = '00000000' THEN 'Punku'"
							+ "   ELSE nombre_persona"
							+ "   END ,"
							+ "   'Desconocido'"
							+ " )  AS nombre_persona,"
							+ " documento_persona, referencia_persona, tarjeta_persona, puerta_id, locacion_id"
							+ " FROM registros");

			// crear tipos de tecnologias (EM4100 y MIFARE) , soporta tarjetas
			// de prox
			// y tarjetas mifare
			TipoTecnologia em4100 = new TipoTecnologia("EM4100", TipoCodificacion.ASCII_DIG_DEC, 8);
			TipoTecnologia mifare = new TipoTecnologia("MIFARE", TipoCodificacion.ASCII_DIG_HEX, 8);
			
			// Going through the getter here fills the cached tipoTecnologiaDao during onCreate, so
			// later callers reuse that DAO.
			this.getTipoTecnologiaDao().create(em4100);
			this.getTipoTecnologiaDao().create(mifare);

			// crear modos
			Modo puerta = new Modo("Puerta", "A");
			Modo porton = new Modo("Porton", "B");
			Modo personalizado = new Modo("Personalizado", "C");
			
			// ModoRepositoryImpl and the two Funcion repositories list these seed rows by
			// ascending _id. TipoTecnologiaRepositoryImpl sorts its rows by nombre instead.
			this.getModoDao().create(puerta);
			this.getModoDao().create(porton);
			this.getModoDao().create(personalizado);

			// crear funciones de entrada
			FuncionEntrada inactivaEntrada = new FuncionEntrada("Inactiva", "I");
			FuncionEntrada sensor = new FuncionEntrada("Sensor", "S");
			FuncionEntrada boton = new FuncionEntrada("Boton", "B");
			
			this.getFuncionEntradaDao().create(inactivaEntrada);
			this.getFuncionEntradaDao().create(sensor);
			this.getFuncionEntradaDao().create(boton);

			// crear funciones de salida
			FuncionSalida inactivaSalida = new FuncionSalida("Inactiva", "I");
			FuncionSalida cerradura = new FuncionSalida("Cerradura", "C");
			FuncionSalida sirena = new FuncionSalida("Sirena", "S");
			
			this.getFuncionSalidaDao().create(inactivaSalida);
			this.getFuncionSalidaDao().create(cerradura);
			this.getFuncionSalidaDao().create(sirena);

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
 
	 /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     * 
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
     *      com.j256.ormlite.support.ConnectionSource, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	// Only files created at version 1 or 2 take this branch, and a file already at 3 is left
    	// as it is. Existing puertas rows get NULL in both new columns, since the ALTER statements
    	// give no default.
    	if (oldVersion < 3)
		{
			try {
				this.getPuertaDao().executeRaw("ALTER TABLE puertas ADD COLUMN primer_registro INTEGER");
				this.getPuertaDao().executeRaw("ALTER TABLE puertas ADD COLUMN offset INTEGER");
			} catch (SQLException e) {
				// A failed ALTER is rethrown unchecked, so the open fails instead of going on with
				// a partly changed puertas table.
				throw new RuntimeException(e);
			}
		}
	}
 
    @Override
    public void close() {
    	// The helper closes first. The DAOs are then dropped because they were built on this
    	// helper's connection source, and without this the getters would keep returning them after
    	// a reopen.
    	super.close();
    	
    	configuracionDao = null;
    	locacionDao = null;
    	personaDao = null;
    	puertaDao = null;
    	personaPuertaDao = null;
		modoDao = null;
		tipoTecnologiaDao = null;
		funcionEntradaDao = null;
		funcionSalidaDao = null;
		usuarioDao = null;
		registroDao = null;
		registroTemporalDao = null;
	}
    
    /**
     * The first call asks OrmLite's getDao for the class and caches the result. A SQLException
     * leaves the field null, so the next call tries again. Every getter below follows this
     * pattern.
     */
    public Dao<Configuracion, Integer> getConfiguracionDao() throws SQLException {
    	if(configuracionDao == null) {
    		configuracionDao = getDao(Configuracion.class);
    	}
    	
    	return configuracionDao;
    }
    
    public Dao<Locacion, Integer> getLocacionDao() throws SQLException {
    	if(locacionDao == null) {
    		locacionDao = getDao(Locacion.class);
    	}
    	
    	return locacionDao;
    }
    
    public Dao<Persona, Integer> getPersonaDao() throws SQLException {
    	if(personaDao == null) {
    		personaDao = getDao(Persona.class);
    	}
    	
    	return personaDao;
    }
    
    /**
     * onUpgrade also calls this getter, so the puertas DAO is cached during an upgrade as well.
     */
    public Dao<Puerta, Integer> getPuertaDao() throws SQLException {
    	if(puertaDao == null) {
    		puertaDao = getDao(Puerta.class);
    	}
    	
    	return puertaDao;
    }
    
    public Dao<PersonaPuerta, Integer> getPersonaPuertaDao() throws SQLException {
    	if(personaPuertaDao == null) {
    		personaPuertaDao = getDao(PersonaPuerta.class);
    	}
    	
    	return personaPuertaDao;
    }
    
    public Dao<TipoTecnologia, Integer> getTipoTecnologiaDao() throws SQLException {
    	if(tipoTecnologiaDao == null) {
    		tipoTecnologiaDao = getDao(TipoTecnologia.class);
    	}
    	
    	return tipoTecnologiaDao;
    }
    
    public Dao<Modo, Integer> getModoDao() throws SQLException {
    	if(modoDao == null) {
    		modoDao = getDao(Modo.class);
    	}
    	
    	return modoDao;
    }
    
    public Dao<FuncionEntrada, Integer> getFuncionEntradaDao() throws SQLException {
    	if(funcionEntradaDao == null) {
    		funcionEntradaDao = getDao(FuncionEntrada.class);
    	}
    	
    	return funcionEntradaDao;
    }
    
    public Dao<FuncionSalida, Integer> getFuncionSalidaDao() throws SQLException {
    	if(funcionSalidaDao == null) {
    		funcionSalidaDao = getDao(FuncionSalida.class);
    	}
    	
    	return funcionSalidaDao;
    }
    
    public Dao<Usuario, Integer> getUsuarioDao() throws SQLException {
    	if(usuarioDao == null) {
    		usuarioDao = getDao(Usuario.class);
    	}
    	
    	return usuarioDao;
    }
    
    /**
     * onCreate calls this getter to run the CREATE VIEW statement, which caches the registros DAO
     * before any repository asks for it.
     */
    public Dao<Registro, Integer> getRegistroDao() throws SQLException {
    	if(registroDao == null) {
    		registroDao = getDao(Registro.class);
    	}
    	
    	return registroDao;
    }
    
    public Dao<RegistroTemporal, Integer> getRegistroTemporalDao() throws SQLException {
    	if(registroTemporalDao == null) {
    		registroTemporalDao = getDao(RegistroTemporal.class);
    	}
    	
    	return registroTemporalDao;
    }
    
    /**
     * Returns the constant given to the superclass, not a version read from the open file.
     */
    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
