/*
 * Serves as the generic base for the ormlite repositories. Each operation gets the DAO from the
 * subclass's getEntityDao() and makes one call on it. Subclasses supply that DAO and override only
 * what needs a different query, as findAll does for ordering.
 */
package com.pelbezo.punku.infrastructure.persistence.ormlite;

import android.util.Log;

import com.pelbezo.punku.domain.Entity;
import com.pelbezo.punku.domain.Repository;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

/**
 * Subclasses supply getEntityDao(). Every operation logs an SQLException under TAG. find, findAll
 * and findFiltered then return null; store and remove rethrow it unchecked, so a failed write is
 * reported to the caller.
 */
public abstract class RepositoryImpl<TEntity extends Entity> implements Repository<TEntity> {

	/**
	 * Log tag shared by this class and every subclass.
	 */
	public static final String TAG = "Punku";
	
	private PunkuDBHelper punkuDBHelper;
	
	public RepositoryImpl(PunkuDBHelper punkuDBHelper) {
		this.punkuDBHelper = punkuDBHelper;
	}
	
	/**
	 * A null result means either that no row has this id, which is what OrmLite's queryForId
	 * returns on a miss, or that the query failed.
	 */
	@Override
	public TEntity find(int id) {
		TEntity result = null;
		
		try {
			result = getEntityDao().queryForId(id);
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

	@Override
	public List<TEntity> findAll() {
		List<TEntity> result = null;
		
		try {
			result = getEntityDao().queryForAll();
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

	@Override
	public void store(TEntity t) {
		try {
			// createOrUpdate inserts the entity when its id is unset or not found, and updates the
			// existing row otherwise.
			getEntityDao().createOrUpdate(t);
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); throw new android.database.SQLException(e.getMessage(), e); }
	}

	@Override
	public void remove(TEntity t) {
		try {
			getEntityDao().delete(t);
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); throw new android.database.SQLException(e.getMessage(), e); }
	}

	@Override
	public List<TEntity> findFiltered(PreparedQuery<TEntity> specification) {
		List<TEntity> result = null;
		
		try {
			result = getEntityDao().query(specification);
		} catch (SQLException e) { Log.e(TAG, e.getMessage()); }
		
		return result;
	}

}
