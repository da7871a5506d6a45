/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.api.util;

import com.huawei.enterprise.naas.unified.persistence.api.datasource.DataSource;
import com.huawei.enterprise.naas.unified.persistence.utils.DataType;

/**
 * Finds a module's data source. The JDBC URL, user and password come from the settings
 * ats.db.url, ats.db.user and ats.db.password (system properties, or the environment variables
 * ATS_DB_URL, ATS_DB_USER and ATS_DB_PASSWORD), by default the MariaDB of stubs/mariadb.sh on this machine.
 */
public final class AdaptUtil {

    private AdaptUtil() {
    }

    /**
     * The data source of a module.
     *
     * @param moduleId the module
     * @param dataType the kind of store
     * @param dbName   the database name; this stand-in always uses the configured one
     * @return the data source
     */
    public static DataSource getDataSource(String moduleId, DataType dataType, String dbName) {
        return new DataSource(setting("ats.db.url", "jdbc:mariadb://localhost:3306/ats"), setting("ats.db.user", "ats"),
            setting("ats.db.password", "ats"));
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase(java.util.Locale.ENGLISH).replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }
}
