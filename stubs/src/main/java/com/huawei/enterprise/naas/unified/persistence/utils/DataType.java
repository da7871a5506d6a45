/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.utils;

/**
 * Kind of data store a module asks for.
 */
public enum DataType {
    /**
     * Relational database.
     */
    RDBMS
}
