/*
 * Checked exception holding a message and an optional underlying exception in its own field, not
 * as the standard cause; callers may pass null.
 */
package com.pelbezo.punku.infrastructure.persistence.external.services;

public class DropboxAPIException extends Exception {
    private final Exception innerException;

    public Exception getInnerException() {
        return innerException;
    }

    public DropboxAPIException(String message, Exception e) {
        super(message);
        this.innerException = e;
    }
}
