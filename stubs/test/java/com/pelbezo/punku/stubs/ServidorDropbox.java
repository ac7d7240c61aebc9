// Stand-in for the Dropbox server, which can't be reached from here: a small working replacement on
// loopback (a JDK HttpServer) that keeps files in a folder and serves the SDK's 2/files/upload and
// 2/files/download. start() points the app's Dropbox client at it (DropboxClientFactory's
// "punku.dropbox.url" setting); the real dropbox-core-sdk does the talking.
package com.pelbezo.punku.stubs;

import com.pelbezo.punku.infrastructure.persistence.DropboxClientFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorDropbox {

    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File carpeta;
    private final HttpServer servidor;

    public ServidorDropbox(File carpeta) throws IOException {
        this.carpeta = carpeta;
        carpeta.mkdirs();
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/2/files/upload", this::subir);
        servidor.createContext("/2/files/download", this::bajar);
    }

    public ServidorDropbox iniciar() {
        servidor.start();
        System.setProperty(DropboxClientFactory.DROPBOX_URL_PROPERTY,
                "http://127.0.0.1:" + servidor.getAddress().getPort());
        return this;
    }

    public void detener() {
        System.clearProperty(DropboxClientFactory.DROPBOX_URL_PROPERTY);
        servidor.stop(0);
    }

    /** The stored file at a Dropbox path (paths are case-insensitive), or null. */
    public byte[] archivo(String ruta) throws IOException {
        File f = local(ruta);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    public void guardar(String ruta, byte[] contenido) throws IOException {
        Files.write(local(ruta).toPath(), contenido);
    }

    private File local(String ruta) throws IOException {
        return new File(carpeta, URLEncoder.encode(ruta.toLowerCase(), "UTF-8"));
    }

    private void subir(HttpExchange intercambio) throws IOException {
        String ruta = ruta(intercambio);
        if (ruta == null) {
            return;
        }
        byte[] contenido = leer(intercambio.getRequestBody());
        // Only path is read from Dropbox-API-Arg, and mode and client_modified are ignored, so an
        // upload always overwrites the stored file and takes the current time. Dropbox's default
        // add mode instead reports a conflict when a different file already sits at that path.
        guardar(ruta, contenido);
        responder(intercambio, 200, "application/json", metadatos(ruta, contenido.length).getBytes(StandardCharsets.US_ASCII));
    }

    private void bajar(HttpExchange intercambio) throws IOException {
        String ruta = ruta(intercambio);
        if (ruta == null) {
            return;
        }
        leer(intercambio.getRequestBody());
        byte[] contenido = archivo(ruta);
        if (contenido == null) {
            responder(intercambio, 409, "application/json", ("{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        intercambio.getResponseHeaders().add("Dropbox-API-Result", metadatos(ruta, contenido.length));
        responder(intercambio, 200, "application/octet-stream", contenido);
    }

    /** The path of the request's Dropbox-API-Arg, or null after answering 400 or 401. */
    private String ruta(HttpExchange intercambio) throws IOException {
        String autorizacion = intercambio.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted here, unlike Dropbox, which answers 401
        // invalid_access_token to a token it did not issue.
        if (autorizacion == null || !autorizacion.startsWith("Bearer ") || autorizacion.length() <= 7) {
            responder(intercambio, 401, "application/json", ("{\"error_summary\": \"invalid_access_token/\", "
                    + "\"error\": {\".tag\": \"invalid_access_token\"}}").getBytes(StandardCharsets.US_ASCII));
            return null;
        }
        String argumento = intercambio.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Matcher m = argumento == null ? null : PATH.matcher(argumento);
        if (m == null || !m.find()) {
            responder(intercambio, 400, "text/plain", "Error in call: missing path".getBytes(StandardCharsets.US_ASCII));
            return null;
        }
        return desescapar(m.group(1));
    }

    private static String desescapar(String json) {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                char e = json.charAt(++i);
                if (e == 'u') {
                    texto.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    texto.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                }
            } else {
                texto.append(c);
            }
        }
        return texto.toString();
    }

    /** FileMetadata as the SDK reads it, non-ASCII characters escaped so it fits a header. */
    private static String metadatos(String ruta, long tamano) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ahora = formato.format(new Date());
        String rev = String.format("%015x", System.nanoTime() & 0xFFFFFFFFFFFFFL);
        return "{\".tag\": \"file\", \"name\": " + json(ruta.substring(ruta.lastIndexOf('/') + 1))
                + ", \"id\": \"id:" + Integer.toHexString(ruta.toLowerCase().hashCode()) + "\""
                + ", \"client_modified\": \"" + ahora + "\", \"server_modified\": \"" + ahora + "\""
                + ", \"rev\": \"" + rev + "\", \"size\": " + tamano
                + ", \"path_lower\": " + json(ruta.toLowerCase()) + ", \"path_display\": " + json(ruta) + "}";
    }

    private static String json(String texto) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : texto.toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    private static byte[] leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = entrada.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void responder(HttpExchange intercambio, int estado, String tipo, byte[] cuerpo) throws IOException {
        intercambio.getResponseHeaders().add("Content-Type", tipo);
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
