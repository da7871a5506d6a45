/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.api.datasource;

import lombok.Getter;

/**
 * Connection settings of one module's database.
 */
@Getter
public class DataSource {

    private final String url;

    private final String user;

    private final String password;

    /**
     * Constructor.
     *
     * @param url      the JDBC URL
     * @param user     the user
     * @param password the password
     */
    public DataSource(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }
}
