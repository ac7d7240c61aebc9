/*
 * Storage contract for locations that, besides the generic Repository operations, reaches their
 * doors, persons, person-door links, records and settings. It offers id and key lookups, paged
 * filtered lists, counts, store and remove operations, and status checks that answer with an
 * Estado value.
 */
package com.pelbezo.punku.domain.model.locacion;

import com.pelbezo.punku.domain.Repository;
import com.pelbezo.punku.domain.model.estado.Estado;

import java.util.List;

public interface LocacionRepository extends Repository<Locacion> {

    Puerta findPuerta(int puertaId);
    Persona findPersona(int personaId);
    Configuracion findConfiguracionByClave(String clave);
    Locacion findLocacionByNombre(String nombre);
    /**
     * Paged lists take an offset, a count and a filter string.
     */
    List<Persona> findPersonasByLocacionDinamico(Locacion locacion, int offset, int count, String filtrarPorNombre);
    List<Puerta> findPuertasByLocacionDinamico(Locacion locacion, int offset, int count, String filtrarPorNombre);
    List<Puerta> findPuertasByPersona(Persona persona);
    /**
     * Dates are passed as int values, both for ranges and for single-date lookups.
     */
    List<Registro> findRegistrosByPuertaAndFechas(Puerta puerta, int fechaDesde, int fechaHasta);
    List<Registro> findRegistrosByPuertaDinamico(Puerta puerta, int offset, int count, String filtrarPorNombreYApellido);
    Registro findRegistro(int registroId);
    Registro findRegistroByPuertaAndFecha(Puerta puerta, int fechaRegistro);
    PersonaPuerta findPersonaPuerta(int personaId, int puertaId);
    /**
     * These lookups pair a key (card number, name or direccionMAC) with a location id, so a match
     * is sought within one location.
     */
    Persona findPersonaByNroTarjetaAndLocacionId(String nroTarjeta, int locacionId);
    Puerta findPuertaByNombreAndLocacionId(String nombre, int locacionId);
    Puerta findPuertaByDireccionMACAndLocacionId(String direccionMAC, int locacionId);
    List<String> findTarjetasByPuertaId(int puertaId);
    long getCountLocaciones();
    long getCountPuertas();
    long getCountPersonas();
    long getCountRegistros();

    void storePuerta(Puerta puerta);
    void storePersona(Persona persona);
    /**
     * Person-door links are added from a PersonaPuerta, a Persona or a Puerta; removal below
     * offers the same three forms.
     */
    void addPersonaPuerta(PersonaPuerta personaPuerta);
    void addPersonaPuerta_Puertas(Persona persona);
    void addPersonaPuerta_Personas(Puerta puerta);
    void storeConfiguracion(Configuracion configuracion);
    void storeRegistro(Registro registro);
    void storeRegistros(List<Registro> registros);
    void storeRegistrosTemporales(List<RegistroTemporal> registrosTemporales);

    void removePuerta(Puerta puerta);
    void removePersona(Persona persona);
    void removePersonas(Locacion locacion);
    void removePuertas(Locacion locacion);
    void removePersonaPuerta(PersonaPuerta personaPuerta);
    void removePersonaPuerta_Puertas(Persona persona);
    void removePersonaPuerta_Personas(Puerta puerta);
    void removeRegistrosByPuerta(Puerta puerta);
    /**
     * Records can be removed by door, by date range, by both, or all at once.
     */
    void removeRegistrosByFecha(int fechaDesde, int fechaHasta);
    void removeRegistrosByPuertaYFecha(Puerta puerta, int fechaDesde, int fechaHasta);
    void removeRegistros();

    Estado getLocacionStatePersonas(Locacion locacion);
    Estado getLocacionStatePuertas(Locacion locacion);
    Estado getPuertaStatePersonas(Puerta puerta);
    Estado getPuertaStateSinc(Puerta puerta);
    Estado getPersonaStateTarjeta(Persona persona);
    Estado getPersonaStatePuertas(Persona persona);
}
