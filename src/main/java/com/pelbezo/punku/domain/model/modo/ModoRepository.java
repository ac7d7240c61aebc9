/*
 * Repository contract for Modo entities, adding nothing to the generic Repository.
 */
package com.pelbezo.punku.domain.model.modo;

import com.pelbezo.punku.domain.Repository;

public interface ModoRepository extends Repository <Modo> {}
