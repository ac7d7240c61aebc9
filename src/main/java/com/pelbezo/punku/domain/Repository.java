/*
 * Generic storage contract for Entity subclasses with int keys: it exposes the ORMLite DAO plus
 * lookup by id, listing, filtered queries, store and remove.
 */
package com.pelbezo.punku.domain;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

public interface Repository<TEntity extends Entity> {

    Dao<TEntity, Integer> getEntityDao();

    TEntity find(int Id);

    List<TEntity> findAll();

    List<TEntity> findFiltered(PreparedQuery<TEntity> preparedQuery);

    void store(TEntity entity);

    void remove(TEntity entity);

}
