/*
 * Yields the cards of the door with a given id as an input stream.
 */
package com.pelbezo.punku.device.services;

import java.io.InputStream;

public interface DataTransferService {

    public InputStream getTarjetas(int puertaId);

}
