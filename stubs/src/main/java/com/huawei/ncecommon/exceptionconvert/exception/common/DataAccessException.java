/*
 * Stand-in for the platform library com.huawei.ncecommon.exceptionconvert; it is not that library.
 * Only the members this project calls are here.
 */
package com.huawei.ncecommon.exceptionconvert.exception.common;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

/**
 * A database access failed.
 */
public class DataAccessException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause   the cause
     */
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
