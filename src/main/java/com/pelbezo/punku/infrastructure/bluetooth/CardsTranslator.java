package com.pelbezo.punku.infrastructure.bluetooth;

import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Resuelve el envió de las tarjetas autorizadas para la puerta
 */
public class CardsTranslator extends Translator {
    /**
     * Field initializers run after super(puerta) and before the constructor body, so the service
     * is ready when the cards are queried below.
     */
    private final PunkuDBHelper punkuDBHelper = OpenHelperManager.getHelper(PunkuApplication.getContext(), PunkuDBHelper.class);
    private final LocacionService locacionService = new LocacionServiceImpl(punkuDBHelper);

    public CardsTranslator(Puerta puerta){
        super(puerta);

        List<String> tarjetas = locacionService.findTarjetasByPuerta(puerta.getId());
        StringBuilder file = new StringBuilder();

        // A null list and an empty list both fall to the zero card branch.
        if (tarjetas != null && tarjetas.size() > 0) {
            // Append every card number to the file
            for(String tarjeta : tarjetas){
                // Card numbers are joined with no separator between them.
                file.append(tarjeta);
            }
            // trackEvents divides this length by 8, so 24 characters report a value of 3.
            this.streamSize = file.length();
            this.stream = new ByteArrayInputStream(file.toString().getBytes());
        } else {
            // No cards for this door: send the zero card
            this.streamSize = 8;
            // The zero card alone still reports a value of 1 in trackEvents.
            this.stream = new ByteArrayInputStream("00000000".getBytes());
        }

        trackEvents();
        OpenHelperManager.releaseHelper();
    }

    private void trackEvents() {
        // El valor del evento es la cantidad de caracteres enviados dividida por 8
        PunkuApplication.trackEvent(PunkuApplication.UUID, "Sincronización", "Tarjetas", this.streamSize / 8L);
    }

}
