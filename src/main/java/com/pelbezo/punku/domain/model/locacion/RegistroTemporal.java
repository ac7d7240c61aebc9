/*
 * Holds an access event in the registros_temporales table: the date, formatted date, event name
 * and card number, plus the Locacion and Puerta the event belongs to. Rows carry no id column, so
 * the entity reports id 0 and ignores assigned ids. The setters store values exactly as given,
 * with no card-number check or zero padding. Instead, validate requires each of the four event
 * fields to have content.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "registros_temporales")
public class RegistroTemporal extends Entity {

    /**
     * Column names for the field annotations. There is no id column, unlike the registros table.
     */
    public static final String FECHA_EVENTO = "fecha_evento";
    public static final String FECHA_EVENTO_FORMATO = "fecha_evento_formato";
    public static final String NOMBRE_EVENTO = "nombre_evento";
    public static final String TARJETA_PERSONA = "tarjeta_persona";
    public static final String LOCACION_ID = "locacion_id";
    public static final String PUERTA_ID = "puerta_id";

    @DatabaseField(canBeNull = true, columnName = FECHA_EVENTO)
    private int fechaEvento;

    @DatabaseField(canBeNull = true, columnName = FECHA_EVENTO_FORMATO)
    private String fechaEventoFormato;

    @DatabaseField(canBeNull = true, columnName = NOMBRE_EVENTO)
    private String nombreEvento;

    @DatabaseField(canBeNull = true, columnName = TARJETA_PERSONA)
    private String tarjetaPersona;

    /**
     * Both foreign keys are required, and foreignAutoRefresh loads them in full when a row is
     * read.
     */
    @DatabaseField(canBeNull = false, columnName = LOCACION_ID, foreign = true, foreignAutoRefresh = true)
    private Locacion locacion;

    @DatabaseField(canBeNull = false, columnName = PUERTA_ID, foreign = true, foreignAutoRefresh = true)
    private Puerta puerta;

    /**
     * No-argument constructor used by ORMLite when it builds rows by reflection.
     */
    RegistroTemporal() {
    }

    public RegistroTemporal(Locacion locacion, Puerta puerta) {
        this();
        this.locacion = locacion;
        this.puerta = puerta;
    }

    // Temporary records have no identifier column
    @Override
    public int getId() {
        return 0;
    }

    /**
     * Does nothing, since no column exists to hold the value.
     */
    @Override
    protected void setId(int id) {
    }

    public int getFechaEvento() {
        return this.fechaEvento;
    }

    public void setFechaEvento(int fechaEvento) {
        this.fechaEvento = fechaEvento;
    }

    public String getFechaEventoFormato() {
        return this.fechaEventoFormato;
    }

    public void setFechaEventoFormato(String fechaEventoFormato) {
        this.fechaEventoFormato = fechaEventoFormato;
    }

    public String getNombreEvento() {
        return this.nombreEvento;
    }

    public void setNombreEvento(String nombreEvento) {
        this.nombreEvento = nombreEvento;
    }

    public String getTarjetaPersona() {
        return this.tarjetaPersona;
    }

    /**
     * Stores the card text unchanged, and only its presence is checked later, in validate.
     */
    public void setTarjetaPersona(String tarjetaPersona) {
        this.tarjetaPersona = tarjetaPersona;
    }

    @Override
    public List<String> validate() {
        // A 0 date and a content-less formatted date each add the same date-required message, so a
        // record missing both reports it twice.
        if (fechaEvento == 0) {
            String fechaRequerida = PunkuApplication.getContext().getString(R.string.registro_validation_FechaRequerida);
            validationResults.add(fechaRequerida);
        }
        if (!DomainObjectUtils.textHasContent(fechaEventoFormato)) {
            String fechaRequerida = PunkuApplication.getContext().getString(R.string.registro_validation_FechaRequerida);
            validationResults.add(fechaRequerida);
        }
        // Each remaining check adds its localized message to the inherited validationResults list,
        // and a content-less card uses the invalid-card message. The door and location are not
        // checked here.
        if (!DomainObjectUtils.textHasContent(nombreEvento)) {
            String eventoRequerido = PunkuApplication.getContext().getString(R.string.registro_validation_CodigoEventoRequerido);
            validationResults.add(eventoRequerido);
        }
        if (!DomainObjectUtils.textHasContent(tarjetaPersona)) {
            String nroTarjetaError = PunkuApplication.getContext().getString(R.string.registro_validation_NroTarjetaNoValido);
            validationResults.add(nroTarjetaError);
        }
        return validationResults;
    }

}
