package ats.zenithjson.sqlhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CQL语句生成工具类。
 * 支持生成普通查询语句，正则查询语句，OR连接的多条件查询语句。
 * {@code
 * CqlFactory cqlFactory = new CqlFactory();
 * cqlFactory.addCommonCondition("colNamName","colName");
 * cqlFactory.addCommonConditionRegex("colNamName",".*colName.*");
 * cqlFactory.addMulitiColumnOrCondition(new String[]{"colNamName","colName"},".*colName.*",true);
 * }
 */
@SuppressWarnings("unused")
public class CqlFactory {
    /**
     * 查询条件的值
     */
    private final List<Object> objects = new ArrayList<>();

    /**
     * 查询条件列表
     */
    private final List<String> conds = new ArrayList<>();

    /**
     * 查询语句
     */
    private String cql;

    /**
     * 获得cql语句
     * <p>必须所有的查询条件添加完成后调用</p>
     *
     * @return cql语句
     */
    public String getCql() {
        // Rebuilt from conds on every call, so conditions added later appear in the next result.
        genCql();
        return cql;
    }

    /**
     * 获得查询条件的值列表
     *
     * @return 查询条件的值列表
     */
    public Object[] getObjects() {
        return objects.toArray();
    }

    /**
     * 添加动态查询条件
     *
     * @param strCond 条件语句
     * @param val     查询条件值
     */
    public void addCondAndVal(String strCond, Object val) {
        // A condition is kept only together with a non-null value, so conds and objects stay in
        // the same order as their placeholders.
        if (null == strCond) {
            return;
        }
        if (null != val) {
            conds.add(strCond);
            objects.add(val);
        }
    }

    /**
     * 添加动态查询条件
     *
     * @param cord 条件语句
     * @param val  查询条件值
     */
    public void addCondAndVal(String cord, List<Object> val) {
        if (null == cord) {
            return;
        }
        // The list size must equal the number of placeholders in cord.
        if (null != val) {
            conds.add(cord);
            objects.addAll(val);
        }
    }


    /**
     * 拼接普通查询条件
     * 格式如下：
     * {@code JSON_VALUE(JSDOC,'$.colName')=?}
     *
     * @param colName 查询条件字段名称
     * @return 普通查询条件过滤sql
     */
    public String genCommonCond(String colName) {
        return genCommonCond(colName, Operator.EQ);
    }

    /**
     * 拼接普通查询条件
     * 格式如下：
     * {@code JSON_VALUE(JSDOC,'$.colName')<op>?}
     *
     * @param colName 查询条件字段名称
     * @param opt     操作符
     * @return sql过滤条件
     */
    public String genCommonCond(String colName, Operator opt) {
        if (null == colName) {
            return null;
        }
        // The column name is spliced into the SQL text as-is. Only the value is a bound parameter.
        final StringBuilder sb = new StringBuilder("JSON_VALUE(JSDOC,'$.").append(colName).append("')").append(opt).append('?');
        return sb.toString();
    }

    /**
     * 拼接正则查询条件，不区分大小写。
     * 格式如下：
     * {@code REGEXP_LIKE (JSON_VALUE(JSDOC,'$.colName'),?,'i')}
     *
     * @param colRegexName 查询条件字段名称
     * @return 正则查询条件sql
     */
    public String genRegexCond(String colRegexName) {
        if (null == colRegexName) {
            return null;
        }
        return "REGEXP_LIKE (JSON_VALUE(JSDOC,'$." + colRegexName + "'),?,'i')";
    }

    /**
     * 生成OR连接的查询条件，每个字段对应一个参数占位符
     * <p>
     * 支持拼接普通比较（即全字段匹配），还是正则比较，由isRegex标识
     * <p>
     * 生成如下SQL语句：
     * {@code
     *  ( JSON_VALUE(JSDOC,'$.col1')=? )  OR  ( JSON_VALUE(JSDOC,'$.col2')=? )
     * }
     *
     * @param columns json字段名称
     * @param isRegex true-使用正则比较，false-使用全字段匹配比较
     * @return 以OR连接的SQL语句
     */
    public String genOrCond(String[] columns, boolean isRegex) {
        if (null == columns) {
            return null;
        }
        if (0 == columns.length) {
            return null;
        }
        final StringBuilder strBuffer = new StringBuilder("");
        // Null columns are skipped, so the placeholder count equals the number of non-null
        // columns.
        for (int i = 0; i < columns.length; i++) {
            final String col = columns[i];
            if (null == col) {
                continue;
            }
            // The separator is added only after an emitted clause, so a leading null column leaves
            // no dangling OR.
            if (strBuffer.length() > 0) {
                strBuffer.append(" OR ");
            }
            strBuffer.append(" ( ");
            if (isRegex) {
                strBuffer.append("REGEXP_LIKE (JSON_VALUE(JSDOC,'$.").append(col).append("'),?,'i')");
            } else {
                strBuffer.append("JSON_VALUE(JSDOC,'$.").append(col).append("')=?");
            }
            strBuffer.append(" ) ");
        }
        // If every column is null, this returns an empty string, not null.
        return strBuffer.toString();
    }

    /**
     * 调用genOrCond获得正则比较的OR查询语句
     *
     * @param columns 查询的json字段名称
     * @return 查询sql
     */
    public String genOrCondRegex(String[] columns) {
        return genOrCond(columns, true);
    }

    /**
     * 调用genOrCond获得全字段匹配比较的OR查询语句
     *
     * @param columns 查询的json字段名称
     * @return 查询sql
     */
    public String genOrCondCommon(String[] columns) {
        return genOrCond(columns, false);
    }

    /**
     * 添加普通查询条件
     *
     * @param colName 字段名称
     * @param val     查询条件值
     */
    public void addCommonCondition(String colName, Object val) {
        addCommonCondition(colName, val, Operator.EQ);
    }

    /**
     * 添加普通查询条件
     *
     * @param colName  字段名称
     * @param val      查询条件值
     * @param operator 操作符
     */
    public void addCommonCondition(String colName, Object val, Operator operator) {
        if (null == colName) {
            return;
        }
        if (null == val) {
            return;
        }
        // 生成查询条件
        final String cond = genCommonCond(colName, operator);
        // 普通模式时，添加查询条件
        addCondAndVal(cond, val);
    }

    /**
     * 生成OR连接的查询条件，用于多个字段同一值过滤的场景
     * <p>
     * 正则比较
     * <p>
     * 生成如下SQL语句：
     * {@code
     *  ( REGEXP_LIKE (JSON_VALUE(JSDOC,'$.col1'),?,'i') )  OR  ( REGEXP_LIKE (JSON_VALUE(JSDOC,'$.col2'),?,'i') )
     * }
     *
     * @param columns json字段名称
     * @param val     正则表达式
     */
    public void addMulitiColumnOrConditionRegex(String[] columns, Object val) {
        addMulitiColumnOrCondition(columns, val, true);
    }


    /**
     * 生成OR连接的查询条件，用于多个字段同一值过滤的场景
     * <p>
     * 普通比较
     * <p>
     * 生成如下SQL语句：
     * {@code
     *  ( JSON_VALUE(JSDOC,'$.col1')=? )  OR  ( JSON_VALUE(JSDOC,'$.col2')=? )
     * }
     *
     * @param cols 命令属性列
     * @param val  普通搜索值
     */
    public void addMulitiColumnOrConditionCommon(String[] cols, Object val) {
        addMulitiColumnOrCondition(cols, val, false);
    }

    /**
     * 添加多个字段同一值的OR连接查询条件
     *
     * <p>支持拼接普通比较（即全字段匹配），还是正则比较，由isRegex标识</p>
     *
     * @param colName 查询条件字段名称
     * @param val     查询字段值
     * @param isRegex true-正则比较，false-普通比较
     */
    public void addMulitiColumnOrCondition(String[] colName, Object val, boolean isRegex) {
        if (null == colName) {
            return;
        }
        if (0 == colName.length) {
            return;
        }
        if (null == val) {
            return;
        }
        // One copy of val per non-null column, matching the placeholders genOrCond emits. Columns
        // {"a", null, "b"} give two clauses and two values.
        List<Object> vals = new ArrayList<>();
        for (String col : colName) {
            if (null != col) {
                vals.add(val);
            }
        }
        String cond;
        if (isRegex) {
            cond = genOrCondRegex(colName);
        } else {
            cond = genOrCondCommon(colName);
        }
        addCondAndVal(cond, vals);
    }

    /**
     * 添加Json正则比较条件
     *
     * @param columnName 字段名称
     * @param value      查询参数
     */
    public void addCommonConditionRegex(String columnName, Object value) {
        if (null == columnName) {
            return;
        }
        if (null == value) {
            return;
        }
        // 生成查询条件
        final String cond = genRegexCond(columnName);
        // 普通模式时，添加查询条件
        addCondAndVal(cond, value);
    }

    /**
     * 生成OR连接的查询条件，用于某个字段多个值过滤的场景
     * <p>
     * 普通比较
     * <p>
     * 生成如下SQL语句：
     * {@code
     *  ( JSON_VALUE(JSDOC,'$.colVal')=? )  OR  ( JSON_VALUE(JSDOC,'$.colVal')=? )
     * }
     *
     * @param colName    json字段名称
     * @param valueRange 普通搜索值
     */
    public void addCommonRangeCondition(String colName, Object[] valueRange) {
        if (null == colName) {
            return;
        }
        if (null == valueRange) {
            return;
        }
        // Repeats colName once per value. Three values give three OR-joined "colName=?" clauses
        // bound in array order. An empty array makes genOrCond return null, so no condition is
        // added. Null elements are still bound as values.
        int length = valueRange.length;
        String[] cols = new String[length];
        for (int i = 0; i < length; i++) {
            cols[i] = colName;
        }
        // 获得查询sql
        final String cond = genOrCondCommon(cols);
        // 普通模式时，添加查询条件
        addCondAndVal(cond, Arrays.asList(valueRange));
    }

    /**
     * 生成cql语句
     */
    private void genCql() {
        //如果条件列表为空则无需拼接cql
        if (conds.isEmpty()) {
            // An empty string is what AbsJsonDao treats as "no where clause".
            cql = "";
            return;
        }
        StringBuilder cqlBuilder = new StringBuilder("");
        for (int i = 0; i < conds.size(); i++) {
            if (i > 0) {
                cqlBuilder.append(" AND ");
            }
            // Each condition is wrapped in parentheses so an OR inside it cannot bind across the
            // AND.
            cqlBuilder.append(" (").append(conds.get(i)).append(") ");
        }
        // Drops the trailing space of the last clause. Conditions "a" and "b" give " (a)  AND
        // (b)", keeping the leading space.
        cqlBuilder.deleteCharAt(cqlBuilder.length() - 1);
        cql = cqlBuilder.toString();
    }
}
