/*
 * Links a Persona to a Puerta as one row of the personas_puertas table, holding both as ORMLite
 * foreign references. The public constructor requires both sides to be non-null with a positive
 * id, so only stored objects can be linked. Otherwise it throws IllegalArgumentException with a
 * localized message.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "personas_puertas")
public class PersonaPuerta extends Entity {
	public static final String ID = "_id";
	public static final String PERSONA_ID = "persona_id";
	public static final String PUERTA_ID = "puerta_id";

	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	/**
	 * Without foreignAutoRefresh, a loaded link holds Persona and Puerta objects that have only
	 * their ids filled in.
	 */
	@DatabaseField(columnName = PERSONA_ID, foreign = true, canBeNull = false)
	private Persona persona;
	@DatabaseField(columnName = PUERTA_ID, foreign = true, canBeNull = false)
	private Puerta puerta;
	
	PersonaPuerta() {
		//Para ORMLite
	}
	
	public PersonaPuerta(Persona persona, Puerta puerta) {
		this();
		if ((persona == null) || (persona.getId() <= 0))
			throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.personapuerta_validation_PersonaRequerida));
		if ((puerta == null) || (puerta.getId() <= 0))
			throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.personapuerta_validation_PuertaRequerida));
		this.persona = persona;
		this.puerta = puerta;
	}
	
	@Override
	public int getId() {
		return this.id;
	}
	
	@Override
	protected void setId(int id) {
		//no hace nada
	}

	/**
	 * Returns null rather than a list, so callers must handle a null result.
	 */
	@Override
	public List<String> validate() {
		//no hay validación para esta clase
		return null;
	}

}
