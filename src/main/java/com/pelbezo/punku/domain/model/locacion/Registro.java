/*
 * Persists one access event in the registros table through ORMLite annotations, linking an event
 * date, event name and person details to the Locacion and Puerta where the event happened. The
 * card number is checked when it is set: setTarjetaPersona asks validarNroTarjeta whether the text
 * fits the location's encoding and digit count, then zero-pads it to that count. The door and
 * location setters throw on missing references, while validate gathers the remaining problems as
 * localized messages in the inherited validationResults list. Because the card setter reads
 * locacion, the location has to be assigned before the card number.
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

@DatabaseTable(tableName = "registros")
public class Registro extends Entity {

    /**
     * Column names shared with the field annotations below, kept as constants so other code can
     * name the same columns.
     */
    public static final String ID = "_id";
    public static final String FECHA_EVENTO = "fecha_evento";
    public static final String FECHA_EVENTO_FORMATO = "fecha_evento_formato";
    public static final String NOMBRE_EVENTO = "nombre_evento";
    public static final String NOMBRE_PERSONA = "nombre_persona";
    public static final String DOCUMENTO_PERSONA = "documento_persona";
    public static final String TARJETA_PERSONA = "tarjeta_persona";
    public static final String REFERENCIA_PERSONA = "referencia_persona";
    public static final String LOCACION_ID = "locacion_id";
    public static final String PUERTA_ID = "puerta_id";

    /**
     * Database-generated key, which stays 0 until ORMLite inserts the row and fills it in.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /**
     * The event date is an int, and 0 means unset, which validate reports as a missing date. Like
     * the formatted date, event name and card number, it is indexed for lookups on that column.
     */
    @DatabaseField(canBeNull = true, columnName = FECHA_EVENTO, index = true)
    private int fechaEvento;

    @DatabaseField(canBeNull = true, columnName = FECHA_EVENTO_FORMATO, index = true)
    private String fechaEventoFormato;

    @DatabaseField(canBeNull = true, columnName = NOMBRE_EVENTO, index = true)
    private String nombreEvento;

    @DatabaseField(canBeNull = true, columnName = NOMBRE_PERSONA)
    private String nombrePersona;

    @DatabaseField(canBeNull = true, columnName = DOCUMENTO_PERSONA)
    private String documentoPersona;

    @DatabaseField(canBeNull = true, columnName = TARJETA_PERSONA, index = true)
    private String tarjetaPersona;

    @DatabaseField(canBeNull = true, columnName = REFERENCIA_PERSONA)
    private String referenciaPersona;

    /**
     * Both foreign keys are required. foreignAutoRefresh makes ORMLite load the full Locacion and
     * Puerta when a record is read, which gives setTarjetaPersona the technology settings it
     * needs.
     */
    @DatabaseField(canBeNull = false, columnName = LOCACION_ID, foreign = true, foreignAutoRefresh = true)
    private Locacion locacion;

    @DatabaseField(canBeNull = false, columnName = PUERTA_ID, foreign = true, foreignAutoRefresh = true)
    private Puerta puerta;

    /**
     * No-argument constructor for ORMLite, which builds instances by reflection and then fills the
     * fields.
     */
    Registro() {
    }

    /**
     * Assigns both references directly, without the null and id checks that setLocacion and
     * setPuerta apply.
     */
    public Registro(Locacion locacion, Puerta puerta) {
        this();
        this.locacion = locacion;
        this.puerta = puerta;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    protected void setId(int id) {
        this.id = id;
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

    public String getNombrePersona() {
        return this.nombrePersona;
    }

    public void setNombrePersona(String nombrePersona) {
        this.nombrePersona = nombrePersona;
    }

    public String getDocumentoPersona() {
        return this.documentoPersona;
    }

    public void setDocumentoPersona(String documentoPersona) {
        this.documentoPersona = documentoPersona;
    }

    public String getReferenciaPersona() {
        return this.referenciaPersona;
    }

    public void setReferenciaPersona(String referenciaPersona) {
        this.referenciaPersona = referenciaPersona;
    }

    public String getTarjetaPersona() {
        return this.tarjetaPersona;
    }

    /**
     * Null or content-less input clears the card number. Otherwise locacion must already be set,
     * because its technology supplies the encoding and digit count, and text that fails validation
     * throws IllegalArgumentException with a localized message.
     */
    public void setTarjetaPersona(String tarjetaPersona) {
        if (DomainObjectUtils.textHasContent(tarjetaPersona)) {
            if (!validarNroTarjeta(tarjetaPersona, locacion.getTipoTecnologia().getTipoCodificacion(), locacion.getTipoTecnologia().getCantDigitos())) {
                String mensajeError = PunkuApplication.getContext().getString(R.string.registro_validation_NroTarjetaNoValido) + " ";
                throw new IllegalArgumentException(mensajeError);
            } else {
                // Left-pad with zeros up to the technology's digit count
                this.tarjetaPersona = tarjetaPersona.length() < locacion.getTipoTecnologia().getCantDigitos() ?
                        String.format("%1$" + locacion.getTipoTecnologia().getCantDigitos() + "s", tarjetaPersona) :
                        tarjetaPersona;
                // The %Ns format pads on the left with spaces, and this line turns them into
                // zeros. With 8 digits, "1A3" becomes "     1A3" and then "000001A3". Text that
                // passed validation holds no spaces, so only the padding changes.
                this.tarjetaPersona = this.tarjetaPersona.replace(' ', '0');
            }
        } else {
            this.tarjetaPersona = null;
        }
    }

    public Puerta getPuerta() {
        return this.puerta;
    }

    /**
     * Rejects a null door or one whose id is not positive, and the exception carries a localized
     * message.
     */
    public void setPuerta(Puerta puerta) {
        if (puerta == null || puerta.getId() <= 0) {
            String mensajeError = PunkuApplication.getContext().getString(R.string.registro_validation_PuertaRequerida);
            throw new IllegalArgumentException(mensajeError);
        }
        this.puerta = puerta;
    }

    public Locacion getLocacion() {
        return this.locacion;
    }

    /**
     * Same rule as setPuerta: the location must be non-null and have a positive id.
     */
    public void setLocacion(Locacion locacion) {
        if (locacion == null || locacion.getId() <= 0) {
            String mensajeError = PunkuApplication.getContext().getString(R.string.registro_validation_LocacionRequerida);
            throw new IllegalArgumentException(mensajeError);
        }
        this.locacion = locacion;
    }

    /**
     * Unlike the setters, validate does not throw. It appends one localized message for each
     * failed check to the inherited validationResults list and returns that list. Only the date,
     * door and location are checked, because the card number was already checked when it was set.
     */
    @Override
    public List<String> validate() {
        if (fechaEvento == 0) {
            String fechaRequerida = PunkuApplication.getContext().getString(R.string.registro_validation_FechaRequerida);
            validationResults.add(fechaRequerida);
        }
        if (puerta == null || puerta.getId() <= 0) {
            String puertaRequerida = PunkuApplication.getContext().getString(R.string.registro_validation_PuertaRequerida);
            validationResults.add(puertaRequerida);
        }
        if (locacion == null || locacion.getId() <= 0) {
            String locacionRequerida = PunkuApplication.getContext().getString(R.string.registro_validation_LocacionRequerida);
            validationResults.add(locacionRequerida);
        }
        return validationResults;
    }

    /**
     * Accepts only the two ASCII encodings, each allowing 1 to cantDigitos characters: hex allows
     * 0-9, A-F and a-f, and decimal allows only 0-9. With cantDigitos 4 and decimal, "0123" passes
     * while "12345" and "12a" fail. Any other encoding leaves esValido false. A cantDigitos below
     * 1 makes the repetition range invalid, and Pattern.compile then throws.
     */
    private static boolean validarNroTarjeta(String nroTarjeta, TipoCodificacion tipoCodificacion, int cantDigitos) {
        boolean esValido = false;

        if (tipoCodificacion == TipoCodificacion.ASCII_DIG_HEX) {
            Pattern patron = Pattern.compile("^[0-9A-Fa-f]{1," + cantDigitos + "}$");
            Matcher matcher = patron.matcher(nroTarjeta);
            esValido = matcher.matches();
        } else if (tipoCodificacion == TipoCodificacion.ASCII_DIG_DEC) {
            Pattern patron = Pattern.compile("^[0-9]{1," + cantDigitos + "}$");
            Matcher matcher = patron.matcher(nroTarjeta);
            esValido = matcher.matches();
        }
        return esValido;
    }

}
