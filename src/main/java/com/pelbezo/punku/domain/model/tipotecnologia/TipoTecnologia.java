/*
 * Technology type mapped by ORMLite to the tipos_tecnologia table, holding a name, a digit count
 * and an encoding. The encoding is stored as the integer id of a TipoCodificacion constant and
 * turned back into the constant on read. The public constructor and the setters reject blank
 * names, null encodings and non-positive digit counts with IllegalArgumentException, using
 * messages from Android string resources.
 */
package com.pelbezo.punku.domain.model.tipotecnologia;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "tipos_tecnologia")
public class TipoTecnologia extends Entity {

	/**
	 * Column names, shared by the field annotations below.
	 */
	public static final String ID = "_id";
	public static final String NOMBRE = "nombre";
	public static final String CANT_DIGITOS = "cant_digitos";
	public static final String TIPO_CODIFICACION = "tipo_codificacion";

	@DatabaseField(columnName = ID, generatedId = true)
	private int id;

	@DatabaseField(columnName = NOMBRE, canBeNull = true)
	private String nombre;

	/**
	 * Holds TipoCodificacion.getTipoCodificacionId() rather than the enum, so the column is an
	 * integer.
	 */
	@DatabaseField(columnName = TIPO_CODIFICACION, canBeNull = true)
	private int tipoCodificacion;

	@DatabaseField(columnName = CANT_DIGITOS, canBeNull = true)
	private int cantDigitos;

	/**
	 * No-argument constructor that ORMLite uses to build rows; it runs none of the checks.
	 */
	TipoTecnologia() {
		super();
	};

	@Override
	public int getId() {
		return id;
	}

	@Override
	protected void setId(int id) {
		this.id = id;
	}

	/**
	 * Scans the constants for a matching id and returns null when none matches, as with the
	 * default 0 of an instance whose encoding was never set.
	 */
	public TipoCodificacion getTipoCodificacion() {
		for (TipoCodificacion c : TipoCodificacion.values()) {
			if (c.getTipoCodificacionId() == tipoCodificacion) {
				return c;
			}
		}
		return null;
	}

	public void setTipoCodificacion(TipoCodificacion tipoCodificacion) {
		if (tipoCodificacion == null)
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_TipoCodRequerido));
		this.tipoCodificacion = tipoCodificacion.getTipoCodificacionId();
	}

	public TipoTecnologia(String nombre, TipoCodificacion tipoCodificacion, int cantDigitos) {
		this();

		// Checks run in the order name, encoding, digit count, so only the first failure is
		// reported; no field is assigned unless all three pass.
		if (!DomainObjectUtils.textHasContent(nombre))
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_NombreRequerido));
		if (tipoCodificacion == null)
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_TipoCodRequerido));
		if (cantDigitos <= 0)
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_CantidadDigitosNoValida));

		this.nombre = nombre;
		this.tipoCodificacion = tipoCodificacion.getTipoCodificacionId();
		this.cantDigitos = cantDigitos;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		if (!DomainObjectUtils.textHasContent(nombre))
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_NombreRequerido));
		this.nombre = nombre;
	}

	public int getCantDigitos() {
		return cantDigitos;
	}

	public void setCantDigitos(int cantDigitos) {
		if (cantDigitos <= 0)
			throw new IllegalArgumentException(
					PunkuApplication.getContext().getString(R.string.tipotecnologia_validation_CantidadDigitosNoValida));
		this.cantDigitos = cantDigitos;
	}

	/**
	 * Returns the name, which is null for a row whose nombre column is null.
	 */
	@Override
	public String toString() {
		return nombre;
	}

	/**
	 * Returns null instead of a list; the checks live in the constructor and setters.
	 */
	@Override
	public List<String> validate() {
		return null;
	}

}
