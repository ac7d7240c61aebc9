/*
 * Implements LocacionService on top of five repositories, all built by the constructor over one
 * shared PunkuDBHelper. Most add methods reject null with IllegalArgumentException, then ask the
 * repository for a clashing entity and throw UnsupportedOperationException before storing
 * anything. Update methods repeat those clash checks but let an entity match itself. Id-based
 * operations resolve the parent entity first, then return null or do nothing when it is missing.
 * State methods merge two repository-reported Estado values into one code, and every error message
 * is read from string resources through PunkuApplication's context.
 */
package com.pelbezo.punku.application.impl;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.estado.Estado;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntradaRepository;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalidaRepository;
import com.pelbezo.punku.domain.model.locacion.Configuracion;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.LocacionRepository;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.PersonaPuerta;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.domain.model.locacion.RegistroTemporal;
import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.domain.model.modo.ModoRepository;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologiaRepository;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.FuncionEntradaRepositoryImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.FuncionSalidaRepositoryImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.LocacionRepositoryImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.ModoRepositoryImpl;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.infrastructure.persistence.ormlite.TipoTecnologiaRepositoryImpl;

import java.util.List;

public class LocacionServiceImpl implements LocacionService {

    /**
     * Serves locations, people, doors, records, person–door links and configuration; the other
     * four repositories back only the catalog find and findAll calls.
     */
    private final LocacionRepository locacionRepository;

    private final TipoTecnologiaRepository tipoTecnologiaRepository;

    private final ModoRepository modoRepository;

    private final FuncionEntradaRepository funcionEntradaRepository;

    private final FuncionSalidaRepository funcionSalidaRepository;

    /**
     * A null helper throws before any repository is built. Because the message is read through
     * PunkuApplication.getContext(), that context has to be set up before a service is
     * constructed.
     */
    public LocacionServiceImpl(PunkuDBHelper punkuDBHelper){
        if(punkuDBHelper == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.warning_ContextoNulo));

        this.locacionRepository = new LocacionRepositoryImpl(punkuDBHelper);
        this.tipoTecnologiaRepository = new TipoTecnologiaRepositoryImpl(punkuDBHelper);
        this.modoRepository = new ModoRepositoryImpl(punkuDBHelper);
        this.funcionEntradaRepository = new FuncionEntradaRepositoryImpl(punkuDBHelper);
        this.funcionSalidaRepository = new FuncionSalidaRepositoryImpl(punkuDBHelper);
    }

    /**
     * Configuration keys are unique: an existing row with the same clave blocks the insert. The
     * method returns the argument object itself, not a re-read copy.
     */
    public Configuracion addNewConfiguracion(Configuracion configuracion){
        if(configuracion == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.config_warning_NoSePuedeAgregarEntidadNula));

        Configuracion configuracionBD = locacionRepository.findConfiguracionByClave(configuracion.getClave());

        if(configuracionBD != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.config_validation_ClaveDuplicada));

        locacionRepository.storeConfiguracion(configuracion);

        return configuracion;
    }

    /**
     * Location names are unique across all locations; a match on nombre aborts before store is
     * called.
     */
    public Locacion addNewLocacion(Locacion locacion){
        if(locacion == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.locacion_warning_NoSePuedeAgregarEntidadNula));

        if(locacionRepository.findLocacionByNombre(locacion.getNombre()) != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.locacion_validation_NombreDuplicado));

        // The same store call also saves existing locations in updateLocacion.
        locacionRepository.store(locacion);

        return  locacion;
    }

    /**
     * Allows at most one record per door and event date. For example, a second record from the
     * same puerta with an equal fechaEvento finds the first one and is rejected.
     */
    public Registro addNewRegistro(Registro registro){
        if(registro == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.registro_warning_NoSePuedeAgregarEntidadNula));

        Registro registroBD = locacionRepository.findRegistroByPuertaAndFecha(registro.getPuerta(),registro.getFechaEvento());

        if(registroBD != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.registro_validation_FechaDuplicada));

        locacionRepository.storeRegistro(registro);

        return registro;
    }

    /**
     * Unlike addNewRegistro, the temporary records get no duplicate check: a non-empty list goes
     * to the repository in one call.
     */
    public void addNewRegistrosTemporales(List<RegistroTemporal> listaRegistrosTemporales){
        if(listaRegistrosTemporales == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.registro_warning_NoSePuedeAgregarEntidadNula));

        if(!listaRegistrosTemporales.isEmpty())
            locacionRepository.storeRegistrosTemporales(listaRegistrosTemporales);
    }

    /**
     * Card numbers are unique within a location, not globally, so the same nroTarjeta in two
     * locations passes. The persona must carry a locacion, since its id is read for the check.
     */
    public Persona addNewPersona(Persona persona){
        if(persona == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.persona_warning_NoSePuedeAgregarEntidadNula));

        Persona personaBD = locacionRepository.findPersonaByNroTarjetaAndLocacionId(persona.getNroTarjeta(), persona.getLocacion().getId());

        if(personaBD != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.persona_validation_NroTarjetaDuplicado));

        locacionRepository.storePersona(persona);

        return persona;
    }

    /**
     * Door name and MAC address must each be unique within the door's location. The name is
     * checked first, so a door that clashes on both reports the duplicate name.
     */
    public Puerta addNewPuerta(Puerta puerta){
        if(puerta == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.puerta_warning_NoSePuedeAgregarEntidadNula));

        if(locacionRepository.findPuertaByNombreAndLocacionId(puerta.getNombre(), puerta.getLocacion().getId()) != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.puerta_validation_NombreDuplicado));

        if(locacionRepository.findPuertaByDireccionMACAndLocacionId(puerta.getDireccionMAC(), puerta.getLocacion().getId()) != null)
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.puerta_validation_DireccionFisicaDuplicada));

        locacionRepository.storePuerta(puerta);

        return puerta;
    }

    /**
     * Both lookups run before either null check, so a missing persona is reported ahead of a
     * missing puerta. No test for an existing link is made here; checkPersonaPuerta performs that
     * test.
     */
    public PersonaPuerta addNewPersonaPuerta(int idPersona,int idPuerta){

        Persona persona = findPersona(idPersona);
        Puerta puerta = findPuerta(idPuerta);

        if(persona == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.persona_warning_EntidadInexistente));

        if(puerta == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.puerta_warning_EntidadInexistente));

        PersonaPuerta personaPuerta = new PersonaPuerta(persona,puerta);

        locacionRepository.addPersonaPuerta(personaPuerta);

        return personaPuerta;
    }

    /**
     * The duplicate test excludes the location itself through equals. Saving a location whose name
     * is unchanged succeeds, while taking another location's name throws.
     */
    public void updateLocacion(Locacion locacion){
        Locacion locacionBD = locacionRepository.findLocacionByNombre(locacion.getNombre());

        if(locacionBD != null && !locacionBD.equals(locacion))
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.locacion_validation_NombreDuplicado));

        locacionRepository.store(locacion);
    }

    /**
     * Follows the same self-excluding rule as updateLocacion, applied to nroTarjeta within the
     * persona's location.
     */
    public void updatePersona(Persona persona){
        Persona personaBD = locacionRepository.findPersonaByNroTarjetaAndLocacionId(persona.getNroTarjeta(), persona.getLocacion().getId());

        if(personaBD != null && !personaBD.equals(persona))
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.persona_validation_NroTarjetaDuplicado));

        locacionRepository.storePersona(persona);
    }


    /**
     * Runs both clash checks of addNewPuerta, each allowing the door to match itself; puertaBD is
     * reused for the second query.
     */
    public void updatePuerta(Puerta puerta){

        Puerta puertaBD = locacionRepository.findPuertaByNombreAndLocacionId(puerta.getNombre(), puerta.getLocacion().getId());

        if(puertaBD != null && !puertaBD.equals(puerta))
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.puerta_validation_NombreDuplicado));

        puertaBD = locacionRepository.findPuertaByDireccionMACAndLocacionId(puerta.getDireccionMAC(), puerta.getLocacion().getId());

        if(puertaBD != null && !puertaBD.equals(puerta))
            throw new UnsupportedOperationException(PunkuApplication.getContext().getString(R.string.puerta_validation_DireccionFisicaDuplicada));

        locacionRepository.storePuerta(puerta);
    }

    /**
     * Removals of single entities and of all persons or doors of a location are delegated
     * directly, with no checks in this layer.
     */
    public void removeLocacion(Locacion locacion){
        locacionRepository.remove(locacion);
    }

    public void removePersona(Persona persona){
        locacionRepository.removePersona(persona);
    }

    public void removePersonas(Locacion locacion){
        locacionRepository.removePersonas(locacion);
    }

    public void removePuerta(Puerta puerta){
        locacionRepository.removePuerta(puerta);
    }

    public void removePuertas(Locacion locacion){
        locacionRepository.removePuertas(locacion);
    }


    /**
     * A missing link is ignored, so removing a pairing that does not exist is a no-op rather than
     * an error.
     */
    public void removePersonaPuerta(int idPersona,int idPuerta){

        PersonaPuerta personaPuerta = locacionRepository.findPersonaPuerta(idPersona, idPuerta);

        if(personaPuerta != null)
            locacionRepository.removePersonaPuerta(personaPuerta);
    }

    public void removeRegistros(){
        locacionRepository.removeRegistros();
    }

    /**
     * An unknown door id does nothing. Otherwise the resolved Puerta entity, not the id, is passed
     * on.
     */
    public void removeRegistrosByPuerta(int idPuerta){

        Puerta puerta = locacionRepository.findPuerta(idPuerta);

        if(puerta != null)
            locacionRepository.removeRegistrosByPuerta(puerta);
    }

    /**
     * The int date bounds are passed through unchanged; how the range is matched is left to the
     * repository.
     */
    public void removeRegistrosByFecha(int fechaDesde, int fechaHasta){
        locacionRepository.removeRegistrosByFecha(fechaDesde,fechaHasta);
    }

    /**
     * Combines the door lookup of removeRegistrosByPuerta with the date range of
     * removeRegistrosByFecha.
     */
    public void removeRegistrosByPuertaYFecha(int idPuerta,int fechaDesde, int fechaHasta){
        Puerta puerta = locacionRepository.findPuerta(idPuerta);

        if(puerta != null)
            locacionRepository.removeRegistrosByPuertaYFecha(puerta, fechaDesde, fechaHasta);
    }



    /*   findRepository   */




    public List<Locacion> findLocaciones(){
        return locacionRepository.findAll();
    }

    /**
     * Returns null, not an empty list, when idLocacion matches no location, so callers have to
     * tell "no location" apart from "no matches". offset, count and strFind pass through
     * untouched.
     */
    public List<Persona> findPersonasByLocacionDinamico(int idLocacion, int offset, int count, String strFind){

        Locacion locacion = findLocacion(idLocacion);

        return (locacion != null) ? locacionRepository.findPersonasByLocacionDinamico(locacion, offset, count, strFind) : null;
    }

    /**
     * Follows the same null-on-missing-location rule for doors.
     */
    public List<Puerta> findPuertasByLocacionDinamico(int idLocacion, int offset, int count, String strFind){

        Locacion locacion = findLocacion(idLocacion);

        return (locacion != null) ? locacionRepository.findPuertasByLocacionDinamico(locacion, offset, count, strFind) : null;
    }

    /**
     * Follows the same rule keyed on the door. findRegistrosByPuertaAndFecha below does too, and
     * delegates to the repository's findRegistrosByPuertaAndFechas.
     */
    public List<Registro> findRegistrosByPuertaDinamico(int idPuerta, int offset, int count, String strFind){

        Puerta puerta = findPuerta(idPuerta);

        return (puerta != null) ? locacionRepository.findRegistrosByPuertaDinamico(puerta, offset, count, strFind) : null;
    }

    public List<Registro> findRegistrosByPuertaAndFecha(int idPuerta, int fechaDesde, int fechaHasta){

        Puerta puerta = findPuerta(idPuerta);

        return (puerta != null) ? locacionRepository.findRegistrosByPuertaAndFechas(puerta,fechaDesde,fechaHasta) : null;
    }

    /**
     * Returns null when the person id does not resolve; otherwise the repository lists the doors
     * linked to that persona.
     */
    public List<Puerta> findPuertasByPersonaId(int id){

        Persona persona = findPersona(id);

        return (persona != null) ? locacionRepository.findPuertasByPersona(persona) : null;
    }

    /**
     * These plain finds return whatever the repository yields for an unknown id; the lookups above
     * test that result for null.
     */
    public Locacion findLocacion(int id){
        return locacionRepository.find(id);
    }

    public Registro findRegistro(int id){
        return locacionRepository.findRegistro(id);
    }

    public Persona  findPersona(int id){
        return locacionRepository.findPersona(id);
    }

    public Puerta findPuerta(int id){
        return locacionRepository.findPuerta(id);
    }

    public TipoTecnologia findTipoTecnologia(int id){
        return tipoTecnologiaRepository.find(id);
    }

    public Modo findModo(int id){
        return modoRepository.find(id);
    }

    public FuncionEntrada findFuncionEntrada(int id){
        return funcionEntradaRepository.find(id);
    }

    public FuncionSalida findFuncionSalida(int id){
        return funcionSalidaRepository.find(id);
    }

    /**
     * Also used by addNewConfiguracion for its duplicate check.
     */
    public Configuracion findConfiguracionByClave(String clave){
        return locacionRepository.findConfiguracionByClave(clave);
    }

    /**
     * Turns an empty result into null, so callers see either a non-empty list or null; a door with
     * zero cards yields null. Unlike the other door queries, the id goes straight to the
     * repository without resolving the Puerta first.
     */
    public List<String> findTarjetasByPuerta(int id){

        List<String> listaTarjetas =  locacionRepository.findTarjetasByPuertaId(id);

        if(listaTarjetas == null || listaTarjetas.size() <= 0)
            listaTarjetas = null;

        return listaTarjetas;
    }

    public List<TipoTecnologia> findTiposTecnologia(){
        return tipoTecnologiaRepository.findAll();
    }

    public List<Modo> findModos(){
        return modoRepository.findAll();
    }

    public List<FuncionEntrada> findFuncionesEntrada(){
        return funcionEntradaRepository.findAll();
    }

    public List<FuncionSalida> findFuncionesSalida(){
        return funcionSalidaRepository.findAll();
    }

    /**
     * Returns the result of a null comparison, so the Boolean is never null.
     */
    public Boolean checkPersonaPuerta(int idPersona,int idPuerta){
        return locacionRepository.findPersonaPuerta(idPersona,idPuerta) != null;
    }

    /**
     * Merges the doors and people states. The result is OK only when both are OK, a specific code
     * when exactly one fails, and LOCACION_MASSIVE_ERR when both fail. For example, doors not OK
     * with people OK gives LOCACION_PUERTAS_ERR. A null location returns ERR without querying.
     */
    public Estado getLocacionState(Locacion locacion){

        Estado estado;

        if(locacion != null){

            Estado estadoPuertas = locacionRepository.getLocacionStatePuertas(locacion);
            Estado estadoPersonas = locacionRepository.getLocacionStatePersonas(locacion);

            if(estadoPuertas == Estado.OK && estadoPersonas == Estado.OK)
                estado = Estado.OK;
            else if(estadoPuertas != Estado.OK && estadoPersonas == Estado.OK)
                estado = Estado.LOCACION_PUERTAS_ERR;
            else if(estadoPuertas == Estado.OK && estadoPersonas != Estado.OK)
                estado = Estado.LOCACION_PERSONAS_ERR;
            else
                estado = Estado.LOCACION_MASSIVE_ERR;

        }
        else
            estado = Estado.ERR;

        return estado;
    }

    /**
     * Applies the same merge to the card and doors checks: a failing card alone gives
     * PERSONA_TARJETA_ERR, failing doors alone give PERSONA_PUERTAS_ERR, and both together give
     * PERSONA_MASSIVE_ERR.
     */
    public Estado getPersonaState(Persona persona){

        Estado estado;

        if(persona != null){

            Estado estadoTarjeta = locacionRepository.getPersonaStateTarjeta(persona);
            Estado estadoPuertas = locacionRepository.getPersonaStatePuertas(persona);

            if(estadoTarjeta == Estado.OK && estadoPuertas == Estado.OK)
                estado = Estado.OK;
            else if(estadoTarjeta != Estado.OK && estadoPuertas == Estado.OK)
                estado = Estado.PERSONA_TARJETA_ERR;
            else if(estadoTarjeta == Estado.OK && estadoPuertas != Estado.OK)
                estado = Estado.PERSONA_PUERTAS_ERR;
            else
                estado = Estado.PERSONA_MASSIVE_ERR;
        }
        else
            estado = Estado.ERR;

        return estado;
    }

    /**
     * Applies the same merge to the door's Sinc state and its people state; both failing yields
     * PUERTA_MASSIVE_ERR.
     */
    public Estado getPuertaState(Puerta puerta){

        Estado estado;

        if(puerta != null){

            Estado estadoSinc = locacionRepository.getPuertaStateSinc(puerta);
            Estado estadoPersonas = locacionRepository.getPuertaStatePersonas(puerta);

            if(estadoSinc == Estado.OK && estadoPersonas == Estado.OK)
                estado = Estado.OK;
            else if(estadoSinc != Estado.OK && estadoPersonas == Estado.OK)
                estado = Estado.PUERTA_SINC_ERR;
            else if(estadoSinc == Estado.OK && estadoPersonas != Estado.OK)
                estado = Estado.PUERTA_PERSONAS_ERR;
            else
                estado = Estado.PUERTA_MASSIVE_ERR;
        }
        else
            estado = Estado.ERR;

        return estado;
    }

    /**
     * When seleccion is true, the repository adds person–door links for this puerta in bulk; when
     * it is false, it removes them. The null check reuses the null-entity message used when adding
     * a puerta.
     */
    public void selectPersonas(Puerta puerta, boolean seleccion){

        if(puerta == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.puerta_warning_NoSePuedeAgregarEntidadNula));

        if(seleccion)
            locacionRepository.addPersonaPuerta_Personas(puerta);
        else
            locacionRepository.removePersonaPuerta_Personas(puerta);
    }

    /**
     * Mirror of selectPersonas, keyed on the persona.
     */
    public void selectPuertas(Persona persona, boolean seleccion){

        if(persona == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.persona_warning_NoSePuedeAgregarEntidadNula));

        if(seleccion)
            locacionRepository.addPersonaPuerta_Puertas(persona);
        else
            locacionRepository.removePersonaPuerta_Puertas(persona);
    }

    /**
     * Counts are read straight from the repository without any filter.
     */
    public long getCountLocaciones(){
        return locacionRepository.getCountLocaciones();
    }

    public long getCountPersonas(){
        return locacionRepository.getCountPersonas();
    }

    public long getCountPuertas(){
        return locacionRepository.getCountPuertas();
    }

    public long getCountRegistros(){
        return locacionRepository.getCountRegistros();
    }
}
