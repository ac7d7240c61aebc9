/*
 * Declares the application-level operations for locations, their people, doors, access records and
 * configuration: adding with duplicate checks, updating, removing, lookups by id or by filter,
 * state checks and counts. Person–door links are handled one pair at a time through
 * addNewPersonaPuerta, removePersonaPuerta and checkPersonaPuerta, or in bulk through
 * selectPuertas and selectPersonas. Technology types, modes, and input and output functions only
 * have find methods here, and Configuracion can only be added or looked up by clave.
 */
package com.pelbezo.punku.application;

import com.pelbezo.punku.domain.model.estado.Estado;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.locacion.Configuracion;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.PersonaPuerta;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.domain.model.locacion.RegistroTemporal;
import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;

import java.util.List;

public interface LocacionService {

    public Locacion addNewLocacion(Locacion locacion);

    public Registro addNewRegistro(Registro registro);

    /**
     * In LocacionServiceImpl a null list throws, while an empty list is accepted and stores
     * nothing.
     */
    public void addNewRegistrosTemporales(List<RegistroTemporal> registrosTemporales);

    public Persona addNewPersona(Persona persona);

    public Puerta addNewPuerta(Puerta puerta);

    public Configuracion addNewConfiguracion(Configuracion configuracion);

    public PersonaPuerta addNewPersonaPuerta(int idPersona, int idPuerta);

    public void updateLocacion(Locacion locacion);

    public void updatePersona(Persona persona);

    public void updatePuerta(Puerta puerta);

    public void removeLocacion(Locacion locacion);

    public void removePersona(Persona persona);

    public void removePersonas(Locacion locacion);

    public void removePuerta(Puerta puerta);

    public void removePuertas(Locacion locacion);

    public void removePersonaPuerta(int idPersona, int idPuerta);

    public void removeRegistros();

    public void removeRegistrosByPuerta(int idPuerta);

    public void removeRegistrosByFecha(int fechaDesde, int fechaHasta);

    public void removeRegistrosByPuertaYFecha(int idPuerta, int fechaDesde, int fechaHasta);

    /*   FindRepository   */

    public Locacion findLocacion(int id);

    public Registro findRegistro(int id);

    public Persona  findPersona(int id);

    public Puerta findPuerta(int id);

    public TipoTecnologia findTipoTecnologia(int id);

    public Modo findModo(int id);

    public FuncionEntrada findFuncionEntrada(int id);

    public FuncionSalida findFuncionSalida(int id);

    public Configuracion findConfiguracionByClave(String clave);

    public List<Locacion> findLocaciones();

    /**
     * LocacionServiceImpl passes offset, count and strFind to the repository unchanged, and
     * returns null rather than a list when idLocacion matches no location.
     */
    public List<Persona> findPersonasByLocacionDinamico(int idLocacion, int offset, int count, String strFind);

    public List<Puerta> findPuertasByLocacionDinamico(int idLocacion, int offset, int count, String strFind);

    public List<Registro> findRegistrosByPuertaDinamico(int idPuerta, int offset, int count, String strFind);

    public List<Registro> findRegistrosByPuertaAndFecha(int idPuerta, int fechaDesde, int fechaHasta);

    public List<Puerta> findPuertasByPersonaId(int id);

    /**
     * LocacionServiceImpl returns either a non-empty list or null, never an empty list.
     */
    public List<String> findTarjetasByPuerta(int id);

    public List<TipoTecnologia> findTiposTecnologia();

    public List<Modo> findModos();

    public List<FuncionEntrada> findFuncionesEntrada();

    public List<FuncionSalida> findFuncionesSalida();

    /**
     * Declared as the Boolean wrapper, but LocacionServiceImpl always yields true or false, never
     * null.
     */
    public Boolean checkPersonaPuerta(int idPersona, int idPuerta);

    /**
     * In LocacionServiceImpl each state method merges two repository checks into one Estado and
     * yields Estado.ERR for a null argument.
     */
    public Estado getPersonaState(Persona persona);

    public Estado getPuertaState(Puerta puerta);

    public Estado getLocacionState(Locacion locacion);

    /**
     * When seleccionAbsoluta is true, LocacionServiceImpl asks the repository to add links for
     * this persona in bulk, and when it is false, to remove them; a null persona throws.
     */
    public void selectPuertas(Persona persona, boolean seleccionAbsoluta);

    public void selectPersonas(Puerta puerta, boolean seleccionAbsoluta);

    public long getCountLocaciones();

    public long getCountPersonas();

    public long getCountPuertas();

    public long getCountRegistros();
}
