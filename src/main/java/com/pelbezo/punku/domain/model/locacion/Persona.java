/*
 * Models a person tied to a location, stored by ORMLite in the personas table with a surname,
 * optional given name, document, reference and card number. The setters for surname, location and
 * card number reject bad input at once by throwing IllegalArgumentException with a localized
 * message. validate instead collects messages into the inherited result list for a later check.
 * The card number is checked and left-padded with zeros according to the location's technology, so
 * the location has to be set before the card number.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoCodificacion;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "personas")
public class Persona extends Entity {
	public static final String LOCACION_ID = "locacion_id";
	public static final String ID = "_id";
	public static final String APELLIDO = "apellido";
	public static final String NOMBRE = "nombre";
	public static final String DOCUMENTO = "documento";
	public static final String REFERENCIA = "referencia";
	public static final String NRO_TARJETA = "nro_tarjeta";
	
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	/**
	 * foreignAutoRefresh makes loading a Persona also load its Locacion, whose technology
	 * setNroTarjeta reads and whose id validate checks.
	 */
	@DatabaseField(columnName = LOCACION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private Locacion locacion;
	@DatabaseField(columnName = APELLIDO, canBeNull = true, index=true)
	private String apellido;
	@DatabaseField(columnName = NOMBRE, canBeNull = true, index=true)
	private String nombre;
	@DatabaseField(columnName = DOCUMENTO, canBeNull = true)
	private String documento;
	@DatabaseField(columnName = REFERENCIA)
	private String referencia;
	@DatabaseField(columnName = NRO_TARJETA, canBeNull = true, index=true)
	private String nroTarjeta;
	
	Persona() {
		//Para ORMLite
	}
	
	/**
	 * Assigns the location directly, skipping the null and id checks of setLocacion, so a location
	 * that is not yet stored is accepted here.
	 */
	public Persona(Locacion locacion) {
		this();
		this.locacion = locacion;
	}
	
	public Persona(String apellido, String nombre, String documento, String referencia, String nroTarjeta, Locacion locacion) {
		// setLocacion must run before setNroTarjeta, because that setter reads the location's
		// technology to check and pad the number; nombre, documento and referencia are stored
		// without any checks.
		this.setApellido(apellido);
		this.setLocacion(locacion);
		this.setNroTarjeta(nroTarjeta);
		this.nombre = nombre;
		this.documento = documento;
		this.referencia = referencia;
	}
	
	@Override
	public int getId() {
		return this.id;
	}
	
	@Override
	protected void setId(int id) {
		this.id = id;
	}

	/**
	 * Adds one message per broken rule to the inherited list and returns that list. This catches
	 * states that the ORMLite or single-location constructors allow: an empty surname, a card
	 * number of eight zeros, or a location without a positive id. The list is not cleared here, so
	 * messages build up across repeated calls.
	 */
	public List<String> validate() {
		if (!DomainObjectUtils.textHasContent(this.apellido)) {
			this.validationResults.add(PunkuApplication.getContext().getString(R.string.persona_validation_ApellidoRequerido));
		}
		if ((this.nroTarjeta != null) && (this.nroTarjeta.equals("00000000"))) {
			this.validationResults.add(PunkuApplication.getContext().getString(R.string.persona_validation_NroTarjetaNoValido));
		}
		if ((this.locacion == null) || (this.locacion.getId() <= 0)) {
			this.validationResults.add(PunkuApplication.getContext().getString(R.string.persona_validation_LocacionRequerida));
		}
		return this.validationResults;
	}
	
	public String getApellido() {
		return apellido;
	}
	
	/**
	 * Throws when the surname is null or empty, so a Persona built through the full constructor
	 * always has a surname.
	 */
	public void setApellido(String apellido) {
		if (!DomainObjectUtils.textHasContent(apellido))
			throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.persona_validation_ApellidoRequerido));
		this.apellido = apellido;
	}

	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public String getNombreCompleto() {
		// Gives "apellido, nombre", or only the surname when the given name has no content, e.g.
		// "Perez, Juan" or "Perez".
		return ((!DomainObjectUtils.textHasContent(nombre)) ? apellido : apellido + ", " + nombre);
	}

	public String getDocumento() {
		return documento;
	}
	
	public void setDocumento(String documento) {
		this.documento = documento;
	}

	public String getReferencia() {
		return referencia;
	}
	
	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}
	
	public String getNroTarjeta() {
		return nroTarjeta;
	}
	
	/**
	 * Null or empty input sets the number to null. Any other value must pass validarNroTarjeta for
	 * the location's coding and digit count, so a null location here ends in a
	 * NullPointerException.
	 */
	public void setNroTarjeta(String nroTarjeta) {
		if (DomainObjectUtils.textHasContent(nroTarjeta)) {
			if (!validarNroTarjeta(nroTarjeta, 
					this.locacion.getTipoTecnologia().getTipoCodificacion(), 
					this.locacion.getTipoTecnologia().getCantDigitos())) {
				String message = PunkuApplication.getContext().getString(R.string.persona_validation_NroTarjetaNoValido) + " ";
				throw new IllegalArgumentException(message);
			}
			// Completa con ceros a la izquierda hasta la cantidad de dígitos
			nroTarjeta = (nroTarjeta.length() < this.locacion.getTipoTecnologia().getCantDigitos()) ? 
					String.format("%1$" + this.locacion.getTipoTecnologia().getCantDigitos() + "s", nroTarjeta) 
					: nroTarjeta;
			// The format pads with spaces: with cantDigitos 8, "12AB" becomes "    12AB", and the
			// replace turns it into "000012AB". Input that passed validation holds no spaces, so
			// only the padding changes.
			nroTarjeta = nroTarjeta.replace(' ','0');
			this.nroTarjeta = nroTarjeta;
		} else {
			this.nroTarjeta = null;
		}
	}
	
	/**
	 * Rejects a string made only of zeros. Otherwise it accepts 1 to cantDigitos hex characters
	 * for ASCII_DIG_HEX or decimal digits for ASCII_DIG_DEC, and any other coding gives false.
	 * With 8 digits, "1A2" passes as hex but fails as decimal, and a 9-character value fails both.
	 */
	private static boolean validarNroTarjeta(String nroTarjeta, TipoCodificacion tipoCodificacion, int cantDigitos) {
		boolean resultado = false;
		
		// El nro de tarjeta no debe ser todo ceros
		Pattern pt = Pattern.compile("^[0]{1," + cantDigitos + "}$");
		Matcher mt = pt.matcher(nroTarjeta);
		if (mt.matches() == false) {
			if (tipoCodificacion == TipoCodificacion.ASCII_DIG_HEX) {
				pt = Pattern.compile("^[0-9A-Fa-f]{1," + cantDigitos + "}$");
				mt = pt.matcher(nroTarjeta);
				if (mt.matches())
					resultado = true;
			} else if (tipoCodificacion == TipoCodificacion.ASCII_DIG_DEC) {
				pt = Pattern.compile("^[0-9]{1," + cantDigitos + "}$");
				mt = pt.matcher(nroTarjeta);
				if (mt.matches())
					resultado = true;
			}
		}
		
		return resultado;
	}
	
	public Locacion getLocacion() {
		return locacion;
	}
	
	/**
	 * Requires a location with a positive id, so only a stored location can be assigned after
	 * construction.
	 */
	public void setLocacion(Locacion locacion) {
		if ((locacion == null) || (locacion.getId() <= 0))
			throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.persona_validation_LocacionRequerida));
		this.locacion = locacion;
	}
}
