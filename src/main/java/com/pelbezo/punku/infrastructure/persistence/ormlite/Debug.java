/*
 * Seeds bulk test data through LocacionService by building and adding 200 personas or puertas for
 * a locacion, or 200 registros for one puerta. Each method first looks the locacion or puerta up
 * by id, so it must already exist.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Locacion;
import com.pelbezo.punku.domain.model.locacion.Persona;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.domain.model.locacion.Registro;

public abstract class Debug {

	public static void crearLocaciones() {
		
	}
	/**
	 * Inserts 200 personas into the given locacion, each with apellido "Persona i" and card number
	 * 2*(i+1), so the cards run 2, 4, 6 ... 400 (an all-zero card is not valid).
	 */
	public static void crearPersonas(LocacionService locacionService, int locacionId) {
		Locacion locacion = locacionService.findLocacion(locacionId);
		
		for (int i = 0; i < 200; i++) {
			Persona p = new Persona(locacion);
			p.setApellido("Persona " + i);
			p.setNroTarjeta( String.valueOf((i+1)*2) );
			
			locacionService.addNewPersona(p);
		}
	}
	
	public static void crearPuertas(LocacionService locacionService,int locacionId) {
		Locacion locacion = locacionService.findLocacion(locacionId);

		for (int i = 0; i < 200; i++) {
			Puerta p = new Puerta(locacion);
			p.setNombre("Puerta " + i);
			// The MAC is the loop index as text, "0" to "199", so each puerta gets a different
			// value.
			p.setDireccionMAC( String.valueOf(i) );
			p.setClaveBluetooth("2037");
			p.setSincronizada();
			
			locacionService.addNewPuerta(p);
		}
		
	}
	
	public static void crearRegistros(LocacionService locacionService,int puertaId) {
		Puerta puerta = locacionService.findPuerta(puertaId);

		for (int i = 0; i < 200; i++) {
			Registro r = new Registro(puerta.getLocacion(), puerta);
			// The event time is i seconds from the epoch, formatted in GMT, so i = 61 gives
			// "01/01/1970 00:01:01".
			r.setFechaEvento(i);
			r.setFechaEventoFormato(TimeConversion.unixToDate(i));
			
			// Even indexes get the first card and "INGRE", odd ones the second card and "NOING",
			// which makes 100 of each.
			if(i%2 == 0){
				r.setTarjetaPersona("06608205");
				r.setNombreEvento("INGRE");
			}
			else {
				r.setTarjetaPersona("06606667");
				r.setNombreEvento("NOING");
			}
					
			locacionService.addNewRegistro(r);
		}
		
	}
}
