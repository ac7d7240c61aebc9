/*
 * Door state with two constants, each carrying a fixed number returned by getNroEstado:
 * SINCRONIZADA 1, NO_SINCRONIZADA 2.
 */
package com.pelbezo.punku.domain.model.locacion;

public enum  EstadoPuerta {

    SINCRONIZADA(1),
    NO_SINCRONIZADA(2);

    private int nroEstado;

    EstadoPuerta(int nroEstado) {
        this.nroEstado = nroEstado;
    }

    public int getNroEstado() {
        return nroEstado;
    }
}
