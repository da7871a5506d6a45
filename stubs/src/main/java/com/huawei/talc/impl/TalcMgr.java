/*
 * Stand-in for the platform's tracing agent com.huawei.talc; it is not that agent.
 * Only the members this project calls are here.
 */
package com.huawei.talc.impl;

/**
 * Keeps each thread's tracing context.
 */
public final class TalcMgr {

    private static final TalcMgr INSTANCE = new TalcMgr();

    private final ThreadLocal<TalcThreadCtxExchange> threadLocal = ThreadLocal.withInitial(TalcThreadCtxExchange::new);

    private TalcMgr() {
    }

    /**
     * The single instance.
     *
     * @return the manager
     */
    public static TalcMgr getInstance() {
        return INSTANCE;
    }

    /**
     * The calling thread's context holder; its value is never null.
     *
     * @return the thread-local context
     */
    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return threadLocal;
    }
}
