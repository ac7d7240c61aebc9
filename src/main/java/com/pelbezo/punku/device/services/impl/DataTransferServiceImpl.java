/*
 * Turns the card list of one door into an in-memory stream: it asks the location service for the
 * door's card strings, joins them end to end and wraps their ASCII bytes in a
 * ByteArrayInputStream. The constructor gets the ORMLite database helper from OpenHelperManager
 * with the application context and hands it to the location service, which then does every lookup
 * through it.
 */
package com.pelbezo.punku.device.services.impl;

import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.application.impl.LocacionServiceImpl;
import com.pelbezo.punku.device.services.DataTransferService;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DataTransferServiceImpl implements DataTransferService {

    private final PunkuDBHelper punkuDBHelper;
    private final LocacionService locacionService;

    public DataTransferServiceImpl() {
        punkuDBHelper = OpenHelperManager.getHelper(PunkuApplication.getContext(), PunkuDBHelper.class);
        locacionService = new LocacionServiceImpl(punkuDBHelper);
    }

    @Override
    public InputStream getTarjetas(int puertaId) {
        List<String> tarjetas = locacionService.findTarjetasByPuerta(puertaId);
        String encodedTarjetas = "";
        InputStream tarjetasAsStream = null;
        if (tarjetas != null && tarjetas.size() > 0) {
            for (String t : tarjetas) {
                // No separator is added, so ["0A1B", "0C2D"] become "0A1B0C2D".
                encodedTarjetas += t;
            }
            try {
                // US-ASCII gives one byte per character.
                tarjetasAsStream = new ByteArrayInputStream(encodedTarjetas.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        // Null when the list is null or empty, or when the encoding is refused.
        return tarjetasAsStream;
    }
}
