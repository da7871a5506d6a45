/*
 * Stand-in for the platform REST client com.huawei.bsp; it is not that client.
 * Only the members this project calls are here.
 */
package com.huawei.bsp.remoteservice.exception;

/**
 * A remote service call could not be made.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause   the cause
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
