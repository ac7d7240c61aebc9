/*
 * Stores and queries locations, their doors, people, person–door links, access records and
 * configuration rows in an Android app's database through ORMLite DAOs taken from PunkuDBHelper in
 * the constructor. Most lookups use QueryBuilder or DeleteBuilder, while the multi-word searches,
 * bulk linking and record staging build raw SQL strings. Most failures are caught, logged, and
 * turned into null, 0 or Estado.ERR. The single-object store methods and remove, removePersona and
 * removePuerta rethrow them as android.database.SQLException instead. Deletes always remove
 * personas_puertas links before the doors or people they point at. The Estado checks derive a
 * location, door or person status from row counts or object fields.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.model.estado.Estado;
import com.pelbezo.punku.domain.model.locacion.Configuracion;
import com.pelbezo.punku.domain.model.locacion.EstadoPuerta;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.LocacionRepository;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.PersonaPuerta;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;
import com.pelbezo.punku.domain.model.locacion.RegistroTemporal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Supplies locacionDao to its RepositoryImpl base through getEntityDao and adds queries for the
 * other six tables it holds DAOs for.
 */
public class LocacionRepositoryImpl extends RepositoryImpl<Locacion> implements LocacionRepository {

    private Dao<Configuracion, Integer> configuracionDao;
    private Dao<Locacion, Integer> locacionDao;
    private Dao<Registro, Integer> registroDao;
    private Dao<RegistroTemporal, Integer> registroTemporalDao;
    private Dao<Persona, Integer> personaDao;
    private Dao<Puerta, Integer> puertaDao;
    private Dao<PersonaPuerta, Integer> personaPuertaDao;

    public LocacionRepositoryImpl(PunkuDBHelper helper) {
        super(helper);
        // The getters run in order inside one try. If one throws, that DAO and every one after it
        // stay null, and the object is still constructed.
        try {
            this.configuracionDao = helper.getConfiguracionDao();
            this.locacionDao = helper.getLocacionDao();
            this.registroDao = helper.getRegistroDao();
            this.registroTemporalDao = helper.getRegistroTemporalDao();
            this.personaDao = helper.getPersonaDao();
            this.puertaDao = helper.getPuertaDao();
            this.personaPuertaDao = helper.getPersonaPuertaDao();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * findAll, findLocacionByNombre and remove go through this rather than the field directly.
     */
    public Dao<Locacion, Integer> getEntityDao() {
        return this.locacionDao;
    }

    /**
     * Sorted by nombre ascending. On a query error the result is null rather than an empty list,
     * so callers must tell the two apart.
     */
    public List<Locacion> findAll() {
        QueryBuilder<Locacion, Integer> qb = getEntityDao().queryBuilder();
        qb.orderBy("nombre", true);
        List<Locacion> result = null;
        try {
            result = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the first row whose clave equals the argument. It returns null both when no row
     * matches and when the query fails.
     */
    public Configuracion findConfiguracionByClave(String clave) {
        Configuracion configuracion = null;
        try {
            QueryBuilder<Configuracion, Integer> configQB = this.configuracionDao.queryBuilder();
            configQB.where().eq("clave", clave);
            configuracion = configQB.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return configuracion;
    }


    /**
     * Exact, case as stored, match on nombre. If several locations share a name, queryForFirst
     * picks one with no defined order.
     */
    public Locacion findLocacionByNombre(String nombre) {
        Locacion result = null;
        try {
            QueryBuilder<Locacion, Integer> locacionQB = getEntityDao().queryBuilder();
            locacionQB.where().eq("nombre", nombre);
            result = locacionQB.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }


    /**
     * createOrUpdate inserts when the id is not yet stored and updates otherwise. A failure is
     * logged and then rethrown unchecked, so callers see it, unlike the find methods.
     */
    public void storeConfiguracion(Configuracion c) {
        try {
            configuracionDao.createOrUpdate(c);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * Same insert-or-update and rethrow pattern as storeConfiguracion, for one access record.
     */
    public void storeRegistro(Registro registro) {
        try {
            registroDao.createOrUpdate(registro);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * Each element is inserted with create, never updated, so passing an already stored Registro
     * adds another row. Failures are only logged.
     */
    public void storeRegistros(final List<Registro> registros) {
        try {
            // callBatchTasks runs every create inside one ORMLite batch call instead of issuing
            // them one by one.
            registroDao.callBatchTasks(new Callable<Object>() {
                public Object call() throws Exception {
                    for (Registro r : registros) {
                        registroDao.create(r);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs in three steps: stage the given rows in registros_temporales, copy every staged row
     * into registros enriched with person data, then empty the staging table. The copy takes all
     * staged rows, not only this call's list. For nombre_persona, SQLite yields NULL from || when
     * nombre is NULL, so COALESCE falls back to apellido alone. "Perez" and "Juan" give "Perez,
     * Juan", and a NULL nombre gives "Perez". Any exception is logged and not rethrown.
     */
    public void storeRegistrosTemporales(final List<RegistroTemporal> registrosTemporales) {
        try {
            // Inserts with create inside one batch call, like storeRegistros. They must be in the
            // staging table before the INSERT … SELECT below reads it.
            registroTemporalDao.callBatchTasks(new Callable<Object>() {
                public Object call() throws Exception {
                    for (RegistroTemporal r : registrosTemporales) {
                        registroTemporalDao.create(r);
                    }
                    return null;
                }
            });
            // Person columns come from the locacion's personas matched by card number, so a card
            // used in another locacion adds no row. Because of the LEFT OUTER
            // JOIN, rows whose card matches nobody are still copied, with those columns left NULL.
            // locacion_id is qualified with registros_temporales because personas has a
            // locacion_id column too.
            registroDao.updateRaw(
                "INSERT INTO registros (" +
                    "fecha_evento, " +
                    "fecha_evento_formato, " +
                    "nombre_evento, " +
                    "nombre_persona, " +
                    "documento_persona, " +
                    "referencia_persona, " +
                    "tarjeta_persona, " +
                    "puerta_id, " +
                    "locacion_id" +
                ") " +
                "SELECT " +
                    "fecha_evento, " +
                    "fecha_evento_formato, " +
                    "nombre_evento, " +
                    "COALESCE(apellido || ', ' || nombre, apellido), " +   // Emula la función nz de MS Access
                    "documento, " +
                    "referencia, " +
                    "tarjeta_persona, " +
                    "puerta_id, " +
                    "registros_temporales.locacion_id " +
                "FROM registros_temporales " +
                "LEFT OUTER JOIN personas ON nro_tarjeta = tarjeta_persona " +
                    "AND personas.locacion_id = registros_temporales.locacion_id"
            );
            // Runs only after the copy succeeded. If the INSERT throws, the staged rows remain and
            // are copied again by the next call. The DELETE has no WHERE, so it clears rows staged
            // by any earlier call too.
            registroTemporalDao.updateRaw(
                "DELETE FROM registros_temporales"
            );
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void storePersona(Persona persona) {
        try {
            personaDao.createOrUpdate(persona);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    public void storePuerta(Puerta puerta) {
        try {
            puertaDao.createOrUpdate(puerta);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * Inserts a new link row with create, without checking for an existing pair as the bulk
     * methods do. Errors are only logged.
     */
    public void addPersonaPuerta(PersonaPuerta personaPuerta) {
        try {
            personaPuertaDao.create(personaPuerta);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Links every persona of the door's location to the door. The NOT IN filter skips personas
     * already linked, so repeating the call adds nothing. Example: door 7 in location 2 with
     * personas 1, 2 and 3, where 2 is already linked, inserts (1,7) and (3,7).
     */
    public void addPersonaPuerta_Personas(Puerta puerta) {
        try {
            String query =
                "INSERT INTO personas_puertas(persona_id, puerta_id) " +
                "SELECT _id, " + puerta.getId() + " " +
                "FROM personas " +
                "WHERE locacion_id = (SELECT locacion_id FROM puertas WHERE _id = " + puerta.getId() + ") " +
                "AND _id NOT IN(SELECT persona_id FROM personas_puertas WHERE puerta_id = " + puerta.getId() + ")";
            // The statement names its own tables, so running it through puertaDao does not tie it
            // to the puertas table.
            puertaDao.executeRaw(query);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Mirror of addPersonaPuerta_Personas: links the persona to every door of its own location
     * that it is not already linked to. Example: persona 4 in location 2 with doors 7 and 8,
     * already on 8, gets only (4,7).
     */
    public void addPersonaPuerta_Puertas(Persona persona) {
        try {
            String query =
                "INSERT INTO personas_puertas(persona_id, puerta_id) " +
                "SELECT " + persona.getId() + ",_id " +
                "FROM puertas " +
                "WHERE locacion_id = (SELECT locacion_id FROM personas WHERE _id = " + persona.getId() + ") " +
                "AND _id NOT IN(SELECT puerta_id FROM personas_puertas WHERE persona_id = " + persona.getId() + ")";
            puertaDao.executeRaw(query);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Looks up by primary key. Returns null when the id is absent or the query fails.
     */
    public Registro findRegistro(int registroId) {
        Registro result = null;
        try {
            result = registroDao.queryForId(registroId);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Primary-key lookup, with the same null result on absence or error as findRegistro.
     */
    public Persona findPersona(int personaId) {
        Persona result = null;
        try {
            result = personaDao.queryForId(personaId);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * A null card number returns null without querying. Otherwise the match is exact and
     * restricted to one location, because the same card number may exist in other locations.
     */
    public Persona findPersonaByNroTarjetaAndLocacionId(String nroTarjeta, int locacionId) {
        Persona result = null;
        try {
            if (nroTarjeta != null) {
                QueryBuilder<Persona, Integer> personaQB = personaDao.queryBuilder();
                personaQB.where().eq("nro_tarjeta", nroTarjeta).and().eq("locacion_id", locacionId);
                result = personaQB.queryForFirst();
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Primary-key lookup. Returns null when the id is absent or on error.
     */
    public Puerta findPuerta(int puertaId) {
        Puerta result = null;
        try {
            result = puertaDao.queryForId(puertaId);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Exact name within one location. If several doors share it, which one is returned is
     * undefined because no order is set.
     */
    public Puerta findPuertaByNombreAndLocacionId(String nombre, int locacionId) {
        Puerta result = null;
        try {
            QueryBuilder<Puerta, Integer> puertaQB = puertaDao.queryBuilder();
            puertaQB.where().eq("nombre", nombre).and().eq("locacion_id", locacionId);
            result = puertaQB.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * A null MAC returns null without querying. Otherwise it needs an exact match on direccion_mac
     * within the location.
     */
    public Puerta findPuertaByDireccionMACAndLocacionId(String direccionMAC, int locacionId) {
        Puerta result = null;
        try {
            if (direccionMAC != null) {
                QueryBuilder<Puerta, Integer> puertaQB = puertaDao.queryBuilder();
                puertaQB.where().eq("direccion_mac", direccionMAC).and().eq("locacion_id", locacionId);
                result = puertaQB.queryForFirst();
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the link row for the pair, or null when they are not linked or the query fails. This
     * makes it usable as a membership test.
     */
    public PersonaPuerta findPersonaPuerta(int personaId, int puertaId) {
        PersonaPuerta result = null;
        try {
            QueryBuilder<PersonaPuerta, Integer> personaPuertaQb = personaPuertaDao.queryBuilder();
            personaPuertaQb.where().eq("persona_id", personaId).and().eq("puerta_id", puertaId);
            result = personaPuertaQb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Matches the whole term as one substring against nombre, apellido or nro_tarjeta. Unlike the
     * other searches, it does not trim the term. Each where.eq and where.like call builds a clause
     * that the enclosing and/or consumes, which gives locacion_id = X AND (… OR … OR …).
     */
    public List<Persona> findPersonasByLocacionDinamico_Deprecado(Locacion locacion, int offset, int count, String terminoBusqueda) {
        List<Persona> result = null;
        try {
            String ffilter = "%" + terminoBusqueda + "%";
            QueryBuilder<Persona, Integer> personaQb = personaDao.queryBuilder();
            Where<Persona, Integer> where = personaQb.where();
            where.and(
                    where.eq("locacion_id", locacion.getId()),
                    where.or(
                            where.like("nombre", ffilter),
                            where.like("apellido", ffilter),
                            where.like("nro_tarjeta", ffilter)
                    )
            );
            personaQb.orderBy("apellido", true);
            // Returns a page of at most count rows that skips the first offset rows in apellido
            // order.
            personaQb.offset(offset).limit(count);
            PreparedQuery<Persona> personasForLocacionQuery = personaQb.prepare();
            result = personaDao.query(personasForLocacionQuery);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Splits the term into words. Every word must appear in nombre or apellido, or else the first
     * word must appear in nro_tarjeta. Example: "Perez, Juan" loses its comma, becomes
     * ["Perez","Juan"], and gives (word Perez AND word Juan) OR nro_tarjeta LIKE '%Perez%'. AND
     * binds tighter than OR in SQL. An empty term splits to [""], so the pattern becomes '%%'. A
     * double space produces an empty word with the same pattern.
     */
    public List<Persona> findPersonasByLocacionDinamico(Locacion locacion, int offset, int count, String terminoBusqueda) {
        List<Persona> result = null;
        try {
            // Las comillas simples se duplican para que no rompan el literal SQL
            String[] filters = terminoBusqueda.trim().replace(",", "").replace("'", "''").split(" ");
            // The open parenthesis appended here is closed by the nro_tarjeta clause, so the whole
            // word-or-card test stays ANDed with locacion_id.
            StringBuffer query = new StringBuffer();
            query.append("SELECT * FROM personas WHERE locacion_id = " + locacion.getId() + " AND (");
            // i is declared outside the loop so the last word, filters[i] after the loop, can be
            // appended without a trailing AND.
            int i;
            for (i = 0; i < filters.length - 1; i++) {
                query.append("(nombre LIKE '%" + filters[i] + "%' OR apellido LIKE '%" + filters[i] + "%') AND ");
            }
            // Ends with OR instead of AND so the card clause on the next line is an alternative to
            // all the name words together.
            query.append("(nombre LIKE '%" + filters[i] + "%' OR apellido LIKE '%" + filters[i] + "%') OR ");
            query.append("nro_tarjeta LIKE '%" + filters[0] + "%') ORDER BY apellido ASC ");
            // count and offset are ints, so they concatenate as plain numbers.
            query.append("LIMIT " + count + " OFFSET " + offset);
            // SELECT * returns every column, which the DAO's raw row mapper needs to fill whole
            // Persona objects by column name.
            GenericRawResults<Persona> rawResults = personaDao.queryRaw(query.toString(), personaDao.getRawRowMapper());
            result = rawResults.getResults();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Trims the term and matches it unsplit as one substring of nombre or direccion_mac, ordered
     * by nombre and paged by count and offset.
     */
    public List<Puerta> findPuertasByLocacionDinamico(Locacion locacion, int offset, int count, String terminoBusqueda) {
        List<Puerta> result = null;
        try {
            String ffilter = "%" + terminoBusqueda.trim() + "%";
            QueryBuilder<Puerta, Integer> puertaQb = puertaDao.queryBuilder();
            Where<Puerta, Integer> where = puertaQb.where();
            where.and(
                    where.eq("locacion_id", locacion.getId()),
                    where.or(
                            where.like("nombre", ffilter),
                            where.like("direccion_mac", ffilter)
                    )
            );
            puertaQb.orderBy("nombre", true);
            puertaQb.limit(count).offset(offset);
            PreparedQuery<Puerta> puertasForLocacionQuery = puertaQb.prepare();
            result = puertaDao.query(puertasForLocacionQuery);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Matches the trimmed term as one substring of the formatted date, event name, person name or
     * card, for one door. The page is ordered newest fecha_evento first.
     */
    public List<Registro> findRegistrosByPuertaDinamico_Deprecado(Puerta puerta, int offset, int count, String terminoBusqueda) {
        List<Registro> result = null;
        try {
            String ffilter = "%" + terminoBusqueda.trim() + "%";
            QueryBuilder<Registro, Integer> registroQb = registroDao.queryBuilder();
            Where<Registro, Integer> where = registroQb.where();
            where.and(
                    where.eq("puerta_id", puerta.getId()),
                    where.or(
                            where.like("fecha_evento_formato", ffilter),
                            where.like("nombre_evento", ffilter),
                            where.like("nombre_persona", ffilter),
                            where.like("tarjeta_persona", ffilter)
                    )
            );
            registroQb.orderBy("fecha_evento", false);
            registroQb.offset(offset).limit(count);
            PreparedQuery<Registro> registrosForPuertaQuery = registroQb.prepare();
            result = registroDao.query(registrosForPuertaQuery);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same word scheme as findPersonasByLocacionDinamico, over registros_vista. Each word
     * must appear in the person name, event name or formatted date, or else the first word must
     * appear in the card. Hyphens are stripped too, so "12-05" becomes the single word "1205".
     */
    public List<Registro> findRegistrosByPuertaDinamico(Puerta puerta, int offset, int count, String terminoBusqueda) {
        List<Registro> result = null;
        try {
            // Las comillas simples se duplican para que no rompan el literal SQL
            String[] filters = terminoBusqueda.trim().replace(",", "").replace("-", "").replace("'", "''").split(" ");
            StringBuffer query = new StringBuffer();
            query.append("SELECT * FROM registros_vista WHERE puerta_id = " + puerta.getId() + " AND (");
            int i;
            for (i = 0; i < filters.length - 1; i++) {
                query.append("(nombre_persona LIKE '%" + filters[i] + "%' OR "
                        + "nombre_evento LIKE '%" + filters[i] + "%' OR "
                        + "fecha_evento_formato LIKE '%" + filters[i] + "%') AND ");
            }
            query.append("(nombre_persona LIKE '%" + filters[i] + "%' OR "
                    + "nombre_evento LIKE '%" + filters[i] + "%' OR "
                    + "fecha_evento_formato LIKE '%" + filters[i] + "%') OR ");
            // Orders by _id descending rather than fecha_evento, so rows come back in reverse
            // insertion order.
            query.append("tarjeta_persona LIKE '%" + filters[0] + "%') ORDER BY _id DESC ");
            query.append("LIMIT " + count + " OFFSET " + offset);
            // SELECT * lets the DAO's raw row mapper build Registro objects from the columns of
            // registros_vista by name.
            GenericRawResults<Registro> rawResults = registroDao.queryRaw(query.toString(), registroDao.getRawRowMapper());
            result = rawResults.getResults();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Needs an exact match on fecha_evento for the door. If several rows share that instant, one
     * of them is returned with no defined order.
     */
    public Registro findRegistroByPuertaAndFecha(Puerta puerta, int fechaRegistro) {
        Registro result = null;
        try {
            QueryBuilder<Registro, Integer> registroQb = registroDao.queryBuilder();
            registroQb.where().eq("puerta_id", puerta.getId()).and().eq("fecha_evento", fechaRegistro);
            result = registroQb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Bounds are exclusive: fechaDesde = 100, fechaHasta = 200 returns 101 through 199, newest
     * first.
     */
    public List<Registro> findRegistrosByPuertaAndFechas(Puerta puerta, int fechaDesde, int fechaHasta) {
        // Unlike the paged searches, this applies no limit, so every record in the range is loaded
        // into memory.
        List<Registro> result = null;
        try {
            QueryBuilder<Registro, Integer> registroQb = registroDao.queryBuilder();
            registroQb.where().eq("puerta_id", puerta.getId()).and().gt("fecha_evento", fechaDesde).and().lt("fecha_evento", fechaHasta);
            registroQb.orderBy("fecha_evento", false);
            PreparedQuery<Registro> registrosForPuertaQuery = registroQb.prepare();
            result = registroDao.query(registrosForPuertaQuery);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * The inner query selects puerta_id from the links where persona_id equals a placeholder. The
     * outer query keeps doors whose _id is in that set.
     */
    public List<Puerta> findPuertasByPersona(Persona persona) {
        List<Puerta> result = null;
        try {
            QueryBuilder<PersonaPuerta, Integer> personaPuertaQb = personaPuertaDao.queryBuilder();
            personaPuertaQb.selectColumns("puerta_id");
            // Using a SelectArg leaves a placeholder that setArgumentHolderValue fills after
            // prepare().
            SelectArg personaSelectArg = new SelectArg();
            personaPuertaQb.where().eq("persona_id", personaSelectArg);
            QueryBuilder<Puerta, Integer> puertaQb = puertaDao.queryBuilder();
            puertaQb.where().in("_id", personaPuertaQb);
            PreparedQuery<Puerta> puertasForPersonaQuery = puertaQb.prepare();
            // Index 0 is the only placeholder, the one from the inner query, which the outer
            // prepared query carries.
            puertasForPersonaQuery.setArgumentHolderValue(0, persona);
            result = puertaDao.query(puertasForPersonaQuery);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the card numbers of the personas linked to the door, sorted ascending, with null
     * cards left out. With no links the list is empty, and on error it is null.
     */
    public List<String> findTarjetasByPuertaId(int puertaId) {
        List<String> result = null;
        try {
            QueryBuilder<PersonaPuerta, Integer> personaPuertaQb = personaPuertaDao.queryBuilder();
            personaPuertaQb.selectColumns("persona_id");
            personaPuertaQb.where().eq("puerta_id", puertaId);
            QueryBuilder<Persona, Integer> personaQb = personaDao.queryBuilder();
            personaQb.selectColumns("nro_tarjeta");
            personaQb.where().in("_id", personaPuertaQb).and().isNotNull("nro_tarjeta");
            personaQb.orderBy("nro_tarjeta", true);
            // The persona query is turned into its SQL string and run raw, so each row comes back
            // as a String[] and column 0 holds nro_tarjeta. The statement names its own tables, so
            // running it through personaPuertaDao does not matter.
            GenericRawResults<String[]> genericRawResults = personaPuertaDao.queryRaw(personaQb.prepareStatementString());
            result = new ArrayList<String>();
            for (String[] ss : genericRawResults) {
                result.add(ss[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Deletes the locacion's links, doors, people and registros, then the locacion itself. Each delete
     * runs on its own; if one throws, the earlier ones stay done and the locacion row remains.
     */
    public void remove(Locacion item) {
        // The link delete selects door ids through a subquery on puertas, so it must run while the
        // doors still exist. Otherwise the doors' links would be left behind.
        try {
            QueryBuilder<Puerta, Integer> puertaQB = puertaDao.queryBuilder();
            puertaQB.selectColumns("_id");
            puertaQB.where().eq("locacion_id", item.getId());
            DeleteBuilder<PersonaPuerta, Integer> ppDB = personaPuertaDao.deleteBuilder();
            ppDB.where().in("puerta_id", puertaQB);
            ppDB.delete();
            DeleteBuilder<Puerta, Integer> puertaDB = puertaDao.deleteBuilder();
            puertaDB.where().eq("locacion_id", item.getId());
            puertaDB.delete();
            DeleteBuilder<Persona, Integer> personaDB = personaDao.deleteBuilder();
            personaDB.where().eq("locacion_id", item.getId());
            personaDB.delete();
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().eq("locacion_id", item.getId());
            registroDB.delete();
            getEntityDao().delete(item);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * The persona's links go first, then the persona. Registros are not touched, because
     * storeRegistrosTemporales copies person name, document and card text into them rather than a
     * persona id.
     */
    public void removePersona(Persona persona) {
        try {
            DeleteBuilder<PersonaPuerta, Integer> ppDB = personaPuertaDao.deleteBuilder();
            ppDB.where().eq("persona_id", persona.getId());
            ppDB.delete();
            personaDao.delete(persona);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * The link delete's subquery selects this location's persona ids, so it must run before those
     * personas are deleted. Failures are only logged, unlike removePersona.
     */
    public void removePersonas(Locacion locacion) {
        try {
            QueryBuilder<Persona, Integer> personaQB = personaDao.queryBuilder();
            personaQB.selectColumns("_id");
            personaQB.where().eq("locacion_id", locacion.getId());
            DeleteBuilder<PersonaPuerta, Integer> ppDB = personaPuertaDao.deleteBuilder();
            ppDB.where().in("persona_id", personaQB);
            ppDB.delete();
            DeleteBuilder<Persona, Integer> personaDB = personaDao.deleteBuilder();
            personaDB.where().eq("locacion_id", locacion.getId());
            personaDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes the door's records, then its links, then the door, and rethrows on failure. Earlier
     * deletes stay done if a later one throws.
     */
    public void removePuerta(Puerta puerta) {
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().eq("puerta_id", puerta.getId());
            registroDB.delete();
            DeleteBuilder<PersonaPuerta, Integer> ppDB = personaPuertaDao.deleteBuilder();
            ppDB.where().eq("puerta_id", puerta.getId());
            ppDB.delete();
            puertaDao.delete(puerta);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    /**
     * Registros are matched by locacion_id, so rows of every door in the locacion are removed
     * before the doors, and so are the doors' links.
     */
    public void removePuertas(Locacion locacion) {
        // Failures are only logged here, while removePuerta rethrows.
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().eq("locacion_id", locacion.getId());
            registroDB.delete();
            QueryBuilder<Puerta, Integer> puertaQB = puertaDao.queryBuilder();
            puertaQB.selectColumns("_id");
            puertaQB.where().eq("locacion_id", locacion.getId());
            DeleteBuilder<PersonaPuerta, Integer> ppDB = personaPuertaDao.deleteBuilder();
            ppDB.where().in("puerta_id", puertaQB);
            ppDB.delete();
            DeleteBuilder<Puerta, Integer> puertaDB = puertaDao.deleteBuilder();
            puertaDB.where().eq("locacion_id", locacion.getId());
            puertaDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes the given link row. Errors are only logged.
     */
    public void removePersonaPuerta(PersonaPuerta personaPuerta) {
        try {
            personaPuertaDao.delete(personaPuerta);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Inverse of addPersonaPuerta_Personas: unlinks every persona from the door in one statement.
     */
    public void removePersonaPuerta_Personas(Puerta puerta) {
        try {
            personaPuertaDao.executeRaw("DELETE FROM personas_puertas WHERE puerta_id = " + puerta.getId());
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Inverse of addPersonaPuerta_Puertas: removes all of the persona's door links.
     */
    public void removePersonaPuerta_Puertas(Persona persona) {
        try {
            personaPuertaDao.executeRaw("DELETE FROM personas_puertas WHERE persona_id = " + persona.getId());
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * With no WHERE clause this deletes every registro of every location.
     */
    public void removeRegistros() {
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes every record of one door, whatever its date.
     */
    public void removeRegistrosByPuerta(Puerta puerta) {
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().eq("puerta_id", puerta.getId());
            registroDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Both bounds are exclusive. With fechaDesde = 100 and fechaHasta = 200 it removes 101 through
     * 199, and rows at 100 or 200 stay.
     */
    public void removeRegistrosByFecha(int fechaDesde, int fechaHasta) {
        // Applies across every door and location.
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().gt("fecha_evento", fechaDesde).and().lt("fecha_evento", fechaHasta);
            registroDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Uses the same exclusive bounds as removeRegistrosByFecha, limited to one door. Example: 100
     * and 200 remove 101 through 199 for that door only.
     */
    public void removeRegistrosByPuertaYFecha(Puerta puerta, int fechaDesde, int fechaHasta) {
        try {
            DeleteBuilder<Registro, Integer> registroDB = registroDao.deleteBuilder();
            registroDB.where().eq("puerta_id", puerta.getId()).and().gt("fecha_evento", fechaDesde).and().lt("fecha_evento", fechaHasta);
            registroDB.delete();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The locacion is in error if any of its doors is NO_SINCRONIZADA, or if any door has no
     * personas_puertas row. A locacion with no doors is OK, and ERR means a query failed.
     */
    public Estado getLocacionStatePuertas(Locacion locacion) {
        // The cheap count of NO_SINCRONIZADA doors runs first, and the raw NOT IN query runs only
        // when that count is zero.
        Estado result;
        try {
            QueryBuilder<Puerta, Integer> puertaQb = puertaDao.queryBuilder();
            puertaQb.where().eq("locacion_id", locacion.getId()).and().eq("estado", EstadoPuerta.NO_SINCRONIZADA.getNroEstado());
            // countOf on a QueryBuilder runs it as COUNT(*) with the same WHERE clause.
            if (puertaQb.countOf() == 0) {
                puertaQb.clear();
                StringBuffer query = new StringBuffer();
                // The subquery collects puerta_id across all links. Any of this location's doors
                // missing from it has no linked persona.
                query.append("SELECT puertas._id FROM puertas WHERE locacion_id = " + locacion.getId() + " AND "
                        + "puertas._id NOT IN (SELECT DISTINCT puerta_id FROM personas_puertas)");
                GenericRawResults<String[]> rawResults = puertaDao.queryRaw(query.toString());
                // A single returned row is enough to mark the location LOCACION_PUERTAS_ERR.
                result = (rawResults.getResults().size() == 0) ? Estado.OK : Estado.LOCACION_PUERTAS_ERR;
            } else {
                result = Estado.LOCACION_PUERTAS_ERR;
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * The location gets LOCACION_PERSONAS_ERR when any of its personas has a NULL nro_tarjeta. A
     * location with no personas, or whose cards are all set, is OK, and an empty-string card
     * counts as set.
     */
    public Estado getLocacionStatePersonas(Locacion locacion) {
        Estado result;
        try {
            QueryBuilder<Persona, Integer> personaQb = personaDao.queryBuilder();
            personaQb.where().eq("locacion_id", locacion.getId()).and().isNull("nro_tarjeta");
            result = (personaQb.countOf() == 0) ? Estado.OK : Estado.LOCACION_PERSONAS_ERR;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * Reads no database. A null card gives PERSONA_TARJETA_ERR, and a null persona throws
     * NullPointerException, which the catch turns into ERR.
     */
    public Estado getPersonaStateTarjeta(Persona persona) {
        Estado result;
        try {
            result = (persona.getNroTarjeta() != null) ? Estado.OK : Estado.PERSONA_TARJETA_ERR;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * One or more links make the persona OK. Zero links give PERSONA_PUERTAS_ERR.
     */
    public Estado getPersonaStatePuertas(Persona persona) {
        Estado result;
        try {
            QueryBuilder<PersonaPuerta, Integer> ppQb = personaPuertaDao.queryBuilder();
            ppQb.where().eq("persona_id", persona.getId());
            result = (ppQb.countOf() != 0) ? Estado.OK : Estado.PERSONA_PUERTAS_ERR;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * The result rests on Puerta.estaSincronizada. A null puerta ends in the catch and returns
     * ERR.
     */
    public Estado getPuertaStateSinc(Puerta puerta) {
        Estado result;
        try {
            result = (puerta.estaSincronizada()) ? Estado.OK : Estado.PUERTA_SINC_ERR;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * A door with no links returns PERSONA_PUERTAS_ERR, the same value getPersonaStatePuertas uses
     * for a persona with no links.
     */
    public Estado getPuertaStatePersonas(Puerta puerta) {
        Estado result;
        try {
            QueryBuilder<PersonaPuerta, Integer> ppQb = personaPuertaDao.queryBuilder();
            ppQb.where().eq("puerta_id", puerta.getId());
            result = (ppQb.countOf() != 0) ? Estado.OK : Estado.PERSONA_PUERTAS_ERR;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = Estado.ERR;
        }
        return result;
    }

    /**
     * Counts across all locations. A failure returns 0, which matches an empty table.
     */
    public long getCountLocaciones() {
        long result;
        try {
            result = locacionDao.countOf();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = 0;
        }
        return result;
    }

    /**
     * Counts personas of every location. It returns 0 on error.
     */
    public long getCountPersonas() {
        long result;
        try {
            result = personaDao.countOf();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = 0;
        }
        return result;
    }

    /**
     * Counts doors of every location. It returns 0 on error.
     */
    public long getCountPuertas() {
        long result;
        try {
            result = puertaDao.countOf();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = 0;
        }
        return result;
    }

    /**
     * Counts every stored registro, not the staged temporary ones. It returns 0 on error.
     */
    public long getCountRegistros() {
        long result;
        try {
            result = registroDao.countOf();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            result = 0;
        }
        return result;
    }
}
