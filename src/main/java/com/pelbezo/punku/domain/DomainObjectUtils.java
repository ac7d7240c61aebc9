package com.pelbezo.punku.domain;

/**
 * Utilidades comunes a los objetos del dominio.
 */
public final class DomainObjectUtils {

    private DomainObjectUtils() {
    }

    /**
     * Indica si un texto tiene contenido: null, vacío o sólo espacios no lo tienen.
     */
    public static boolean textHasContent(String text) {
        return text != null && text.trim().length() > 0;
    }
}
