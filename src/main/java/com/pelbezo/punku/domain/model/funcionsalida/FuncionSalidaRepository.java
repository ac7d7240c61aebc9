package com.pelbezo.punku.domain.model.funcionsalida;

import com.pelbezo.punku.domain.Repository;

/**
 * Persistence for FuncionSalida, adding nothing to the generic Repository contract.
 */
public interface FuncionSalidaRepository extends Repository<FuncionSalida> {

}
