/*
 * Runtime assertion helpers: a false condition logs the message and a stack trace, then throws
 * RuntimeException. The implication and equivalence checks reduce to the plain check.
 */
package ats.util.debug;

import ats.util.logger.LoggerProvider;

import org.slf4j.Logger;

/**
 * AssertProvider ats断言工具类
 */
public final class AssertProvider {

    private static final Logger LOGGER =
            LoggerProvider.getClassLogger(AssertProvider.class);

    private AssertProvider() {
    }

    /**
     * @param rc 条件
     * @param desp 失败描述
     */
    public static void atsAssert(boolean rc, String desp) {
        if (!rc) {
            // Built before logging so that the logged trace and the thrown exception are the same
            // object.
            RuntimeException exp  = new RuntimeException("assert:" + desp);

            LOGGER.error("assert: {}", desp);
            LOGGER.error("{}", TraceProvider.getExceptionStackTrace(exp));

            throw exp;
        }
    }
    public static void atsAssert(boolean rc) {
        if (!rc) {
            RuntimeException exp = new RuntimeException("assert");

            LOGGER.error("assert");
            LOGGER.error("{}", TraceProvider.getExceptionStackTrace(exp));
            throw exp;
        }
    }

    /**
     * @param condition 前提条件
     * @param rc 前提成立时需满足的条件
     */
    public static void atsAssertIfThen(boolean condition,boolean rc) {
        // Nothing is checked when condition is false, so only (true, false) throws.
        if (condition) {
            atsAssert(rc);
        }
    }

    /**
     * 充要条件判定
     * @param rc1 条件1
     * @param rc2 条件2
     */
    public static void atsAssertSufficientNecessary(boolean rc1, boolean rc2) {
        // Passes only when both are equal; (true, false) fails the first check and (false, true)
        // fails the second.
        if (rc1) {
            atsAssert(rc2);
        }
        if (rc2) {
            atsAssert(rc1);
        }
    }
}
