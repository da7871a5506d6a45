/*
 * Stand-in for the platform library com.huawei.ncecommon.exceptionconvert; it is not that library.
 * Only the members this project calls are here.
 */
package com.huawei.ncecommon.exceptionconvert.exception;

/**
 * Checked base of the platform's exceptions.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public BaseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause   the cause
     */
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
