/*
 * Persisted location, mapped by ORMLite to the locaciones table, that owns lazily loaded
 * collections of doors and persons and points to a technology type through a foreign key. The
 * public constructor and the setters enforce required fields by throwing IllegalArgumentException
 * with localized messages, while validate() runs the same three checks but appends messages to the
 * inherited list instead of throwing; setClave alone also checks that the key is hexadecimal and
 * pads it to 8 digits.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "locaciones")
public class Locacion extends Entity {

    public static final String ID = "_id";
    public static final String TIPO_TECNOLOGIA_ID = "tipo_tecnologia_id";
    public static final String NOMBRE = "nombre";
    public static final String DIRECCION = "direccion";
    public static final String CLAVE = "clave";

    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /**
     * Lazy foreign collections are read from the database when iterated, doors ordered by nombre
     * and persons below by apellido; an instance built in code starts with the empty ArrayList.
     */
    @ForeignCollectionField(eager = false, orderAscending = true, orderColumnName = "nombre")
    private Collection<Puerta> puertas = new ArrayList<Puerta>();

    @ForeignCollectionField(eager = false, orderAscending = true, orderColumnName = "apellido")
    private Collection<Persona> personas = new ArrayList<Persona>();

    @DatabaseField(canBeNull = true, columnName = NOMBRE, index = true)
    private String nombre;

    @DatabaseField(canBeNull = true, columnName = DIRECCION)
    private String direccion;

    @DatabaseField(canBeNull = true, columnName = CLAVE)
    private String clave;

    /**
     * The column holds the technology type's id; foreignAutoRefresh makes ORMLite load the full
     * TipoTecnologia whenever a Locacion is read.
     */
    @DatabaseField(canBeNull = true, columnName = TIPO_TECNOLOGIA_ID, foreign = true, foreignAutoRefresh = true)
    private TipoTecnologia tipoTecnologia;

    // no-arg constructor used by ORMLite
    public Locacion() { super(); }

    public Locacion(String nombre, String direccion, String clave, TipoTecnologia tipoTecnologia) {
        this();

        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_NombreRequerido));

        if (!DomainObjectUtils.textHasContent(clave))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_ClaveCifradoRequerida));

        // An id of 0 or less is rejected, so the technology type must already be stored.
        if (tipoTecnologia == null || tipoTecnologia.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_TipoTecnologiaRequerido));

        this.nombre = nombre;
        this.direccion = direccion;
        // Stored as given: unlike setClave, the constructor skips the hex check and the zero
        // padding.
        this.clave = clave;
        this.tipoTecnologia = tipoTecnologia;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    protected void setId(int id) {
        this.id = id;
    }

    @Override
    public List<String> validate() {

        // Appends without clearing, so calling validate() twice repeats each message; isValid()
        // clears the list first.
        if (!DomainObjectUtils.textHasContent(nombre))
            validationResults.add(PunkuApplication.getContext().getString(R.string.locacion_validation_NombreRequerido));

        if (!DomainObjectUtils.textHasContent(clave))
            validationResults.add(PunkuApplication.getContext().getString(R.string.locacion_validation_ClaveCifradoRequerida));

        if (tipoTecnologia == null || tipoTecnologia.getId() <= 0)
            validationResults.add(PunkuApplication.getContext().getString(R.string.locacion_validation_TipoTecnologiaRequerido));

        return validationResults;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_NombreRequerido));

        this.nombre = nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    /**
     * Unlike the other setters, accepts any value, including null or empty.
     */
    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {

        if (!DomainObjectUtils.textHasContent(clave))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_ClaveCifradoRequerida));

        // validarClave accepts 1 to 8 hex digits of either case; longer keys or other characters
        // throw.
        if (!validarClave(clave, 8))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_ClaveCifradoNoValida));

        // left-pad with zeros up to 8 hex digits
        String extendedClave = (clave.length() < 8) ? String.format("%1$8s", clave) : clave;
        // %1$8s right-aligns the key in 8 characters and the padding spaces become zeros: "1A2"
        // becomes "     1A2" and then "000001A2"; an 8-digit key is kept as is.
        this.clave = extendedClave.replace(' ', '0');
    }

    private static boolean validarClave(String clave, int cantDigitos) {
        Pattern pattern = Pattern.compile("^[0-9A-Fa-f]{1," + cantDigitos + "}$");
        return (pattern.matcher(clave).matches());
    }

    public TipoTecnologia getTipoTecnologia() {
        return tipoTecnologia;
    }

    public void setTipoTecnologia(TipoTecnologia tipoTecnologia) {
        if (tipoTecnologia == null || tipoTecnologia.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_validation_TipoTecnologiaRequerido));

        this.tipoTecnologia = tipoTecnologia;
    }

    /**
     * Returns the field itself, so changes made through it affect this instance.
     */
    public Collection<Puerta> getPuertas() {
        return puertas;
    }

    public Collection<Persona> getPersonas() {
        return personas;
    }
}
