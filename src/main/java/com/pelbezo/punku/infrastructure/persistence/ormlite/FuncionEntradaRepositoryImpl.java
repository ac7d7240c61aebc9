/*
 * Stores FuncionEntrada rows through the DAO it takes from PunkuDBHelper at construction. It
 * inherits find, store, remove and findFiltered from RepositoryImpl and replaces only findAll, to
 * sort the result.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntrada;
import com.pelbezo.punku.domain.model.funcionentrada.FuncionEntradaRepository;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class FuncionEntradaRepositoryImpl extends RepositoryImpl<FuncionEntrada> implements
		FuncionEntradaRepository {

	/**
	 * This stays null if the helper's DAO lookup throws, because the constructor only logs that
	 * error.
	 */
	private Dao<FuncionEntrada, Integer> dao = null;
	
	public FuncionEntradaRepositoryImpl(PunkuDBHelper punkuDBHelper) {
		super(punkuDBHelper);
			
		try {
			dao = punkuDBHelper.getFuncionEntradaDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public Dao<FuncionEntrada, Integer> getEntityDao() {
		return dao;
	}

	@Override
	public List<FuncionEntrada> findAll() {
		QueryBuilder<FuncionEntrada, Integer> qb = getEntityDao().queryBuilder();
		
		// Sorts by ascending _id. A SQLException from the query is logged and the method returns
		// null.
		qb.orderBy("_id", true);
		
		List<FuncionEntrada> result = null;
		
		try {
			result = qb.query();
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

}
