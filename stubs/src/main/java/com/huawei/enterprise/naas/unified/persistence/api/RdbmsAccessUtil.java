/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.api;

import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.yang.types.rev100924.DateAndTime;

/**
 * Runs parameterised SQL on a caller's connection.
 */
public final class RdbmsAccessUtil {

    private RdbmsAccessUtil() {
    }

    /**
     * Handles a query's result set.
     */
    public interface IResultSetHandler {
        /**
         * Makes a result of the rows.
         *
         * @param resultSet the rows
         * @return the result
         * @throws SQLException on a read failure
         */
        Object handle(ResultSet resultSet) throws SQLException;
    }

    /**
     * Works with a prepared statement.
     *
     * @param <R> the result type
     */
    public interface IStatementCallback<R> {
        /**
         * Uses the statement.
         *
         * @param preparedStatement the prepared statement
         * @return the result
         * @throws SQLException on a failure
         */
        R doInStatement(PreparedStatement preparedStatement) throws SQLException;
    }

    /**
     * Runs a statement with its parameters bound in order.
     *
     * @param connection the connection
     * @param sql        the statement; a trailing line holding only "/" is dropped
     * @param params     the parameters
     * @return whether it returned rows or changed any
     * @throws DataAccessException on a SQL failure
     */
    public static boolean executeSec(Connection connection, String sql, Object... params) throws DataAccessException {
        return executeSec(connection, sql, statement -> {
            bind(statement, params);
            return statement.execute() || statement.getUpdateCount() > 0;
        });
    }

    /**
     * Hands the prepared statement to the callback.
     *
     * @param connection the connection
     * @param sql        the statement
     * @param callback   the callback
     * @param <R>        the result type
     * @return what the callback returns
     * @throws DataAccessException on a SQL failure
     */
    public static <R> R executeSec(Connection connection, String sql, IStatementCallback<R> callback)
        throws DataAccessException {
        try (PreparedStatement statement = connection.prepareStatement(trimBlockEnd(sql))) {
            return callback.doInStatement(statement);
        } catch (SQLException e) {
            throw new DataAccessException("execute sql failed", e);
        }
    }

    /**
     * Runs a query and hands its rows to the handler.
     *
     * @param connection the connection
     * @param handler    the handler
     * @param sql        the query
     * @param params     the parameters
     * @return what the handler makes of the rows
     * @throws DataAccessException on a SQL failure
     */
    public static Object executeQuerySec(Connection connection, IResultSetHandler handler, String sql,
        Object... params) throws DataAccessException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (SQLException e) {
            throw new DataAccessException("query sql failed", e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Number) {
                statement.setObject(i + 1, param);
            } else if (param instanceof Date) {
                statement.setTimestamp(i + 1, new Timestamp(((Date) param).getTime()));
            } else if (param instanceof DateAndTime) {
                statement.setString(i + 1, ((DateAndTime) param).getValue());
            } else {
                statement.setString(i + 1, param == null ? null : String.valueOf(param));
            }
        }
    }

    private static String trimBlockEnd(String sql) {
        return sql.replaceFirst("\\R\\s*/\\s*\\z", "");
    }
}
