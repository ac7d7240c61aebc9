package com.pelbezo.punku.domain.model.funcionentrada;

import com.pelbezo.punku.domain.Repository;

/**
 * Persistence for FuncionEntrada, adding nothing to the generic Repository contract.
 */
public interface FuncionEntradaRepository extends Repository<FuncionEntrada> {

}
