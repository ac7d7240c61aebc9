/*
 * Key-value setting stored by ORMLite in the configuracion table, with both columns declared
 * non-nullable. setClave and setValor each require text with content and throw
 * IllegalArgumentException with a localized message otherwise; the public constructor routes the
 * key through setClave but assigns the value directly.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "configuracion")
public class Configuracion extends Entity {

    public static final String ID = "_id";
    public static final String CLAVE = "clave";
    public static final String VALOR = "valor";

    /**
     * Assigned by the database on insert; 0 marks an unsaved setting.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    @DatabaseField(canBeNull = false, columnName = CLAVE)
    private String clave;

    @DatabaseField(canBeNull = false, columnName = VALOR)
    private String valor;

    // no-arg constructor used by ORMLite
    Configuracion() { }

    public Configuracion(String clave, String valor) {
        this();
        setClave(clave);
        // Bypasses setValor, so an empty or null value passes here though setValor would reject
        // it.
        this.valor = valor;
    }

    @Override
    protected void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        if (!DomainObjectUtils.textHasContent(clave)) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.config_validation_ClaveRequerida));
        }
        this.clave = clave;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        if (!DomainObjectUtils.textHasContent(valor)) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.config_validation_ValorRequerido));
        }
        this.valor = valor;
    }

    /**
     * Adds no messages, so isValid() is true for every setting; validate() itself returns null.
     */
    @Override
    public List<String> validate() {
        // Ninguna validación implementada
        return null;
    }

}
