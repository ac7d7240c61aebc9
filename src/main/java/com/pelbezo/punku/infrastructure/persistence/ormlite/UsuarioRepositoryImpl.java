/*
 * Looks up Usuario rows either as the first stored row or by name and email, on top of the generic
 * operations from RepositoryImpl. Both lookups return the first match or null, and they log any
 * SQLException instead of throwing it.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.DomainObjectUtils;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.domain.model.usuario.UsuarioRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class UsuarioRepositoryImpl extends RepositoryImpl<Usuario> implements
		UsuarioRepository {

	private Dao<Usuario, Integer> dao = null;
	
	public UsuarioRepositoryImpl(PunkuDBHelper punkuDBHelper) {
		super(punkuDBHelper);
			
		try {
			dao = punkuDBHelper.getUsuarioDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public Dao<Usuario, Integer> getEntityDao() {
		return dao;
	}

	@Override
	public Usuario findFirst() {
		
		Usuario u = null;

		try {
			QueryBuilder<Usuario, Integer> usuarioQB = getEntityDao().queryBuilder();
			
			// No filter is set, so this returns whichever row the database gives first. An empty
			// table gives null.
			u = usuarioQB.queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return u;
		
	}

	@Override
	public Usuario findByFilters(String nombre, String email) {
		
		Usuario u = null;

		try {
			QueryBuilder<Usuario, Integer> usuarioQB = getEntityDao().queryBuilder();
			
			// Branches on which arguments have content. With no email it matches nombre only, with
			// no nombre it matches email only, and with both it needs both to match. IS NOT NULL
			// also drops rows where a compared column is NULL.
			if(!DomainObjectUtils.textHasContent(email)) {
				usuarioQB.where().eq("nombre", nombre)
					.and().isNotNull("nombre");
			}
			else if(!DomainObjectUtils.textHasContent(nombre)) {
				usuarioQB.where().eq("email", email)
					.and().isNotNull("email");
			}
			else {
				usuarioQB.where().eq("nombre", nombre).and().eq("email", email)
					.and().isNotNull("nombre")
					.and().isNotNull("email");
			}
			
			u = usuarioQB.queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return u;
	}

}
