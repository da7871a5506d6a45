/*
 * Stand-in for the platform REST client com.huawei.bsp; it is not that client.
 * Only the members this project calls are here.
 */
package com.huawei.bsp.roa.util.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A request's raw body and headers.
 */
@Getter
public class RestfulParametes {

    @Setter
    private String rawData;

    private final Map<String, String> headerMap = new LinkedHashMap<>();

    /**
     * Adds a header.
     *
     * @param name  the header name
     * @param value the header value
     */
    public void putHttpContextHeader(String name, String value) {
        headerMap.put(name, value);
    }
}
