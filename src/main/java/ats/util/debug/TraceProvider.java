/*
 * Turns a throwable's stack trace into a String by printing it into a StringWriter; a private
 * constructor keeps the class to its static method.
 */
package ats.util.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * TraceProvider 异常堆栈工具类
 */
public final class TraceProvider {

    private TraceProvider() {
    }

    /**
     * 获取异常的堆栈信息
     *
     * @param throwable 异常
     * @return 堆栈文本
     */
    public static String getExceptionStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes it, so the writer holds the whole trace before toString
        // runs.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
