/*
 * Builds the configuration text that is sent to a door's controller over Bluetooth, and exposes it
 * through the inherited stream and streamSize fields. The text holds one KEY=value line per
 * setting, each ending in CRLF, taken from the door and its location. The layout depends on the
 * controller firmware version, which is stored in SharedPreferences. MIFARE locations are rejected
 * on firmware older than 0001.001.107. Everything is built in the constructor, so read() returns
 * the finished text from the first call.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.io.ByteArrayInputStream;

/**
 * Resuelve el envió de los datos de configuración de la puerta al controlador
 */
public class ConfigTranslator extends Translator {

    public ConfigTranslator(Puerta puerta) throws Exception {
        super(puerta);

        StringBuilder file = new StringBuilder();

        // Versions are compared as plain strings, which orders them correctly only while every
        // part keeps its zero-padded width. For example, "0001.001.101" against "0001.001.107"
        // differs only in the last character, '1' before '7', so the result is negative and a
        // MIFARE location throws before any text is built.
        if((this.getFirmwareVersion().compareTo("0001.001.107")<0) && puerta.getLocacion().getTipoTecnologia().getNombre().equals("MIFARE"))
            throw new Exception("El firmware del equipo no soporta tarjetas MIFARE");

        // CONFIGURACIÓN

        if(this.getFirmwareVersion().equals("0001.001.101")){
            // The 1.00 layout is used only when the version is exactly "0001.001.101", which is
            // also the default when nothing is stored. Every other version, older or newer, gets
            // the 1.02 layout.
            file.append("FILE=1.00\r\n");
            file.append("NAME=" + puerta.getNombre() + "\r\n");
            file.append("PSWD=" + puerta.getClaveBluetooth() + "\r\n");
            // Only MIFARE gives TYPE=1, while EM4100 and any other technology name give TYPE=0.
            if(puerta.getLocacion().getTipoTecnologia().getNombre().equals("EM4100"))
                file.append("TYPE=0\r\n");
            else if(puerta.getLocacion().getTipoTecnologia().getNombre().equals("MIFARE"))
                file.append("TYPE=1\r\n");
            else
                file.append("TYPE=0\r\n");
            file.append("SKEY=" + puerta.getLocacion().getClave() + "\r\n");
            file.append("INP1=" + puerta.getEntrada1Canal() + "\r\n");
            file.append("FNC1=" + puerta.getEntrada1Funcion() + "\r\n");
            // Times are divided by 10 with integer division for this layout, so 25 is sent as 2
            // and 9 is sent as 0.
            file.append("TME1=" + puerta.getEntrada1Tiempo()/10 + "\r\n");
            file.append("INP2=" + puerta.getEntrada2Canal() + "\r\n");
            file.append("FNC2=" + puerta.getEntrada2Funcion() + "\r\n");
            file.append("TME2=" + puerta.getEntrada2Tiempo()/10 + "\r\n");
            file.append("OUT1=" + puerta.getSalida1Canal() + "\r\n");
            file.append("FNC1=" + puerta.getSalida1Funcion() + "\r\n");
            file.append("TME1=" + puerta.getSalida1Tiempo()/10 + "\r\n");
            file.append("OUT2=" + puerta.getSalida2Canal() + "\r\n");
            file.append("FNC2=" + puerta.getSalida2Funcion() + "\r\n");
            file.append("TME2=" + puerta.getSalida2Tiempo()/10 + "\r\n");
        } else {
            file.append("FILE=1.02\r\n");
            file.append("NAME=" + puerta.getNombre() + "\r\n");
            file.append("PSWD=" + puerta.getClaveBluetooth() + "\r\n");
            if(puerta.getLocacion().getTipoTecnologia().getNombre().equals("EM4100"))
                file.append("TYPE=0\r\n");
            else if(puerta.getLocacion().getTipoTecnologia().getNombre().equals("MIFARE"))
                file.append("TYPE=1\r\n");
            else
                file.append("TYPE=0\r\n");
            file.append("SKEY=" + puerta.getLocacion().getClave() + "\r\n");
            file.append("INP1=" + puerta.getEntrada1Canal() + "\r\n");
            file.append("FNC1=" + puerta.getEntrada1Funcion() + "\r\n");
            // The 1.02 layout sends times as stored, without the division by 10 used for firmware
            // 0001.001.101.
            file.append("TME1=" + puerta.getEntrada1Tiempo() + "\r\n");
            file.append("INP2=" + puerta.getEntrada2Canal() + "\r\n");
            file.append("FNC2=" + puerta.getEntrada2Funcion() + "\r\n");
            file.append("TME2=" + puerta.getEntrada2Tiempo() + "\r\n");
            file.append("OUT1=" + puerta.getSalida1Canal() + "\r\n");
            file.append("FNC1=" + puerta.getSalida1Funcion() + "\r\n");
            file.append("TME1=" + puerta.getSalida1Tiempo() + "\r\n");
            file.append("OUT2=" + puerta.getSalida2Canal() + "\r\n");
            file.append("FNC2=" + puerta.getSalida2Funcion() + "\r\n");
            file.append("TME2=" + puerta.getSalida2Tiempo() + "\r\n");
        }


        // streamSize counts the bytes of the encoded text, so names with accents are sent whole.
        byte[] contenido = file.toString().getBytes();
        this.streamSize = contenido.length;
        this.stream = new ByteArrayInputStream(contenido);
    }

    /**
     * Reads FIRMWARE_VERSION from the private "MisPreferencias" preferences, and falls back to
     * "0001.001.101" when the key is absent.
     */
    private String getFirmwareVersion(){
        SharedPreferences settings = PunkuApplication.getContext().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        return settings.getString("FIRMWARE_VERSION", "0001.001.101");
    }
}
