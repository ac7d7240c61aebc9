/*
 * Generic repository plus lookups for the first user and by email and password.
 */
package com.pelbezo.punku.domain.model.usuario;

import com.pelbezo.punku.domain.Repository;

public interface UsuarioRepository extends Repository<Usuario> {
	
	public Usuario findFirst();
	public Usuario findByFilters(String email, String pwd);

}
