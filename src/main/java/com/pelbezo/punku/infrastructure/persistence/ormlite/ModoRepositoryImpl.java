/*
 * Stores Modo rows through RepositoryImpl, using the DAO fetched once from PunkuDBHelper. Its
 * findAll is overridden so the list is sorted by ascending _id.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.model.modo.Modo;
import com.pelbezo.punku.domain.model.modo.ModoRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class ModoRepositoryImpl extends RepositoryImpl<Modo> implements
		ModoRepository {

	/**
	 * This is null if the helper's lookup threw during construction.
	 */
	private Dao<Modo, Integer> dao = null;
	
	public ModoRepositoryImpl(PunkuDBHelper punkuDBHelper) {
		super(punkuDBHelper);
			
		try {
			dao = punkuDBHelper.getModoDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public Dao<Modo, Integer> getEntityDao() {
		return dao;
	}

	@Override
	public List<Modo> findAll() {
		QueryBuilder<Modo, Integer> qb = getEntityDao().queryBuilder();
		
		// A SQLException from the sorted query is logged and null is returned.
		qb.orderBy("_id", true);
		
		List<Modo> result = null;
		
		try {
			result = qb.query();
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

}
