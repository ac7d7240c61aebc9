/*
 * Maps the modo table to a named mode. The public constructor throws IllegalArgumentException with
 * a localized message when the name lacks content or the mode value is null. setNombre applies the
 * same name check, and toString returns the name for display.
 */
package com.pelbezo.punku.domain.model.modo;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "modo")
public class Modo extends Entity {

    public static final String ID = "_id";
    public static final String NOMBRE = "nombre";
    public static final String MODO = "modo";

    /**
     * Database-generated key, 0 until the row is inserted.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    @DatabaseField(canBeNull = true, columnName = NOMBRE)
    private String nombre;

    @DatabaseField(canBeNull = true, columnName = MODO)
    private String modo;

    /**
     * Used by ORMLite, which builds instances by reflection, so it skips the checks in the public
     * constructor.
     */
    Modo() { }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    protected void setId(int id) {
        this.id = id;
    }

    public Modo(String nombre, String modo) {
        this();
        if (!DomainObjectUtils.textHasContent(nombre)) {
            String mensajeError = PunkuApplication.getContext().getString(R.string.modo_validation_NombreRequerido);
            throw new IllegalArgumentException(mensajeError);
        }

        // Only null is rejected here, so an empty mode string is accepted, unlike the name.
        if (modo == null) {
            String mensajeError = PunkuApplication.getContext().getString(R.string.modo_validation_ModoRequerido);
            throw new IllegalArgumentException(mensajeError);
        }

        this.nombre = nombre;
        this.modo = modo;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        if (!DomainObjectUtils.textHasContent(nombre)) {
            String mensajeError = PunkuApplication.getContext().getString(R.string.modo_validation_NombreRequerido);
            throw new IllegalArgumentException(mensajeError);
        }
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }

    @Override
    public List<String> validate() {
        return null;
    }

}
