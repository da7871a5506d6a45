/*
 * Builds SQL fragments over a JSON document column named JSDOC: an IN condition with one
 * placeholder per value, an ORDER BY clause and a LIMIT/OFFSET paging clause. Field paths are read
 * with JSON_VALUE, and single quotes in them are doubled so they stay inside the quoted path
 * literal. For ordering, the entity class is walked by reflection along a dotted path. Each part
 * is matched by field name or JsonProperty value, stepping into the element type of List fields or
 * the value type of Map fields, to choose a numeric or timestamp cast so sorting is not purely
 * textual. All methods are static, and the class keeps no state besides the logger and the paging
 * limits.
 */
package ats.zenithjson.sqlhelper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.yang.types.rev100924.DateAndTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json参数转化为数据库操作的工具
 *
 */
public final class JsonSqlConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonSqlConverter.class);

    /**
     * Upper bound for both the offset and the limit in getPageSql; it is also the limit used when
     * none is given or the given one is out of range.
     */
    private static final int PAGE_SIZE_DEF = 10000000;

    private static final int PAGE_NUM_DEF = 0;

    /**
     * Number of entries getPageSql expects in its position array: the offset, then the limit.
     */
    private static final int PAGE_SIZE_NUM = 2;

    private JsonSqlConverter() {
    }

    /**
     * 获取in相关的条件
     *
     * @param colName 字段名称
     * @param ids     对应取值列表
     * @return 返回对应的SQL字符串
     */
    public static String getInCondition(String colName, Object... ids) {
        StringBuilder sb = new StringBuilder();
        // An empty array also lands here, since allMatch on an empty stream is true, so the result
        // is an empty string rather than an empty IN list.
        if (null == ids || Arrays.stream(ids).allMatch(Objects::isNull)) {
            LOGGER.error("{}, ids is null or empty", "[DB]Invalid parameter");
            return sb.toString();
        }
        sb.append("JSON_VALUE(JSDOC, '$.").append(escapeLiteral(colName)).append("') in (");
        for (int i = 0; i < ids.length; i++) {
            Object id = ids[i];
            // Null entries get no placeholder, so the values bound later must be the non-null ids
            // in the same order; for example ("a", null, "b") yields in (?,?).
            if (Objects.isNull(id)) {
                LOGGER.error("{}, ids[{}] is null", "[DB]Invalid parameter", i);
                continue;
            }
            sb.append("?,");
        }
        // Drops the comma after the last placeholder; the check above guarantees that at least one
        // placeholder was added.
        sb.deleteCharAt(sb.length() - 1).append(')');
        return sb.toString();
    }


    /**
     * 根据排序条件获取对应的数据库操作
     *
     * @param orders      排序自动，前边带-的表示降序，默认前边带+表示升序，也可以不带符号
     * @param entityClass 实体类
     * @return 返回对应的SQL字符串
     */
    public static String getOrderSql(String orders, Class<?> entityClass) {
        StringBuilder sb = new StringBuilder();
        if (null != orders && !checkTrimEmpty(orders)) {
            sb.append(" order by ");
            // String.split drops trailing empty items, and empty items in the middle, as in
            // "a,,b", are skipped below.
            String[] orderFiled = orders.split(",");
            for (int i = 0; i < orderFiled.length; i++) {
                String fieldWithOrder = orderFiled[i];
                if (fieldWithOrder.isEmpty()) {
                    continue;
                }
                // Direction is read before the sign is stripped, so a leading plus or no sign at
                // all gives ascending order.
                boolean descOrder = fieldWithOrder.charAt(0) == '-';
                String field = fieldWithOrder;
                if (fieldWithOrder.startsWith("+") || fieldWithOrder.startsWith("-")) {
                    field = fieldWithOrder.substring(1);
                }
                sb.append("JSON_VALUE(JSDOC, '$.").append(escapeLiteral(field)).append("')");
                // The cast is looked up with the unescaped field path; for example "-age,name",
                // with age an int field and name a String, gives JSON_VALUE(JSDOC,
                // '$.age')::number DESC followed by JSON_VALUE(JSDOC, '$.name') ASC.
                sb.append(getCastType(field, entityClass)).append(descOrder ? " DESC " : " ASC ");
                if (i < orderFiled.length - 1) {
                    sb.append(" ,");
                }
            }
        }

        return sb.toString();
    }

    /**
     * 根据字段的类型，获取对应的类型转换，支持字符串排序，时间排序，数值排序
     *
     * @param key         字段名称，中间用.分割
     * @param entityClass 实体类类
     * @return castType 对应的类型转换后缀名称，统一采用数据库的标准写法
     */
    private static String getCastType(String key, Class<?> entityClass) {
        Class<?> keyType = getKeyType(key, entityClass);
        if (keyType == null) {
            return "";
        }
        // primitiveToWrapper turns int into Integer so that primitive numeric fields also match
        // Number; a field that cannot be resolved, or is neither numeric nor a date, gets no cast
        // and sorts as text.
        if (Number.class.isAssignableFrom(ClassUtils.primitiveToWrapper(keyType))) {
            return "::number";
        } else if (Date.class.isAssignableFrom(keyType) || DateAndTime.class.isAssignableFrom(keyType)) {
            return "::timestamp";
        } else {
            return "";
        }
    }

    /**
     * 获取字段的类型，适用于数组和单个字段
     *
     * @param key         字段名称，中间用.分割
     * @param entityClass 实体类类
     * @return Class 对应字段的数据类型，只支持到第一层数组，比如list<list<String>>
     */
    private static Class<?> getKeyType(String key, Class<?> entityClass) {
        // Each dot-separated part is resolved against the type reached so far, and a part that
        // matches no field ends the walk with null.
        String[] subkeys = key.split("\\.");
        Class<?> currentType = entityClass;
        try {
            for (int i = 0; i < subkeys.length; i++) {
                Field declaredField = getField(currentType, subkeys[i]);
                if (declaredField == null) {
                    return null;
                }
                currentType = declaredField.getType();
                if (i == subkeys.length - 1) {
                    return currentType;
                }
                // For a List or Map in the middle of the path, the walk continues in the last type
                // argument, which is the element type of a List or the value type of a Map; for
                // example Map<String, Port> continues in Port.
                if (List.class.isAssignableFrom(currentType) || Map.class.isAssignableFrom(currentType)) {
                    Type genericType = declaredField.getGenericType();
                    if (genericType instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) genericType;
                        Type[] types = pt.getActualTypeArguments();
                        if (types != null && types.length > 0) {
                            String typeName = types[types.length - 1].getTypeName();
                            // The type is loaded by name without initialising it; a nested generic
                            // such as List<String> has a name that Class.forName cannot load, so
                            // it ends in ClassNotFoundException and a null result.
                            currentType = Class.forName(typeName, false, entityClass.getClassLoader());
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error("getKeyType error, class not found");
            return null;
        }
        // Reached only when the key splits into no parts, for example ".".
        return null;
    }

    /**
     * 根据字段名称，获取字段，适用于字段名和jsonProperty的value
     *
     * @param entityClass 实体类类
     * @param key         字段名称
     * @return Field 对应的字段
     */
    private static Field getField(Class<?> entityClass, String key) {
        Field[] fiels;
        // Searches the class and then each superclass up to, but not including, Object, so a
        // subclass field wins over an inherited one of the same name.
        for (Class<?> tempClass = entityClass; tempClass != null && !Object.class.getName().equals(tempClass.getName()); tempClass =
                tempClass.getSuperclass()) {
            fiels = tempClass.getDeclaredFields();
            for (Field field : fiels) {
                // A field carrying JsonProperty is matched only by the annotation value, never by
                // its Java name.
                if (field.isAnnotationPresent(JsonProperty.class)) {
                    JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                    if (key.equals(jsonProperty.value())) {
                        return field;
                    }
                } else {
                    if (key.equals(field.getName())) {
                        return field;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 转义SQL字符串常量中的单引号
     *
     * @param value 原始字符串
     * @return 转义后的字符串
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Doubling each quote keeps the value inside the single-quoted JSON path literal.
        return value.replace("'", "''");
    }

    /**
     * 判断是否是空字符串（全是空白）
     *
     * @param str 原始字符串
     * @return true  表示匹配
     */
    private static boolean checkTrimEmpty(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取分页相关的数据库sql
     *
     * @param position 分页细信息
     * @return 返回对应的sql
     */
    public static String getPageSql(int[] position) {
        // Anything other than exactly two entries, the offset and then the limit, means no paging
        // clause.
        if (position == null || position.length != PAGE_SIZE_NUM) {
            return "";
        }
        int start = position[0];
        // The offset is clamped to the range 0 to PAGE_SIZE_DEF.
        if (start < 0) {
            start = PAGE_NUM_DEF;
        } else if (start > PAGE_SIZE_DEF) {
            start = PAGE_SIZE_DEF;
        }

        int limit = position[1];
        // A non-positive or too-large limit becomes the maximum; for example {20, 0} gives " limit
        // 10000000 offset 20".
        if (limit <= 0 || limit >= PAGE_SIZE_DEF) {
            limit = PAGE_SIZE_DEF;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" limit ").append(limit).append(" offset ").append(start);
        return sb.toString();
    }
}
