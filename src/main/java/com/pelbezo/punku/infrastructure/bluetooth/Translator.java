/*
 * Abstract InputStream whose bytes come from a ByteArrayInputStream that each subclass builds in
 * its constructor, with streamSize holding the byte count.
 */
package com.pelbezo.punku.infrastructure.bluetooth;

import com.pelbezo.punku.domain.model.locacion.Puerta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class Translator extends InputStream {
    protected final Puerta puerta;

    protected int streamSize;
    public int getStreamSize(){
        return this.streamSize;
    }
    public ByteArrayInputStream stream;

    public Translator(Puerta puerta){
        this.puerta = puerta;
    }

    @Override
    public int read() throws IOException {
        // Only this single-byte read is overridden, so bulk reads fall back to InputStream's
        // byte-by-byte loop, returning -1 at the end.
        return this.stream.read();
    }
}
