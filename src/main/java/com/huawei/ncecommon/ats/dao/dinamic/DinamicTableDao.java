/*
 * Base DAO for short-lived tables whose names are a subclass-supplied prefix plus a UUID. A caller
 * generates a name, creates the table with a device_id primary key, inserts device ids into it and
 * later drops it. Tables with the prefix whose last DDL time is more than five minutes old are
 * listed as expired so they can be removed. Queries go through queryData, which uses
 * ResultSetHandler to turn rows into maps from column name to string value. Each method opens its
 * own connection with try-with-resources, so nothing is held between calls.
 */
package com.huawei.ncecommon.ats.dao.dinamic;

import com.huawei.enterprise.naas.unified.persistence.api.RdbmsAccessUtil;
import com.huawei.enterprise.naas.unified.persistence.api.datasource.DataSource;
import com.huawei.enterprise.naas.unified.persistence.api.util.AdaptUtil;
import com.huawei.enterprise.naas.unified.persistence.datasource.RdbmsDataSourceManager;
import com.huawei.enterprise.naas.unified.persistence.utils.DataType;
import com.huawei.ncecommon.ats.util.time.DateTimeUtil;
import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DinamicTableDao {

    /**
     * 日志类
     */
    private static final Logger log = LoggerFactory.getLogger(DinamicTableDao.class);

    /**
     * 表有效时间，单位为分钟
     */
    private static final long TABLE_VALID_DERATION = 5;
    /**
     * 数据源
     */
    private final DataSource dataSource;

    public DinamicTableDao(String moduleId, DataType dataType) {
        this.dataSource = AdaptUtil.getDataSource(moduleId, dataType, null);
    }

    /**
     * 获取过期的表名称列表
     *
     * @return 表名称列表
     */
    public List<String> getTableNamesOutOfData() {
        // The cutoff is now minus five minutes; tables last altered before it count as expired.
        Date expiredBefore = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(TABLE_VALID_DERATION));
        String sql = "select table_name from my_tables where table_name like ? and LAST_DDL_TIME < ?";

        List<Map<String, String>> result;
        try {
            // The prefix plus % matches every table produced by generateTableName; the cutoff is
            // bound as a formatted string.
            result = queryData(sql, DinamicDaoUtil.COLUMN_TABLE_NAME, getTableNamePrefix() + "%",
                DateTimeUtil.getDBNormalFormat(expiredBefore));
        } catch (DataAccessException e) {
            log.error("query data failed ", e);
            // A query failure yields an empty list rather than an exception, so callers simply
            // remove nothing.
            return Collections.emptyList();
        }

        List<String> tableNames = new ArrayList<>();
        if (null == result) {
            return tableNames;
        }

        for (Map<String, String> entry : result) {
            tableNames.add(entry.get("table_name"));
        }
        return tableNames;
    }

    /**
     * 批量插入同一个表数据
     *
     * @param tableNameOrg 表名称
     * @param deviceIdList 设备id
     * @throws DataAccessException 访问数据库的异常
     */
    public void insertList(String tableNameOrg, List<String> deviceIdList) throws DataAccessException {
        if (CollectionUtils.isEmpty(deviceIdList) || StringUtils.isEmpty(tableNameOrg)) {
            log.warn("sql is null, can not execute.");
            return;
        }

        final String sqlTemplate = "INSERT IGNORE INTO ";
        final String sqlTail = " (device_id) values (?)";
        final String sqlReplace = "[\"';]";

        // The table name is concatenated into the SQL rather than bound, so double quotes, single
        // quotes and semicolons are removed; only the device ids are bound parameters.
        String tableName = tableNameOrg.replaceAll(sqlReplace, "");

        log.debug("executeSql tableName {}, deviceIdList: {}", tableName, deviceIdList);
        try (
            Connection connection = RdbmsDataSourceManager.getInstance().getConnection(dataSource, true)) {
            // Each id runs as a separate statement on the same connection; INSERT IGNORE lets an
            // id already present under the device_id primary key be skipped instead of failing.
            for (String deviceId : deviceIdList) {
                String sql = sqlTemplate + tableName + sqlTail;
                boolean rs = RdbmsAccessUtil.executeSec(connection, sql, deviceId);
                if (rs) {
                    log.debug("executeSql success");
                } else {
                    log.debug("executeSql affect no record");
                }
            }
        } catch (SQLException e) {
            log.error("executeSql error with exception");
            // SQL errors are wrapped in DataAccessException, while a DataAccessException raised by
            // executeSec propagates unchanged.
            throw new DataAccessException("insert device ids failed", e);
        }
    }

    /**
     * 查询数据
     *
     * @param sql     查询的SQL
     * @param columns 查询的列
     * @return 返回二维的键值对
     * @throws DataAccessException 访问数据库的异常
     */
    protected List<Map<String, String>> queryData(String sql, List<String> columns, String...paramList)
        throws DataAccessException {
        log.debug("QueryData sql: {}, params: {}, columns:{} ", sql, paramList, columns);
        try (
            Connection connection = RdbmsDataSourceManager.getInstance().getConnection(dataSource, false)) {
            // The handler returns a list of maps, which is why the cast is unchecked; the entries
            // of paramList are bound in order to the ? markers.
            return (List<Map<String, String>>) RdbmsAccessUtil.executeQuerySec(connection,
                new ResultSetHandler(columns), sql, (Object[]) paramList);
        } catch (SQLException e) {
            log.error("[NET-SYNC] query data failed with exception");
            throw new DataAccessException("query data failed", e);
        }
    }

    /**
     * 批量删除表
     *
     * @param tableNameList 表名称列表
     */
    public void removeTables(List<String> tableNameList) {
        if (CollectionUtils.isEmpty(tableNameList)) {
            log.warn("[NET-SYNC-L]tableNames is empty, can not execute.");
            return;
        }

        final String sqlTemplate = "DROP TABLE IF EXISTS ";

        log.debug("executeSql tableNames {} ", tableNameList);
        try (
            Connection connection = RdbmsDataSourceManager.getInstance().getConnection(dataSource, true)) {
            if (null == connection) {
                log.error("[NET-SYNC-H] error create connection null");
                return;
            }

            // Names are used as given; the first failure leaves the loop, so later tables are not
            // dropped, and errors are only logged.
            for (String tableName : tableNameList) {
                String sql = sqlTemplate + tableName;
                boolean rs = RdbmsAccessUtil.executeSec(connection, sql);
                if (rs) {
                    log.debug("executeSql success");
                } else {
                    log.debug("executeSql affect no record");
                }
            }
        } catch (SQLException e) {
            log.error("executeSql error with exception");
        } catch (DataAccessException e) {
            log.error("remove tables failed {}", tableNameList);
        }
    }

    /**
     * 建表
     *
     * @param tableNameOrg 关联表名
     */
    public void createTable(String tableNameOrg) throws DataAccessException {
        log.info("createTable name {}", tableNameOrg);

        final String sqlReplace = "[\"';]";
        String tableName = tableNameOrg.replaceAll(sqlReplace, "");
        // Quotes and semicolons are stripped before the name is placed into the create block.
        String createSql = DinamicDaoUtil.getStaticSqlByTableName(tableName);
        try (
            Connection createTableConnection
                = RdbmsDataSourceManager.getInstance().getConnection(dataSource, true)) {
            if (null == createTableConnection) {
                log.error("[NET-SYNC-H] error create connection null");
                return;
            }
            RdbmsAccessUtil.executeSec(createTableConnection, createSql);
        } catch (DataAccessException e) {
            log.warn("createTable error", e);
            // If creation failed but the table exists anyway, the error is swallowed; otherwise it
            // is rethrown.
            if (isExistByTableName(tableName)) {
                return;
            }
            throw e;
        } catch (SQLException e) {
            log.warn("createTable error, errorCode: {}, sqlState: {}", e.getErrorCode(), e.getSQLState());
            throw new DataAccessException("create table failed", e);
        }
    }

    /**
     * 表是否存在
     *
     * @param tableName 表名
     * @return true存在，false不存在
     */
    private boolean isExistByTableName(String tableName) {
        // This connection is only checked for null; queryData opens its own connection for the
        // lookup.
        try (Connection parallelConnection =
            RdbmsDataSourceManager.getInstance().getConnection(dataSource, false)) {
            if (null == parallelConnection) {
                return false;
            }
            String sql = "select table_name from my_tables where table_name = ? ";
            // The lookup compares against the upper-cased name, and any error counts as the table
            // not existing.
            List<Map<String, String>> result = queryData(sql, DinamicDaoUtil.COLUMN_TABLE_NAME,
                tableName.toUpperCase(Locale.ENGLISH));
            return CollectionUtils.isNotEmpty(result);
        } catch (DataAccessException | SQLException e) {
            log.error("loadDBForLinkTable DataAccessException");
        }
        return false;
    }

    /**
     * 获取表的名称前缀
     *
     * @return 返回对应的前缀
     */
    protected abstract String getTableNamePrefix();

    /**
     * 生成随机的表名称
     *
     * @return 返回对应的表名称
     */
    public String generateTableName() {
        final String replaceStr = "-";
        // A UUID without hyphens is 32 hex characters, which are appended to the prefix.
        String tail = UUID.randomUUID().toString().replace(replaceStr, "");
        return getTableNamePrefix() + tail;
    }

    /**
     * Reads each configured column from every row by label as a string; a null result set gives an
     * empty list.
     */
    private static class ResultSetHandler implements RdbmsAccessUtil.IResultSetHandler {

        private final List<String> columns;

        ResultSetHandler(List<String> columns) {
            this.columns = columns;
        }

        @Override
        public List<Map<String, String>> handle(ResultSet resultSet) throws SQLException {
            List<Map<String, String>> rows = new ArrayList<>();
            if (resultSet == null) {
                return rows;
            }

            while (resultSet.next()) {
                Map<String, String> entryMap = new HashMap<>();
                for (String column : this.columns) {
                    // A column missing from the result set makes getString throw SQLException,
                    // which ends the whole query.
                    entryMap.put(column, resultSet.getString(column));
                }
                rows.add(entryMap);
            }
            return rows;
        }
    }
}
