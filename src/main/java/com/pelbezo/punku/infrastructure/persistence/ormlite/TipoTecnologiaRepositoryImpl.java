/*
 * Stores TipoTecnologia rows through RepositoryImpl, with the DAO fetched once from PunkuDBHelper.
 * It differs from the other lookup repositories only in how findAll sorts.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologia;
import com.pelbezo.punku.domain.model.tipotecnologia.TipoTecnologiaRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TipoTecnologiaRepositoryImpl extends RepositoryImpl<TipoTecnologia> implements
		TipoTecnologiaRepository {

	/**
	 * This is null when the helper's lookup threw in the constructor, which logs the error and
	 * continues.
	 */
	private Dao<TipoTecnologia, Integer> dao = null;
	
	public TipoTecnologiaRepositoryImpl(PunkuDBHelper punkuDBHelper) {
		super(punkuDBHelper);
			
		try {
			dao = punkuDBHelper.getTipoTecnologiaDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public Dao<TipoTecnologia, Integer> getEntityDao() {
		return dao;
	}

	@Override
	public List<TipoTecnologia> findAll() {
		QueryBuilder<TipoTecnologia, Integer> qb = getEntityDao().queryBuilder();
		
		// Sorts alphabetically by nombre rather than by _id, so the order does not depend on
		// insertion order.
		qb.orderBy("nombre", true);
		
		List<TipoTecnologia> result = null;
		
		try {
			result = qb.query();
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

}
