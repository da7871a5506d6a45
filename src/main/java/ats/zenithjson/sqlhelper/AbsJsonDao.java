/*
 * Stores each entity as one JSON document in the JSDOC column of the table the subclass names, and
 * filters rows with JSON_VALUE expressions on fields of that document. Writes go through
 * executeSec and reads through executeQuerySec. Parameters pass through objects2Str first, and
 * conditions may be hand-written or built by CqlFactory as a condition string with its parameter
 * array. Entities are serialized with JsonObjectConverter.object2Json and read back by
 * ResultHandler into entityClass. The two-argument constructor must be used, since it is the only
 * place the connection and entity class are set.
 */
package ats.zenithjson.sqlhelper;

import com.huawei.enterprise.naas.unified.persistence.api.RdbmsAccessUtil;
import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;
import com.huawei.ncecommon.exceptionconvert.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.yang.types.rev100924.DateAndTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON方式数据库操作抽象层，执行数据库CRUD，分页处理等
 *
 * @param <T> 自定义的信息访问对象
 */
public abstract class AbsJsonDao<T extends JsonEntity> {
    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbsJsonDao.class);

    /**
     * Matches the deviceId field of the stored document against one bound parameter.
     */
    private static final String CQL_DEVICEID = "JSON_VALUE(JSDOC, '$.deviceId')=?";

    /**
     * Used by update, deleteById and findById. update binds getEntityKey() here, so it only
     * matches rows whose JSON holds that key under _id.
     */
    private static final String CQL_ID = "JSON_VALUE(JSDOC, '$._id')=?";

    private static final String INVALID_PARA = "[DB]Invalid parameter";

    /**
     * These handlers keep no per-query state, so one instance of each serves every query;
     * ResultHandler reads the outer entityClass.
     */
    private final ResultHandler handler = new ResultHandler();

    private final ResultCountHandler resultCountHandler = new ResultCountHandler();

    /**
     * 连接
     */
    private Connection connection;

    /**
     * 元素类型
     */
    private Class<T> entityClass;

    /**
     * 构造函数
     */
    public AbsJsonDao() {
    }

    /**
     * 构造函数
     *
     * @param entityClass      元素类型
     * @param writableResource 连接
     */
    public AbsJsonDao(Class<T> entityClass, Connection writableResource) {
        // The no-argument constructor leaves both fields null.
        this.connection = writableResource;
        this.entityClass = entityClass;
    }


    /**
     * 获得设备ID的CQL
     *
     * @return CQL
     */
    public String getCqlDeviceid() {
        return CQL_DEVICEID;
    }

    /**
     * 获得ID的CQL
     *
     * @return CQL
     */
    public String getCqlId() {
        return CQL_ID;
    }

    private void executeSec(String sql, Object... params) throws DataAccessException {
        Object[] paramsStr = objects2Str(params);

        RdbmsAccessUtil.executeSec(connection, sql, paramsStr);
    }

    /**
     * Numbers, java.util.Date and its subclasses, and DateAndTime keep their type so the driver
     * binds them natively; anything else becomes its String.valueOf text, so Boolean true is bound
     * as "true".
     */
    private Object[] objects2Str(Object[] params) {
        Object[] paramsStr = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> keyType = params[i].getClass();
            if (Number.class.isAssignableFrom(keyType) || Date.class.isAssignableFrom(keyType) || DateAndTime.class.isAssignableFrom(keyType)) {
                paramsStr[i] = params[i];
            } else {
                paramsStr[i] = String.valueOf(params[i]);
            }
        }
        return paramsStr;
    }

    /**
     * 删除数据,where 条件可选，
     * delete RDBMS language
     *
     * @param condition condition
     * @param params    params
     * @throws DataAccessException 访问数据库异常
     */
    public void delete(String condition, Object... params) throws DataAccessException {

        String tableName = getTableName();

        if (StringUtil.isTrimStrEmpty(tableName)) {
            LOGGER.error("{}, table name is null", INVALID_PARA);
        }

        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("delete ").append(getTableName());

        // With a blank condition every row of the table is deleted and params are ignored.
        if (StringUtils.isBlank(condition)) {
            executeSec(sqlSb.toString());
        } else {
            sqlSb.append(" where ").append(condition);
            executeSec(sqlSb.toString(), params);
        }
    }

    /**
     * 按主键id删除
     *
     * @param id id
     * @throws DataAccessException 访问数据库异常
     */
    public void deleteById(Object id) throws DataAccessException {
        // A null id is only logged; the method returns without deleting anything.
        if(Objects.isNull(id)) {
            LOGGER.error("{}, id is null", INVALID_PARA);
            return;
        }
        delete(getCqlId(), id);
    }

    /**
     * delete * from table
     *
     * @throws DataAccessException 访问数据库异常
     */
    public void deleteAll() throws DataAccessException {
        executeSec("delete " + getTableName());
    }


    /**
     * 根据_id批量删除
     *
     * @param ids 输入的id列表
     * @throws DataAccessException 访问数据库异常
     */
    public void deleteByIds(List<String> ids) throws DataAccessException {
        // 空列表时不删除任何数据
        if (ids.isEmpty()) {
            return;
        }
        CqlFactory cqlFactory = new CqlFactory();
        // For ids [a, b], CqlFactory yields roughly ( ( JSON_VALUE(JSDOC,'$._id')=? ) OR (
        // JSON_VALUE(JSDOC,'$._id')=? ) ) with the objects [a, b], one placeholder per id.
        cqlFactory.addCommonRangeCondition("_id", ids.toArray());
        delete(cqlFactory.getCql(), cqlFactory.getObjects());
    }

    /**
     * 更新
     *
     * @param entity 需要更新的实体
     * @throws DataAccessException 有待完善异常类
     */
    public void update(T entity) throws DataAccessException {
        String uuid = entity.getEntityKey();
        String sql = "update " + getTableName() + " set JSDOC=? where " + getCqlId();

        // The order matters: the JSON text fills JSDOC=? and the key fills the _id placeholder in
        // the where clause.
        executeSec(sql, JsonObjectConverter.object2Json(entity), uuid);
    }

    /**
     * 批量更新
     *
     * @param entityList 实体列表
     * @throws DataAccessException 有待完善异常类
     */
    public void update(List<T> entityList) throws DataAccessException {
        if(Objects.isNull(entityList)) {
            LOGGER.error("{}, entity is null", INVALID_PARA);
            return;
        }
        // Each entity becomes its own update statement; null elements are logged and skipped, and
        // the rest still run.
        for (int i = 0; i < entityList.size(); i++) {
            T entity = entityList.get(i);
            if (Objects.isNull(entity)) {
                LOGGER.error("{}, entityList.get({}) is null", INVALID_PARA, i);
                continue;
            }
            update(entity);
        }
    }

    /**
     * 入库数据，入参为bean
     *
     * @param entity 元素
     * @throws DataAccessException 访问数据库异常
     */
    public void insert(T entity) throws DataAccessException {
        if(entity == null) {
            LOGGER.error("{}, entities is null", INVALID_PARA);
            return;
        }
        // The single entity is wrapped in a list so it shares batchInsert with the list form.
        List<T> entities = new ArrayList<>();
        entities.add(entity);
        batchInsert(getTableName(), entities);
    }

    /**
     * 批量入库，入参为bean
     *
     * @param entities 源List<T>
     * @throws DataAccessException 数据库访问异常
     */
    public void insert(List<T> entities) throws DataAccessException {
        if(entities == null) {
            LOGGER.error("{}, entities is null", INVALID_PARA);
            return;
        }
        batchInsert(getTableName(), entities);
    }

    /**
     * 批量查询所有。
     *
     * @return 所有
     * @throws DataAccessException 访问数据库异常
     */
    public List<T> findAll() throws DataAccessException {
        // A null condition leaves out the where clause, so every row is read.
        return find(null);
    }

    /**
     * 根据条件查询
     *
     * @param condition 条件
     * @param params    入参
     * @return 查询结果列表
     * @throws DataAccessException 访问数据库异常
     */
    public List<T> find(String condition, Object... params) throws DataAccessException {
        // Null start and limit become -1 in findAndOrderAndPaged, meaning no paging was requested.
        return findAndOrderAndPaged(condition, null, null, null, params);
    }

    /**
     * 根据主键id查询
     *
     * @param id id
     * @return 查询结果
     * @throws DataAccessException 访问数据库异常
     */
    public T findById(String id) throws DataAccessException {
        List<T> entities = find(getCqlId(), id);
        // Only the first row is returned when several documents share the id, and no ordering is
        // applied.
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        return entities.get(0);
    }

    /**
     * 根据条件查询的记录条数
     *
     * @param cql        具体cql语句
     * @param parameters 参数列表
     * @return 表的行数
     * @throws DataAccessException 访问数据库异常
     */
    public long count(String cql, Object... parameters) throws DataAccessException {
        StringBuilder sqlSb = new StringBuilder("select count(1) from ").append(getTableName());

        if (!StringUtil.isTrimStrEmpty(cql)) {
            sqlSb.append("  where  ").append(cql);
        }
        Object[] paramsStr = objects2Str(parameters);
        Object count = RdbmsAccessUtil.executeQuerySec(connection,
                resultCountHandler, sqlSb.toString(), paramsStr);
        // The count handler returns a Long for a row and an Integer 0 for none; going through
        // String.valueOf lets parseLong accept both.
        return Long.parseLong(String.valueOf(count));
    }

    /**
     * 根据条件查询，排序，分页
     *
     * @param cql        具体cql语句
     * @param orders     排序
     * @param start      分页开始
     * @param limit      分页结束
     * @param parameters 参数列表
     * @return 查询结果
     * @throws DataAccessException 访问数据库异常
     */
    public List<T> findAndOrderAndPaged(String cql, String orders, Integer start, Integer limit, Object... parameters) throws DataAccessException {
        StringBuilder sqlSb = new StringBuilder("select JSDOC from ").append(getTableName());
        if (!StringUtil.isTrimStrEmpty(cql)) {
            sqlSb.append("  where  ").append(cql);
        }

        // 未指定分页参数时使用-1
        int[] position = {
                start == null ? -1 : start, limit == null ? -1 : limit
        };
        // The order and page fragments are appended after the optional where clause; position
        // holds start then limit, with -1 for whichever is absent.
        sqlSb.append(JsonSqlConverter.getOrderSql(orders, entityClass))
                .append(JsonSqlConverter.getPageSql(position));

        String sql = sqlSb.toString();
        Object[] paramsStr = objects2Str(parameters);

        Object queryResult = RdbmsAccessUtil.executeQuerySec(connection, handler, sql, paramsStr);
        // Any result that is not a List yields an empty list, never null.
        if (queryResult instanceof List) {
            return (List<T>) queryResult;
        }
        return Collections.emptyList();
    }


    /**
     * 根据条件查询，排序
     *
     * @param cql        cql
     * @param orders     orders
     * @param parameters parameters
     * @return 查询结果
     * @throws DataAccessException 访问数据库异常
     */
    public List<T> findAndOrder(String cql, String orders, Object... parameters) throws DataAccessException {
        return findAndOrderAndPaged(cql, orders, null, null, parameters);
    }

    /**
     * 根据条件查询，分页
     *
     * @param cql        条件
     * @param start      开始位置
     * @param limit      分页结束
     * @param parameters 参数列表
     * @return 查询结果
     * @throws DataAccessException 访问数据库异常
     */
    public List<T> findAndPaged(String cql, int start, int limit, Object... parameters) throws DataAccessException {
        // The int arguments are boxed, so paging is always requested here, unlike findAndOrder.
        return findAndOrderAndPaged(cql, null, start, limit, parameters);
    }

    /**
     * 获得表名
     *
     * @return 表名
     */
    protected abstract String getTableName();

    /**
     * 批量入库
     *
     * @param tableName 表名
     * @param entities  列表
     * @throws DataAccessException 访问数据库异常
     */
    private void batchInsert(String tableName, List<T> entities) throws DataAccessException {
        // insert语句
        final String sql = "insert into " + tableName + " (JSDOC) values (?)";

        // 执行批量入库
        RdbmsAccessUtil.executeSec(connection, sql, preparedStatement -> {
            // 循环处理每个记录:取出参数、设置参数、添加到批处理中
            for (int i = 0; i < entities.size(); i++) {
                // All non-null entities share one prepared statement; each JSON text is bound to
                // the single placeholder and added to the batch.
                T entity = entities.get(i);
                // 参数
                if(Objects.isNull(entity)) {
                    LOGGER.error("{}, entities[{}] is null", INVALID_PARA, i);
                    continue;
                }
                // 添加批处理
                preparedStatement.setString(1, JsonObjectConverter.object2Json(entity));
                preparedStatement.addBatch();
            }
            // A single executeBatch sends every row at once, after the loop has skipped the null
            // entries.
            preparedStatement.executeBatch();
            return null;
        });
    }

    /**
     * 结果集处理
     */
    private final class ResultHandler implements RdbmsAccessUtil.IResultSetHandler {
        @Override
        public Object handle(ResultSet resultSet) throws SQLException {
            List<T> result = new ArrayList<>();
            while (resultSet.next()) {
                String entityJson = resultSet.getString(1);
                // Column 1 is JSDOC from the select. json2Object returns null when parsing fails,
                // so the list can hold null entries.
                T entity = JsonObjectConverter.json2Object(entityJson, entityClass);
                result.add(entity);
            }
            return result;
        }
    }

    /**
     * 结果集处理
     */
    private final class ResultCountHandler implements RdbmsAccessUtil.IResultSetHandler {
        @Override
        public Object handle(ResultSet resultSet) throws SQLException {
            if(resultSet.next()) {
                return resultSet.getLong(1);
            }
            // An empty result gives Integer 0, which count turns into 0L.
            return 0;
        }
    }
}
