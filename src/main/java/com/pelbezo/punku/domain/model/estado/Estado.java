/*
 * Status codes answered by the repository's state checks: OK, a general error, or errors tied to
 * locations, doors or persons.
 */
package com.pelbezo.punku.domain.model.estado;

public enum Estado {
    OK,
    ERR,
    LOCACION_PERSONAS_ERR,
    LOCACION_PUERTAS_ERR,
    LOCACION_MASSIVE_ERR,
    PUERTA_SINC_ERR,
    PUERTA_PERSONAS_ERR,
    PUERTA_MASSIVE_ERR,
    PERSONA_TARJETA_ERR,
    PERSONA_PUERTAS_ERR,
    PERSONA_MASSIVE_ERR,

}
