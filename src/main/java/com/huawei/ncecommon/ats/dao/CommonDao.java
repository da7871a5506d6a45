/*
 * Generic DAO over a Hibernate-style template that is built once from the data source for a module
 * id and data type; every operation delegates to that template. Subclasses use the protected
 * insert, find, count and named-query methods, while update and the entity-based deletes are
 * public. Helper methods build criteria: equality restrictions that skip blank values, and LIKE
 * expressions that use backslash as the escape character, which pairs with procEscChar to match
 * user text literally.
 */
package com.huawei.ncecommon.ats.dao;

import com.huawei.enterprise.naas.unified.persistence.api.datasource.DataSource;
import com.huawei.enterprise.naas.unified.persistence.api.util.AdaptUtil;
import com.huawei.enterprise.naas.unified.persistence.hibernate.api.HWHibernateTemplate;
import com.huawei.enterprise.naas.unified.persistence.hibernate.api.HWHibernateUtil;
import com.huawei.enterprise.naas.unified.persistence.hibernate.api.criterion.EscapedLikeExpression;
import com.huawei.enterprise.naas.unified.persistence.utils.DataType;
import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class CommonDao<T> {
    /**
     * One template shared by all operations of this instance.
     */
    private final HWHibernateTemplate myDao;

    public CommonDao(String moduleId, DataType dataType) {
        DataSource dataSource = AdaptUtil.getDataSource(moduleId, dataType, null);
        myDao = HWHibernateUtil.buildHWHibernateTemplate(dataSource);
    }

    public static String procEscChar(String srcStr) {
        if (null == srcStr) {
            return null;
        }
        // Backslash is escaped first so that the escapes added for % and _ are not doubled; for
        // example a_b%c becomes a\_b\%c, which matches the backslash escape used in
        // getLikeExpression.
        return srcStr.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    protected void insert(T entity) throws DataAccessException {
        myDao.save(entity);
    }

    protected void insert(Collection<T> entities) throws DataAccessException {
        myDao.bulkSave(entities);
    }

    public void update(T entity) throws DataAccessException {
        myDao.saveOrUpdate(entity);
    }

    public void update(Collection<T> entities) throws DataAccessException {
        myDao.bulkSaveOrUpdate(entities);
    }

    protected T findOne(String nameQuery, Object... parameters) throws DataAccessException {
        // Returns the first row of the named query, or null when there are none; any further rows
        // are ignored.
        List<T> result = find(nameQuery, parameters);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    protected T findOne(DetachedCriteria criteria) throws DataAccessException {
        List<T> result = findByCriteria(criteria);
        if (null == result || result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    protected List<T> find(String nameQuery, Object... parameters) throws DataAccessException {
        return myDao.findByNamedQuery(nameQuery, parameters);
    }

    protected List<Object[]> findWithCondition(String nameQuery, Object... parameters) throws DataAccessException {
        return myDao.findByNamedQuery(nameQuery, parameters);
    }

    protected List<T> findByCriteria(DetachedCriteria criteria) throws DataAccessException {
        return myDao.findByCriteria(criteria);
    }

    /**
     * 支持分页
     */
    protected List<T> findByCriteria(DetachedCriteria criteria, int currentPage, int pageSize)
        throws DataAccessException {
        // A non-positive page size returns every row; a non-positive page number falls back to 1,
        // so pages are counted from 1 here.
        if (pageSize <= 0) {
            return myDao.findByCriteria(criteria);
        } else if (currentPage <= 0) {
            return myDao.findByCriteria(criteria, 1, pageSize);
        } else {
            return myDao.findByCriteria(criteria, currentPage, pageSize);
        }
    }

    protected void delete(String findNameQuery, Object... parameters) throws DataAccessException {
        // Loads the matching entities first and then deletes them through the template.
        myDao.deleteAll(find(findNameQuery, parameters));
    }

    public void delete(T entity) throws DataAccessException {
        myDao.delete(entity);
    }

    protected void executeByNameQuery(String executeNamedQuery, Map<String, Object> paramMap)
        throws DataAccessException {
        myDao.executeByNameQuery(executeNamedQuery, paramMap);
    }

    protected int countAll(String nameQuery) throws DataAccessException {
        // Passes no parameters, so the named query must not expect any.
        return myDao.getTotalCountByNamedQuery(nameQuery, null);
    }

    protected int countByCriteria(DetachedCriteria criteria) throws DataAccessException {
        return myDao.getTotalCountByCriteria(criteria);
    }

    protected void addCriteriaEqRestriction(DetachedCriteria criteria, String propertyName, Object propertyValue) {
        // Null and empty-string values add no restriction, so optional filters can be passed
        // straight through.
        if (null == propertyValue) {
            return;
        }
        if (propertyValue instanceof String && StringUtils.isEmpty((String) propertyValue)) {
            return;
        }
        criteria.add(Restrictions.eq(propertyName, propertyValue));
    }

    protected LikeExpression getLikeExpression(String propertyName, String value) {
        // MatchMode.ANYWHERE matches the value at any position in the property; because backslash
        // is the escape character, the value should be escaped with procEscChar first.
        return new EscapedLikeExpression(propertyName, value, MatchMode.ANYWHERE, '\\', false);
    }

    public void deleteAll(Collection<T> collection) throws DataAccessException {
        myDao.deleteAll(collection);
    }

}
