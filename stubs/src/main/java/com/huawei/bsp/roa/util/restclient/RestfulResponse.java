/*
 * Stand-in for the platform REST client com.huawei.bsp; it is not that client.
 * Only the members this project calls are here.
 */
package com.huawei.bsp.roa.util.restclient;

import lombok.Getter;

/**
 * A response's status and body.
 */
@Getter
public class RestfulResponse {

    private final int status;

    private final String responseContent;

    /**
     * Constructor.
     *
     * @param status          the HTTP status
     * @param responseContent the body
     */
    public RestfulResponse(int status, String responseContent) {
        this.status = status;
        this.responseContent = responseContent;
    }
}
