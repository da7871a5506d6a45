/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.hibernate.api;

import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.PersistenceException;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.query.Query;

/**
 * Runs each call in its own session and transaction; a HibernateException (a PersistenceException)
 * becomes a DataAccessException.
 */
public class HWHibernateTemplate {

    private final SessionFactory sessionFactory;

    /**
     * Constructor.
     *
     * @param sessionFactory the session factory
     */
    public HWHibernateTemplate(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Saves a new entity.
     *
     * @param entity the entity
     * @throws DataAccessException on failure
     */
    public void save(Object entity) throws DataAccessException {
        bulkSave(List.of(entity));
    }

    /**
     * Saves new entities.
     *
     * @param entities the entities
     * @throws DataAccessException on failure
     */
    public void bulkSave(Collection<?> entities) throws DataAccessException {
        eachInOneSession(entities, Session::save);
    }

    /**
     * Saves or updates an entity.
     *
     * @param entity the entity
     * @throws DataAccessException on failure
     */
    public void saveOrUpdate(Object entity) throws DataAccessException {
        bulkSaveOrUpdate(List.of(entity));
    }

    /**
     * Saves or updates entities.
     *
     * @param entities the entities
     * @throws DataAccessException on failure
     */
    public void bulkSaveOrUpdate(Collection<?> entities) throws DataAccessException {
        eachInOneSession(entities, Session::saveOrUpdate);
    }

    /**
     * Deletes an entity.
     *
     * @param entity the entity
     * @throws DataAccessException on failure
     */
    public void delete(Object entity) throws DataAccessException {
        deleteAll(List.of(entity));
    }

    /**
     * Deletes entities.
     *
     * @param entities the entities
     * @throws DataAccessException on failure
     */
    public void deleteAll(Collection<?> entities) throws DataAccessException {
        eachInOneSession(entities, Session::delete);
    }

    /**
     * Runs a named query with positional parameters (?1, ?2, ...).
     *
     * @param queryName the named query
     * @param params    the parameters
     * @param <E>       the row type
     * @return the rows
     * @throws DataAccessException on failure
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> findByNamedQuery(String queryName, Object... params) throws DataAccessException {
        return execute(session -> (List<E>) bindPositional(session.getNamedQuery(queryName), params).list());
    }

    /**
     * Finds all that the criteria match.
     *
     * @param criteria the criteria
     * @param <E>      the row type
     * @return the rows
     * @throws DataAccessException on failure
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> findByCriteria(DetachedCriteria criteria) throws DataAccessException {
        return execute(session -> criteria.getExecutableCriteria(session).list());
    }

    /**
     * Finds one page of what the criteria match.
     *
     * @param criteria    the criteria
     * @param currentPage the page, numbered from 1
     * @param pageSize    the page size
     * @param <E>         the row type
     * @return the rows
     * @throws DataAccessException on failure
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> findByCriteria(DetachedCriteria criteria, int currentPage, int pageSize)
        throws DataAccessException {
        return execute(session -> criteria.getExecutableCriteria(session)
            .setFirstResult((currentPage - 1) * pageSize).setMaxResults(pageSize).list());
    }

    /**
     * Runs a named update or delete with named parameters.
     *
     * @param queryName the named query
     * @param paramMap  the parameters by name
     * @return the number of rows changed
     * @throws DataAccessException on failure
     */
    public int executeByNameQuery(String queryName, Map<String, Object> paramMap) throws DataAccessException {
        return execute(session -> {
            Query<?> query = session.getNamedQuery(queryName);
            if (paramMap != null) {
                paramMap.forEach(query::setParameter);
            }
            return query.executeUpdate();
        });
    }

    /**
     * Counts by a named count query with positional parameters.
     *
     * @param queryName the named query
     * @param params    the parameters, or null
     * @return the count
     * @throws DataAccessException on failure
     */
    public int getTotalCountByNamedQuery(String queryName, Object... params) throws DataAccessException {
        return execute(session -> ((Number) bindPositional(session.getNamedQuery(queryName), params)
            .uniqueResult()).intValue());
    }

    /**
     * Counts what the criteria match.
     *
     * @param criteria the criteria
     * @return the count
     * @throws DataAccessException on failure
     */
    public int getTotalCountByCriteria(DetachedCriteria criteria) throws DataAccessException {
        return execute(session -> {
            Criteria executable = criteria.getExecutableCriteria(session);
            executable.setProjection(Projections.rowCount());
            Number count = (Number) executable.uniqueResult();
            criteria.setProjection(null);
            return count.intValue();
        });
    }

    private static Query<?> bindPositional(Query<?> query, Object[] params) {
        for (int i = 0; params != null && i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }

    private void eachInOneSession(Collection<?> entities, BiConsumer<Session, Object> work)
        throws DataAccessException {
        execute(session -> {
            entities.forEach(entity -> work.accept(session, entity));
            return null;
        });
    }

    private <R> R execute(Function<Session, R> work) throws DataAccessException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            R result = work.apply(session);
            transaction.commit();
            return result;
        } catch (PersistenceException e) {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
            throw new DataAccessException("hibernate operation failed", e);
        } finally {
            session.close();
        }
    }
}
