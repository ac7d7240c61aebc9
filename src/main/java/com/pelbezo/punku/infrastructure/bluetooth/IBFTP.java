/*
 * Declares the file and variable operations a controller connection offers: list, read, write and
 * delete files, set the clock, and read and write variables addressed by a byte id, plus total and
 * current sizes.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public interface IBFTP {

    public int getTotalSize();

    public int getCurrentSize();

    public ArrayList<String> listFiles() throws IOException;

    public void getFile(String filename, OutputStream outputstream) throws IOException;

    /**
     * A Translator can supply both arguments, through getStreamSize and through itself as the
     * stream.
     */
    public void putFile(String name, int size, InputStream inputstream) throws IOException;

    public void deleteFile(String name) throws IOException;

    public void setTime() throws IOException;

    public String getVariable(byte variableid) throws IOException;

    public void putVariable(byte variableid, byte[] variablevalue) throws IOException;

}
