/*
 * Stand-in for the platform REST client com.huawei.bsp; it is not that client.
 * Only the members this project calls are here.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * A REST client.
 */
public interface Restful {

    /**
     * Posts the raw data with the headers.
     *
     * @param url    the URL
     * @param params the body and headers
     * @return the response
     * @throws ServiceException when the request cannot be sent
     */
    RestfulResponse post(String url, RestfulParametes params) throws ServiceException;

    /**
     * Gets with the headers.
     *
     * @param url    the URL
     * @param params the headers
     * @return the response
     * @throws ServiceException when the request cannot be sent
     */
    RestfulResponse get(String url, RestfulParametes params) throws ServiceException;
}
