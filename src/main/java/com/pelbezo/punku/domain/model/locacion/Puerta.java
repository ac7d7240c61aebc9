/*
 * Models a door record in the "puertas" table, which ORMLite maps from the annotated fields. Each
 * door belongs to a Locacion and holds a Bluetooth address and key, a Modo, and two inputs and two
 * outputs. Each input or output has a function, a channel code and a time. The door also keeps a
 * numeric sync state and device details. The public setters check their argument and throw
 * IllegalArgumentException with a localized message taken from PunkuApplication's context, while
 * validate() gathers messages for missing values instead of throwing. Every constructor starts the
 * door as not synchronized.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "puertas")
public class Puerta extends Entity {

    public static final String ID = "_id";
    public static final String LOCACION_ID = "locacion_id";
    public static final String NOMBRE = "nombre";
    public static final String CLAVE_BLUETOOTH = "clave_bluetooth";
    public static final String DIRECCION_MAC = "direccion_mac";
    public static final String MODO_ID = "modo_id";
    public static final String ENTRADA1_FUNCION_ID = "entrada1_funcion_id";
    public static final String ENTRADA2_FUNCION_ID = "entrada2_funcion_id";
    public static final String SALIDA1_FUNCION_ID = "salida1_funcion_id";
    public static final String SALIDA2_FUNCION_ID = "salida2_funcion_id";
    public static final String ENTRADA1_CANAL = "entrada1_canal";
    public static final String ENTRADA2_CANAL = "entrada2_canal";
    public static final String SALIDA1_CANAL = "salida1_canal";
    public static final String SALIDA2_CANAL = "salida2_canal";
    public static final String ENTRADA1_TIEMPO = "entrada1_tiempo";
    public static final String ENTRADA2_TIEMPO = "entrada2_tiempo";
    public static final String SALIDA1_TIEMPO = "salida1_tiempo";
    public static final String SALIDA2_TIEMPO = "salida2_tiempo";
    public static final String ESTADO = "estado";
    public static final String MODELO_EQUIPO = "modelo_equipo";
    public static final String VERSION_FIRMWARE = "version_firmware";
    public static final String VERSION_HARDWARE = "version_hardware";
    public static final String PRIMER_REGISTRO = "primer_registro";
    public static final String OFFSET = "offset";
    public static final String ULTIMA_EXPORTACION = "ultima_exportacion";

    /**
     * Generated by the database on insert, so a door that has not been saved keeps the int default
     * of 0.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private int id;
    /**
     * Required owner; foreignAutoRefresh makes ORMLite load the whole Locacion row whenever a
     * Puerta is read, not just its id.
     */
    @DatabaseField(canBeNull = false, columnName = LOCACION_ID, foreign = true, foreignAutoRefresh = true)
    private Locacion locacion;
    @DatabaseField(canBeNull = true, columnName = NOMBRE, index = true)
    private String nombre;
    @DatabaseField(canBeNull = true, columnName = DIRECCION_MAC, index = true)
    private String direccionMAC;
    @DatabaseField(canBeNull = true, columnName = CLAVE_BLUETOOTH)
    private String claveBluetooth;
    /**
     * Auto-refreshed like locacion; setModo only accepts a Modo that already has a positive id.
     */
    @DatabaseField(canBeNull = true, columnName = MODO_ID, foreign = true, foreignAutoRefresh = true)
    private Modo modo;
    /**
     * The two input functions and, below, the two output functions are separate foreign keys, one
     * per physical slot, each auto-refreshed on read.
     */
    @DatabaseField(canBeNull = true, columnName = ENTRADA1_FUNCION_ID, foreign = true, foreignAutoRefresh = true)
    private FuncionEntrada entrada1Funcion;
    @DatabaseField(canBeNull = true, columnName = ENTRADA2_FUNCION_ID, foreign = true, foreignAutoRefresh = true)
    private FuncionEntrada entrada2Funcion;
    @DatabaseField(canBeNull = true, columnName = SALIDA1_FUNCION_ID, foreign = true, foreignAutoRefresh = true)
    private FuncionSalida salida1Funcion;
    @DatabaseField(canBeNull = true, columnName = SALIDA2_FUNCION_ID, foreign = true, foreignAutoRefresh = true)
    private FuncionSalida salida2Funcion;
    /**
     * Channel codes as validated by validarCanales: one character from 0-9, '*' or '#' once set
     * through the setters.
     */
    @DatabaseField(canBeNull = true, columnName = ENTRADA1_CANAL)
    private String entrada1Canal;
    @DatabaseField(canBeNull = true, columnName = ENTRADA2_CANAL)
    private String entrada2Canal;
    @DatabaseField(canBeNull = true, columnName = SALIDA1_CANAL)
    private String salida1Canal;
    @DatabaseField(canBeNull = true, columnName = SALIDA2_CANAL)
    private String salida2Canal;
    /**
     * Times in tenths of a unit, as produced by the string setters: 25 means 2.5. The setters keep
     * them within 0..600.
     */
    @DatabaseField(canBeNull = true, columnName = ENTRADA1_TIEMPO)
    private int entrada1Tiempo;
    @DatabaseField(canBeNull = true, columnName = ENTRADA2_TIEMPO)
    private int entrada2Tiempo;
    @DatabaseField(canBeNull = true, columnName = SALIDA1_TIEMPO)
    private int salida1Tiempo;
    @DatabaseField(canBeNull = true, columnName = SALIDA2_TIEMPO)
    private int salida2Tiempo;
    /**
     * Holds EstadoPuerta.getNroEstado() rather than the enum, and getEstado() maps it back.
     */
    @DatabaseField(canBeNull = true, columnName = ESTADO)
    private int estado;

    @DatabaseField(canBeNull = true, columnName = MODELO_EQUIPO)
    private String modeloEquipo;
    @DatabaseField(canBeNull = true, columnName = VERSION_FIRMWARE)
    private String versionFirmware;
    @DatabaseField(canBeNull = true, columnName = VERSION_HARDWARE)
    private String versionHardware;
    @DatabaseField(canBeNull = true, columnName = PRIMER_REGISTRO)
    private int primerRegistro;
    @DatabaseField(canBeNull = true, columnName = OFFSET)
    private int offset;
    @DatabaseField(canBeNull = true, columnName = ULTIMA_EXPORTACION)
    private int ultimaExportacion;

    /**
     * No-argument constructor used by ORMLite when it builds rows from the database; it only sets
     * the initial unsynchronized state.
     */
    Puerta() {
        estado = EstadoPuerta.NO_SINCRONIZADA.getNroEstado();
    }

    /**
     * Attaches the location without the checks that setLocacion applies.
     */
    public Puerta(Locacion locacion) {
        this();
        this.locacion = locacion;
    }

    /*
     * Constructor para nuevas puertas
     */
    public Puerta(String nombre, String direccionMAC, String claveBlueTooth, Locacion locacion) {
        // Both checks run before any field is assigned, so a failed construction leaves no partly
        // built object. The location must already be saved (positive id). The MAC and key are
        // stored as given, without the four-digit rule of setClaveBluetooth.
        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_NombreRequerido));
        if (locacion == null || locacion.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_LocacionRequerida));

        this.nombre = nombre;
        this.direccionMAC = direccionMAC;
        this.claveBluetooth = claveBlueTooth;
        this.estado = EstadoPuerta.NO_SINCRONIZADA.getNroEstado();
        this.locacion = locacion;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Appends one localized message to the inherited validationResults list for each failed check
     * and returns that same list. Each input and output slot is checked for function, channel and
     * time in turn. Both inputs share the same message keys, and so do both outputs, so two empty
     * input channels add the same text twice.
     */
    @Override
    public List<String> validate() {
        if (!DomainObjectUtils.textHasContent(nombre)) {
            validationResults.add(PunkuApplication.getContext().getString(R.string.puerta_validation_NombreRequerido));
        }
        if (!DomainObjectUtils.textHasContent(claveBluetooth)) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_ClaveBluetoothRequerida));
        }
        if (modo == null || modo.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(R.string.puerta_validation_ModoRequerido));
        }

        if (entrada1Funcion == null || entrada1Funcion.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionEntradaRequerida));
        }
        if (!DomainObjectUtils.textHasContent(entrada1Canal)) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_CanalEntradaRequerido));
        }
        // The time fields are ints, so the check runs on their decimal text, e.g. "0" for an unset
        // time.
        if (!DomainObjectUtils.textHasContent(String.valueOf(entrada1Tiempo))) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_TiempoEntradaRequerido));
        }
        if (entrada2Funcion == null || entrada2Funcion.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionEntradaRequerida));
        }
        if (!DomainObjectUtils.textHasContent(entrada2Canal)) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_CanalEntradaRequerido));
        }
        if (!DomainObjectUtils.textHasContent(String.valueOf(entrada2Tiempo))) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_TiempoEntradaRequerido));
        }

        if (salida1Funcion == null || salida1Funcion.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionSalidaRequerida));
        }
        if (!DomainObjectUtils.textHasContent(salida1Canal)) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_CanalSalidaRequerido));
        }
        if (!DomainObjectUtils.textHasContent(String.valueOf(salida1Tiempo))) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_TiempoSalidaRequerido));
        }

        if (salida2Funcion == null || salida2Funcion.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionSalidaRequerida));
        }
        if (!DomainObjectUtils.textHasContent(salida2Canal)) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_CanalSalidaRequerido));
        }
        if (!DomainObjectUtils.textHasContent(String.valueOf(salida2Tiempo))) {
            validationResults.add(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_TiempoSalidaRequerido));
        }

        if (locacion == null || locacion.getId() <= 0) {
            validationResults.add(PunkuApplication.getContext().getString(R.string.puerta_validation_LocacionRequerida));
        }
        return this.validationResults;
    }

    /**
     * Builds the pattern on each call: one to cantDigitos characters, each a digit, '*' or '#'.
     * With cantDigitos 1, "7", "*" and "#" match, while "12" and "" do not.
     */
    private static boolean validarCanales(String canal, int cantDigitos) {
        Pattern canalPattern = Pattern.compile("^[0-9*#]{1," + cantDigitos + "}$");
        return canalPattern.matcher(canal).matches();
    }

    /**
     * Range in stored tenths: 0 to 600 means 0.0 to 60.0 in the value the caller typed.
     */
    private static boolean validarTiempos(int tiempo) {
        return (tiempo >= 0 && tiempo <= 600);
    }

    public Locacion getLocacion() {
        return locacion;
    }

    public String getNombre() {
        return nombre;
    }

    public String getClaveBluetooth() {
        return claveBluetooth;
    }

    public String getDireccionMAC() {
        return direccionMAC;
    }

    public Modo getModo() {
        return modo;
    }

    public FuncionEntrada getEntrada1Funcion() {
        return entrada1Funcion;
    }

    public FuncionEntrada getEntrada2Funcion() {
        return entrada2Funcion;
    }

    public FuncionSalida getSalida1Funcion() {
        return salida1Funcion;
    }

    public FuncionSalida getSalida2Funcion() {
        return salida2Funcion;
    }

    public String getEntrada1Canal() {
        return entrada1Canal;
    }

    public String getEntrada2Canal() {
        return entrada2Canal;
    }

    public String getSalida1Canal() {
        return salida1Canal;
    }

    public String getSalida2Canal() {
        return salida2Canal;
    }

    public int getEntrada1Tiempo() {
        return entrada1Tiempo;
    }

    public int getEntrada2Tiempo() {
        return entrada2Tiempo;
    }

    public int getSalida1Tiempo() {
        return salida1Tiempo;
    }

    public int getSalida2Tiempo() {
        return salida2Tiempo;
    }

    /**
     * Same rule as the constructor: null or an unsaved Locacion (id 0 or less) is rejected and the
     * current one is kept.
     */
    public void setLocacion(Locacion locacion) {
        if (locacion == null || locacion.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_LocacionRequerida));

        this.locacion = locacion;
    }

    public void setNombre(String nombre) {
        if (!DomainObjectUtils.textHasContent(nombre))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_NombreRequerido));

        this.nombre = nombre;
    }

    /**
     * Two stages with different messages: missing text first, then the format, which must be
     * exactly four decimal digits.
     */
    public void setClaveBluetooth(String claveBluetooth) {
        if (!DomainObjectUtils.textHasContent(claveBluetooth))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_ClaveBluetoothRequerida));

        if (!validarClaveBluetooth(claveBluetooth, 4))
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_ClaveBluetoothNoValida));

        this.claveBluetooth = claveBluetooth;
    }

    public void setDireccionMAC(String direccionMAC) {
        this.direccionMAC = direccionMAC;
    }

    /**
     * The function setters below follow the same rule as this one: the argument must be non-null
     * with a positive id, otherwise the field is left unchanged and the exception carries the
     * slot's message.
     */
    public void setModo(Modo modo) {
        if (modo == null || modo.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_ModoRequerido));

        this.modo = modo;
    }

    public void setEntrada1Funcion(FuncionEntrada funcionEntrada) {
        if (funcionEntrada == null || funcionEntrada.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionEntradaRequerida));

        this.entrada1Funcion = funcionEntrada;
    }

    public void setEntrada2Funcion(FuncionEntrada funcionEntrada) {
        if (funcionEntrada == null || funcionEntrada.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionEntradaRequerida));

        this.entrada2Funcion = funcionEntrada;
    }

    public void setSalida1Funcion(FuncionSalida funcionSalida) {
        if (funcionSalida == null || funcionSalida.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionSalidaRequerida));

        this.salida1Funcion = funcionSalida;
    }

    public void setSalida2Funcion(FuncionSalida funcionSalida) {
        if (funcionSalida == null || funcionSalida.getId() <= 0)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.puerta_validation_FuncionSalidaRequerida));

        this.salida2Funcion = funcionSalida;
    }

    /**
     * Input the content check rejects is ignored rather than refused, so the stored channel stays
     * as it was. Non-empty input must pass validarCanales with a one-character limit.
     */
    public void setEntrada1Canal(String entradaCanal) {
        if (DomainObjectUtils.textHasContent(entradaCanal)) {
            if (!validarCanales(entradaCanal, 1)) {
                String message = PunkuApplication.getContext().getString(
                        R.string.puerta_validation_CanalEntradaNoValido);
                throw new IllegalArgumentException(message);
            }

            this.entrada1Canal = entradaCanal;
        }
    }

    public void setEntrada2Canal(String entradaCanal) {
        if (DomainObjectUtils.textHasContent(entradaCanal)) {
            if (!validarCanales(entradaCanal, 1)) {
                String message = PunkuApplication.getContext().getString(
                        R.string.puerta_validation_CanalEntradaNoValido);
                throw new IllegalArgumentException(message);
            }

            this.entrada2Canal = entradaCanal;
        }
    }

    /**
     * Output channels follow the input rule but report the output-specific invalid-channel
     * message.
     */
    public void setSalida1Canal(String salidaCanal) {
        if (DomainObjectUtils.textHasContent(salidaCanal)) {
            if (!validarCanales(salidaCanal, 1)) {
                String message = PunkuApplication.getContext().getString(R.string.puerta_validation_CanalSalidaNoValido);
                throw new IllegalArgumentException(message);
            }

            this.salida1Canal = salidaCanal;
        }
    }

    public void setSalida2Canal(String salidaCanal) {
        if (DomainObjectUtils.textHasContent(salidaCanal)) {
            if (!validarCanales(salidaCanal, 1)) {
                String message = PunkuApplication.getContext().getString(R.string.puerta_validation_CanalSalidaNoValido);
                throw new IllegalArgumentException(message);
            }

            this.salida2Canal = salidaCanal;
        }
    }

    // Los tiempos se guardan multiplicados por 10 (un decimal de precisión)
    public void setEntrada1Tiempo(String entradaTiempo) {
        // Parses the text, rounds it to one decimal, then stores it times ten. For example "2.5"
        // becomes 25, and "75" becomes 750, which validarTiempos rejects.
        try {
            // Runs on the String.valueOf of the argument rather than the argument itself; it
            // throws the generic invalid-value message.
            if (!DomainObjectUtils.textHasContent(String.valueOf(entradaTiempo)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.validation_ValorNoValido));

            Float f = Float.parseFloat(entradaTiempo);
            // The "0.0" pattern keeps exactly one fraction digit using DecimalFormat's default
            // half-even rounding. It writes the default locale's decimal separator, which the
            // replace turns from ',' into '.' so that Float.parseFloat can read it back.
            DecimalFormat df = new DecimalFormat("0.0");
            df.setMaximumFractionDigits(1);
            f = Float.parseFloat(df.format(f).replace(",", "."));

            // The (int) cast truncates toward zero after scaling. The same product is computed
            // again for storage, so the checked value and the stored value match.
            if (!validarTiempos((int) (f * 10)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.puerta_validation_TiempoEntradaNoValido));

            this.entrada1Tiempo = (int) (f * 10);
        } catch (NumberFormatException e) {
            // Turns any parse failure into the generic invalid-value message. The range exception
            // above is not a NumberFormatException, so it passes through with its own message.
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.validation_ValorNoValido));
        }
    }

    /**
     * Same steps as setEntrada1Tiempo, storing into the second input.
     */
    public void setEntrada2Tiempo(String entradaTiempo) {
        try {
            if (!DomainObjectUtils.textHasContent(String.valueOf(entradaTiempo)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.validation_ValorNoValido));

            Float f = Float.parseFloat(entradaTiempo);
            DecimalFormat df = new DecimalFormat("0.0");
            df.setMaximumFractionDigits(1);
            f = Float.parseFloat(df.format(f).replace(",", "."));

            if (!validarTiempos((int) (f * 10)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.puerta_validation_TiempoEntradaNoValido));

            this.entrada2Tiempo = (int) (f * 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.validation_ValorNoValido));
        }
    }

    /**
     * Same parse, round and scale steps as the input setters, but an out-of-range value reports
     * the output-specific message.
     */
    public void setSalida1Tiempo(String salidaTiempo) {
        try {
            if (!DomainObjectUtils.textHasContent(String.valueOf(salidaTiempo)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.validation_ValorNoValido));

            Float f = Float.parseFloat(salidaTiempo);
            DecimalFormat df = new DecimalFormat("0.0");
            df.setMaximumFractionDigits(1);
            f = Float.parseFloat(df.format(f).replace(",", "."));

            if (!validarTiempos((int) (f * 10)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.puerta_validation_TiempoSalidaNoValido));

            this.salida1Tiempo = (int) (f * 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.validation_ValorNoValido));
        }
    }

    /**
     * Identical to setSalida1Tiempo for the second output.
     */
    public void setSalida2Tiempo(String salidaTiempo) {
        try {
            if (!DomainObjectUtils.textHasContent(String.valueOf(salidaTiempo)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.validation_ValorNoValido));

            Float f = Float.parseFloat(salidaTiempo);
            DecimalFormat df = new DecimalFormat("0.0");
            df.setMaximumFractionDigits(1);
            f = Float.parseFloat(df.format(f).replace(",", "."));

            if (!validarTiempos((int) (f * 10)))
                throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                        R.string.puerta_validation_TiempoSalidaNoValido));

            this.salida2Tiempo = (int) (f * 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(
                    R.string.validation_ValorNoValido));
        }
    }

    /**
     * Exactly cantDigitos decimal digits and nothing else. With 4, "0123" matches, while "123",
     * "12a4" and "12345" do not.
     */
    private static boolean validarClaveBluetooth(String claveBlueTooth, int cantDigitos) {
        Pattern decPattern = Pattern.compile("^[0-9]{" + cantDigitos + "}$");
        return decPattern.matcher(claveBlueTooth).matches();
    }

    /**
     * Linear search over EstadoPuerta.values() for the stored number. It returns null when no
     * constant has that number, and estaSincronizada then reports false.
     */
    public EstadoPuerta getEstado() {
        EstadoPuerta estadoPuerta = null;
        for (EstadoPuerta valor : EstadoPuerta.values()) {
            if (valor.getNroEstado() == estado) {
                estadoPuerta = valor;
                break;
            }
        }
        return estadoPuerta;
    }

    /**
     * Only these two methods and the constructors write estado, so it always holds one of these
     * two numbers unless the database row holds another.
     */
    public void setSincronizada() {
        this.estado = EstadoPuerta.SINCRONIZADA.getNroEstado();
    }
    
    public void setNoSincronizada() {
        this.estado = EstadoPuerta.NO_SINCRONIZADA.getNroEstado();
    }
    
    /**
     * Compares with == because enum constants are singletons.
     */
    public boolean estaSincronizada() {
        return (getEstado() == EstadoPuerta.SINCRONIZADA);
    }

    /**
     * These three ints are plain stored values with no checks here: any int, negatives included,
     * is accepted and saved as is.
     */
    public int getPrimerRegistro() {
        return primerRegistro;
    }

    public void setPrimerRegistro(int primerRegistro) {
        this.primerRegistro = primerRegistro;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getUltimaExportacion() {
        return ultimaExportacion;
    }

    public void setUltimaExportacion(int ultimaExportacion) {
        this.ultimaExportacion = ultimaExportacion;
    }
}
