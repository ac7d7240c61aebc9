/*
 * Generic repository for TipoTecnologia, adding no operations of its own.
 */
package com.pelbezo.punku.domain.model.tipotecnologia;

import com.pelbezo.punku.domain.Repository;

public interface TipoTecnologiaRepository extends Repository<TipoTecnologia> {

}
