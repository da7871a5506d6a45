/*
 * Hands out SLF4J loggers: fixed-name console and diagnostic loggers, per-class loggers, and
 * arbitrary named loggers cached in a concurrent map. It also has helpers that put or remove an
 * envId entry in the calling thread's MDC so log lines can carry it.
 */
package ats.util.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 标准的Logger服务。依赖于Slf4j的实现，Slf4j的实现接入应当依赖于支持mdc属性的组合，例如logback-classic。本实现提供如下便捷方法或功能：
 *
 * <pre>
 * 1.获取标准控制台日志输出器getConsoleLogger，用于业务日志输出。
 * 2.获取标准诊断日志输出器getDiagLogger，该输出器用于输出调试追踪特定日志。
 * 3.支持全链路日志追踪，通过MDC属性设置日志对应的环境ID标识。
 * </pre>
 */
public final class LoggerProvider {

    private static final String ENV_ID_TAG = "envId";

    private static final Map<String, Logger> USER_LOGGERS = new ConcurrentHashMap<>();

    private LoggerProvider() {

    }

    /**
     * MDC values are per thread. Call unSetEnvId on the same thread once the work is done, or the
     * id stays attached to later log lines from that thread.
     */
    public static void setEnvId(final String envId) {
        MDC.put(ENV_ID_TAG, envId);
    }

    public static void unSetEnvId() {
        MDC.remove(ENV_ID_TAG);
    }

    public static Logger getConsoleLogger() {
        return getUserLogger("logger-console");
    }

    public static Logger getDiagLogger() {
        return getUserLogger("LOGGER_DIAG");
    }

    public static Logger getClassLogger(final Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getUserLogger(final String loggerName) {
        Logger userLogger = USER_LOGGERS.get(loggerName);
        if (userLogger == null) {
            userLogger = LoggerFactory.getLogger(loggerName);
            USER_LOGGERS.put(loggerName, userLogger);
        }
        return userLogger;
    }

}
