/*
 * Checks the three Debug seeding helpers against a freshly started app. People and doors are
 * seeded under its first location, then records under one of those doors, and each of the three
 * table totals must come to exactly 200.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import com.pelbezo.punku.PunkuTest;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Puerta;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J28: the debug seeding calls, which nothing in the app starts. */
public class DebugTest extends PunkuTest {

    @Test
    public void creaDoscientasPersonasPuertasYRegistros() {
        iniciar();
        Locacion locacion = servicio().findLocaciones().get(0);

        Debug.crearPersonas(servicio(), locacion.getId());
        Debug.crearPuertas(servicio(), locacion.getId());
        // Records need a door id, so crearRegistros can only run once crearPuertas has made a door
        // to pick here.
        Puerta puerta = servicio().findPuertasByLocacionDinamico(locacion.getId(), 0, 1, "").get(0);
        Debug.crearRegistros(servicio(), puerta.getId());

        // The totals count the whole database, so each equals 200 only if the start itself added
        // no people, doors or records.
        assertEquals(200, servicio().getCountPersonas());
        assertEquals(200, servicio().getCountPuertas());
        assertEquals(200, servicio().getCountRegistros());
    }
}
