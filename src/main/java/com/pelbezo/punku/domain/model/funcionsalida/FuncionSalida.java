/*
 * Output function record with a name and a function string, mapped by ORMLite to the
 * funcion_salida table. The public constructor and setNombre throw IllegalArgumentException
 * carrying a message from the app's string resources when input breaks their rules; rows loaded by
 * ORMLite come through the package-private no-arg constructor, which applies no checks.
 */
package com.pelbezo.punku.domain.model.funcionsalida;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "funcion_salida")
public class FuncionSalida extends Entity {

    public static final String ID = "_id";
    public static final String NOMBRE = "nombre";
    public static final String FUNCION = "funcion";

    /**
     * Filled by the database on insert; until then it is 0 and isNew() returns true.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    @DatabaseField(canBeNull = true, columnName = NOMBRE)
    private String nombre;

    @DatabaseField(canBeNull = true, columnName = FUNCION)
    private String funcion;

    // no-arg constructor used by ORMLite
    FuncionSalida() { }

    @Override
    protected void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public FuncionSalida(String nombre, String funcion) {
        this();

        // nombre must pass DomainObjectUtils.textHasContent, as in setNombre.
        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.funcion_validation_NombreRequerido));

        // Only null is refused here; an empty funcion string passes.
        if (funcion == null) { // TODO: podrìamos validar què funcion sea una función pérmitida, del modelo de funciones
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.funcion_validation_FuncionRequerida));
        }

        this.nombre = nombre;
        this.funcion = funcion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.funcion_validation_NombreRequerido));

        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return this.nombre;
    }

    /**
     * Nothing is added to the message list, so isValid() holds for every instance, and validate()
     * returns null.
     */
    @Override
    public List<String> validate() {
        // Ninguna validación implementada
        return null;
    }
}
