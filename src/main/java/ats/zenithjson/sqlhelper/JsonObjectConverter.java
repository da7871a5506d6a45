package ats.zenithjson.sqlhelper;

import ats.util.logger.LoggerProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * 实体对象和JSON字符串转换器
 */
public final class JsonObjectConverter {
    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerProvider.getClassLogger(JsonObjectConverter.class);

    /**
     * 构造函数
     */
    private JsonObjectConverter() {

    }

    /**
     * JSON 字符串转实体对象
     *
     * @param entityJson JSON字符串
     * @param tClass     实体对象的class类类型
     * @param <T>        泛型
     * @return 实体对象
     */
    public static <T> T json2Object(String entityJson, Class<T> tClass) {
        // A new mapper is created for every call, so no mapper state is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        // No polymorphic type information is taken from the JSON; the target class is always
        // tClass.
        mapper.deactivateDefaultTyping();
        // Unknown properties are ignored, so documents with extra fields still load.
        // json2ObjectSafe keeps Jackson's default and throws on them.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        T entity = null;
        try {
            //bean设置默认值会被jackson覆盖
            entity = mapper.readValue(entityJson, tClass);
        } catch (JsonProcessingException e) {
            // Parse failure returns null, and the exception detail is not logged.
            LOGGER.error("JsonProcessingException error");
        }
        return entity;
    }

    /**
     * JSON 字符串转实体对象
     *
     * @param entityJson JSON字符串
     * @param tClass     实体对象的class类类型
     * @param <T>        泛型
     * @return 实体对象
     */
    public static <T> T json2ObjectSafe(String entityJson, Class<T> tClass) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.deactivateDefaultTyping();
        //bean设置默认值会被jackson覆盖
        return mapper.readValue(entityJson, tClass);
    }

    /**
     * XML 文件转实体对象
     *
     * @param entityJson XML文件
     * @param tClass     实体对象的class类类型
     * @param <T>        泛型
     * @return 实体对象
     */
    public static <T> T xml2ObjectSafe(File entityJson, Class<T> tClass) throws IOException {
        XmlMapper mapper = new XmlMapper();
        mapper.deactivateDefaultTyping();
        //bean设置默认值会被jackson覆盖
        return mapper.readValue(entityJson, tClass);
    }

    /**
     * 对象转 JSON字符串
     *
     * @param entity 实体对象
     * @param <T>    泛型
     * @return JSON字符串，转换失败时为空字符串
     */
    public static <T extends JsonEntity> String object2Json(T entity) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            // On failure the empty string is returned, and callers store it as the document. Only
            // the entity key is logged.
            String uuid = entity.getEntityKey();
            LOGGER.error("json2Object {} error", uuid);
            return "";
        }
    }
}
