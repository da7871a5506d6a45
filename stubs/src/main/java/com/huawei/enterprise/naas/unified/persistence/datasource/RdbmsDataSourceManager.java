/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.datasource;

import com.huawei.enterprise.naas.unified.persistence.api.datasource.DataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hands out JDBC connections of a data source. They run in sql_mode ORACLE, as the platform's database behaves.
 */
public final class RdbmsDataSourceManager {

    private static final RdbmsDataSourceManager INSTANCE = new RdbmsDataSourceManager();

    private RdbmsDataSourceManager() {
    }

    /**
     * The single instance.
     *
     * @return the manager
     */
    public static RdbmsDataSourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new connection; read-only when not writable.
     *
     * @param dataSource the data source
     * @param writable   whether the caller writes
     * @return the connection
     * @throws SQLException when it cannot be opened
     */
    public Connection getConnection(DataSource dataSource, boolean writable) throws SQLException {
        Connection connection = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUser(),
            dataSource.getPassword());
        try (Statement statement = connection.createStatement()) {
            statement.execute("SET SESSION sql_mode='ORACLE'");
        }
        connection.setReadOnly(!writable);
        return connection;
    }
}
