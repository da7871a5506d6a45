/*
 * Static helpers for dynamically created tables: a create-table template filled in with a table
 * name, clamps for page size and page index, and a case-insensitive enum lookup. The column lists
 * tell the query handler which columns to read from each row.
 */
package com.huawei.ncecommon.ats.dao.dinamic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 动态表底层Dao操作工具类，存储数据库操作相关
 */
public final class DinamicDaoUtil {

    /**
     * 返回结果的关键字
     */
    public static final List<String> COLUMN_COUNT = Collections.singletonList("count");

    /**
     * 表名
     */
    static final List<String> COLUMN_TABLE_NAME = Collections.singletonList("table_name");

    /**
     * Anonymous block that runs CREATE TABLE through execute immediate, giving the table a single
     * device_id primary key column; #tableName# is replaced before use.
     */
    private static final String CREATE_TABLE_BASE_SQL = "begin"
        + System.lineSeparator()
        + "execute immediate 'CREATE TABLE if not exists #tableName# "
        + "(device_id varchar(64), PRIMARY KEY(device_id)) ';"
        + System.lineSeparator()
        + "end;"
        + System.lineSeparator()
        + "/";

    private DinamicDaoUtil() {

    }

    /**
     * 根据传递进去的表名称解析出对应的创建数据库的SQL
     *
     * @param tableName 表名称
     * @return 返回具体的SQL
     */
    static String getStaticSqlByTableName(String tableName) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("tableName", tableName);
        // Each #letters# placeholder is replaced with its entry in paramMap; only tableName is
        // defined, and a placeholder without an entry would append the text null.
        Pattern pattern = Pattern.compile("#" + "[A-Za-z]+" + "#");
        Matcher matcher = pattern.matcher(CREATE_TABLE_BASE_SQL);
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (matcher.find()) {
            int end = matcher.start();
            result.append(CREATE_TABLE_BASE_SQL.substring(start, end));
            String param = matcher.group();
            // The name is inserted as given, so t1 yields CREATE TABLE if not exists t1 (...);
            // callers strip quotes and semicolons first.
            result.append(paramMap.get(param.substring(1, param.length() - 1)));
            start = matcher.end();
        }
        result.append(CREATE_TABLE_BASE_SQL.substring(start));
        return result.toString();
    }

    /**
     * 获取pageSize
     *
     * @return 返回pageSize
     */
    public static int getPageSize(int pageSize) {
        // A negative size gives 20, a size over 100 gives 100, and 0 is returned unchanged.
        if (pageSize < 0) {
            // 默认 20
            return 20;
        }
        if (pageSize > 100) {
            // 最大 100
            return 100;
        }

        return pageSize;
    }

    /**
     * 获取pageIndex
     *
     * @return pageIndex
     */
    public static int getPageIndex(int pageIndex) {
        // Indexes start at 1, so zero or a negative index gives 1.
        if (pageIndex <= 0) {
            // 默认 1
            return 1;
        }

        return pageIndex;
    }

    /**
     * 根据字符串创建枚举对象
     *
     * @param value 对应的字符串
     * @param enums 枚举列表
     * @param <T>   对应的枚举对象
     * @return 返回枚举对象，如果没有匹配的，返回null
     */
    public static <T extends Enum<T>> T getEnum(String value, T[] enums) {
        if (null == enums) {
            return null;
        }
        for (T each : enums) {
            // The comparison ignores case; a null value matches nothing, so the result is null.
            if (each.name().equalsIgnoreCase(value)) {
                return each;
            }
        }
        return null;
    }
}
