/*
 * Stores FuncionSalida rows through the DAO it fetches once from PunkuDBHelper. The generic
 * operations come from RepositoryImpl, and findAll is replaced to return the rows in a fixed
 * order.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalida;
import com.pelbezo.punku.domain.model.funcionsalida.FuncionSalidaRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class FuncionSalidaRepositoryImpl extends RepositoryImpl<FuncionSalida> implements
		FuncionSalidaRepository {

	/**
	 * This stays null when getFuncionSalidaDao throws, since the constructor logs the error and
	 * goes on.
	 */
	private Dao<FuncionSalida, Integer> dao = null;
	
	public FuncionSalidaRepositoryImpl(PunkuDBHelper punkuDBHelper) {
		super(punkuDBHelper);
			
		try {
			dao = punkuDBHelper.getFuncionSalidaDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public Dao<FuncionSalida, Integer> getEntityDao() {
		return dao;
	}

	@Override
	public List<FuncionSalida> findAll() {
		QueryBuilder<FuncionSalida, Integer> qb = getEntityDao().queryBuilder();
		
		// Rows come back by ascending _id. A failed query is logged and yields null rather than an
		// exception.
		qb.orderBy("_id", true);
		
		List<FuncionSalida> result = null;
		
		try {
			result = qb.query();
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

}
