/*
 * Collects diagnostic output text through chainable append calls and returns it as one String from
 * getContent or toString.
 */
package ats.diag;

import java.io.Serializable;
import java.util.Locale;

/**
 * DiagResult 调用Diag接口实现类，返回结果用此存储，待转化为String
 */
public class DiagResult implements Serializable {

    /**
     * Platform line separator, read once at class load and used by appendLineSeparator.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final long serialVersionUID = 2069435095555315049L;
    private final StringBuilder stringBuilder = new StringBuilder();

    public DiagResult() {
    }

    /**
     * @param content 添加输出结果
     * @return 返回该对象本身
     */
    public DiagResult append(String content) {
        stringBuilder.append(content);
        return this;
    }

    public DiagResult append(StringBuffer content) {
        stringBuilder.append(content);
        return this;
    }

    public DiagResult append(String fmt, Object... para) {
        // Locale.ENGLISH keeps number formatting independent of the default locale, e.g. "%.2f"
        // with 1.5 gives "1.50", never "1,50".
        stringBuilder.append(String.format(Locale.ENGLISH, fmt, para));
        return this;
    }

    public DiagResult appendLineSeparator() {
        stringBuilder.append(LINE_SEPARATOR);
        return this;
    }

    /**
     * @return 返回输出结果
     */
    public String getContent() {
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return getContent();
    }
}
