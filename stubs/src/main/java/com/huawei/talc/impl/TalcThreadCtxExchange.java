/*
 * Stand-in for the platform's tracing agent com.huawei.talc; it is not that agent.
 * Only the members this project calls are here.
 */
package com.huawei.talc.impl;

import lombok.Getter;
import lombok.Setter;

/**
 * One thread's tracing context: trace id, span id, parent id and sampling.
 */
@Getter
@Setter
public class TalcThreadCtxExchange {

    private long traceID;

    private long spanID;

    private long parentID;

    private boolean sampling;

    /**
     * Whether this trace is sampled.
     *
     * @return the sampling flag
     */
    public boolean getSampling() {
        return sampling;
    }
}
