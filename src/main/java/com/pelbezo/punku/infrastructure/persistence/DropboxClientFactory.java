package com.pelbezo.punku.infrastructure.persistence;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.pelbezo.punku.domain.DomainObjectUtils;

import java.io.IOException;

/**
 * Crea el cliente de Dropbox compartido para el token del usuario. Sin token no hay cliente.
 * Si la propiedad de sistema "punku.dropbox.url" nombra otro servidor (p. ej. http://127.0.0.1:8080),
 * las mismas peticiones van a ese servidor en lugar de a Dropbox.
 */
public class DropboxClientFactory {

    public static final String DROPBOX_URL_PROPERTY = "punku.dropbox.url";

    private static DbxClientV2 client;

    public static void init(String accessToken) {
        if (!DomainObjectUtils.textHasContent(accessToken)) {
            client = null;
            return;
        }
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("Punku");
        String baseUrl = System.getProperty(DROPBOX_URL_PROPERTY);
        if (DomainObjectUtils.textHasContent(baseUrl)) {
            config.withHttpRequestor(new BaseUrlHttpRequestor(baseUrl));
        }
        client = new DbxClientV2(config.build(), accessToken);
    }

    public static DbxClientV2 getClient() {
        return client;
    }

    /**
     * Envía cada petición del SDK a baseUrl, con la misma ruta: https://host/2/files/... pasa a
     * ser baseUrl/2/files/...
     */
    private static class BaseUrlHttpRequestor extends HttpRequestor {
        private final HttpRequestor requestor = StandardHttpRequestor.INSTANCE;
        private final String baseUrl;

        BaseUrlHttpRequestor(String baseUrl) {
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }

        private String redirigir(String url) {
            int inicioRuta = url.indexOf('/', url.indexOf("://") + 3);
            return baseUrl + (inicioRuta < 0 ? "" : url.substring(inicioRuta));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return requestor.doGet(redirigir(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPost(redirigir(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPostInStreamingMode(redirigir(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPut(redirigir(url), headers);
        }
    }
}
