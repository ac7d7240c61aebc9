package com.pelbezo.punku.infrastructure.bluetooth;

import com.pelbezo.punku.R;
import com.pelbezo.punku.domain.model.locacion.Puerta;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Resuelve el envió de la base de datos completa al controlador
 */
public class DatabaseTranslator extends Translator{

    /**
     * Streams the whole database file. A missing or unreadable file throws its IOException to the
     * caller.
     */
    public DatabaseTranslator(Puerta puerta) throws IOException {
        super(puerta);

        String rutaBase = PunkuApplication.getContext().getString(R.string.database_name);
        String pathToDatabaseFile = PunkuApplication.getContext().getDatabasePath(rutaBase).getPath();

        File databaseFile = new File(pathToDatabaseFile);

        FileInputStream fileInputStream = new FileInputStream(databaseFile);
        try {
            // available() is only an estimate and sizes the buffer. The real count is set
            // after reading.
            this.streamSize = fileInputStream.available();
            // Read the whole database file into memory
            byte[] content = new byte[this.streamSize];
            int offset = 0;
            int count;
            // Stops when the buffer is full or read returns -1 at end of file.
            while (offset < content.length
                    && (count = fileInputStream.read(content, offset, content.length - offset)) > 0) {
                offset += count;
            }
            // Reports only the bytes actually read, so a short file never claims bytes the
            // stream lacks.
            this.streamSize = offset;
            this.stream = new ByteArrayInputStream(content, 0, offset);
        } finally {
            fileInputStream.close();
        }
    }
}
