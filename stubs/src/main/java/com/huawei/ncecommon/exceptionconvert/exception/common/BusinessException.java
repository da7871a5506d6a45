/*
 * Stand-in for the platform library com.huawei.ncecommon.exceptionconvert; it is not that library.
 * Only the members this project calls are here.
 */
package com.huawei.ncecommon.exceptionconvert.exception.common;

import com.huawei.ncecommon.exceptionconvert.exception.BaseException;

/**
 * A business rule was broken.
 */
public class BusinessException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public BusinessException(String message) {
        super(message);
    }
}
