/*
 * Declares the Bluetooth operations against a door controller. These include opening a connection
 * by MAC address, which yields an IBFTP handle, closing it, and checking its state. They also
 * include door-level work: deleting files, synchronizing, downloading files and records, and
 * reading the firmware version and a card.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.app.Activity;

import com.pelbezo.punku.application.LocacionService;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.presentation.IRefreshList;

import java.io.IOException;
import java.util.ArrayList;

public interface IHLSP {

    /**
     * The returned IBFTP is the handle on which the file and variable operations run.
     */
    public IBFTP openBT(Activity activity, String macAddress) throws IOException;

    public void closeBT() throws IOException;

    public boolean isConnected();

    public void eliminarArchivos(Activity activity, Puerta puerta, ArrayList<String> toDeleteList);

    public void sincronizarPuerta(Activity activity, Puerta puerta, IRefreshList refreshList);

    void descargarArchivos(Activity activity, Puerta puerta);

    public void descargarRegistros(Activity activity, Puerta puerta, IRefreshList refreshList, LocacionService locacionService);

    /**
     * Allows to obtain a control's firmware.
     */
    String obtenerFirmware(Activity activity, Puerta puerta);

    /**
     * Allows to read a card using the BFTP communication
     */
    String obtenerTarjeta(Activity activity, Puerta puerta);
}
