/*
 * User record mapped by ORMLite to the usuarios table, holding a name, an access key, an email, an
 * access token key and secret, a start screen and a single-location flag. Every column except the
 * generated id allows null, and the setters assign values without checks. validate returns null
 * instead of a list of errors.
 */
package com.pelbezo.punku.domain.model.usuario;

import com.pelbezo.punku.domain.Entity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "usuarios")
public class Usuario extends Entity {

	/**
	 * Column names used by the annotations below and available to repository queries.
	 */
	public static final String ID = "_id";
	public static final String NOMBRE = "nombre";
	public static final String CLAVE_ACCESO = "clave_acceso";
	public static final String EMAIL = "email";
	public static final String DROPBOX_ACCESS_TOKEN_KEY = "dropbox_access_token_key";
	public static final String DROPBOX_ACCESS_TOKEN_SECRET = "dropbox_access_token_secret";
	public static final String PANTALLA_INICIO = "pantalla_inicio";
	public static final String LOCACION_UNICA = "locacion_unica";

	/**
	 * The database assigns the id on insert; setId is protected, so only subclasses and this
	 * package can change it.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;

	@DatabaseField(columnName = CLAVE_ACCESO, canBeNull = true)
	private String claveAcceso;

	@DatabaseField(columnName = EMAIL, canBeNull = true)
	private String email;

	@DatabaseField(columnName = DROPBOX_ACCESS_TOKEN_KEY, canBeNull = true)
	private String dropboxAccessTokenKey;

	@DatabaseField(columnName = DROPBOX_ACCESS_TOKEN_SECRET, canBeNull = true)
	private String dropboxAccessTokenSecret;

	@DatabaseField(columnName = NOMBRE, canBeNull = true)
	private String nombre;

	/**
	 * Free text; nothing in this class restricts its values.
	 */
	@DatabaseField(columnName = PANTALLA_INICIO, canBeNull = true)
	private String pantallaInicio;
	
	/**
	 * A primitive field, so it is false on a new instance.
	 */
	@DatabaseField(columnName = LOCACION_UNICA, canBeNull = true)
	private boolean locacionUnica;

	@Override
	public int getId() {
		return id;
	}

	@Override
	protected void setId(int id) {
		this.id = id;
	}

	@Override
	public List<String> validate() {
		return null;
	}

	public String getClaveAcceso() {
		return claveAcceso;
	}

	public void setClaveAcceso(String claveAcceso) {
		this.claveAcceso = claveAcceso;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDropboxAccessTokenKey() {
		return dropboxAccessTokenKey;
	}

	public void setDropboxAccessTokenKey(String dropboxAccessTokenKey) {
		this.dropboxAccessTokenKey = dropboxAccessTokenKey;
	}

	public String getDropboxAccessTokenSecret() {
		return dropboxAccessTokenSecret;
	}

	public void setDropboxAccessTokenSecret(String dropboxAccessTokenSecret) {
		this.dropboxAccessTokenSecret = dropboxAccessTokenSecret;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getPantallaInicio() {
		return pantallaInicio;
	}

	public void setPantallaInicio(String pantallaInicio) {
		this.pantallaInicio = pantallaInicio;
	}

}
