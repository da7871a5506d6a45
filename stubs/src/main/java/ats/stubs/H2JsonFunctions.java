/*
 * Stand-in for the document database's JSON_VALUE function, for H2 (register it with
 * CREATE ALIAS JSON_VALUE FOR "ats.stubs.H2JsonFunctions.jsonValue"); it is not that database.
 */
package ats.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON functions of the document database, computed with Jackson.
 */
public final class H2JsonFunctions {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private H2JsonFunctions() {
    }

    /**
     * The scalar at a path such as $.a.b of a JSON document, as text.
     *
     * @param document the JSON document
     * @param path     the path, $ followed by .name steps
     * @return the value as text, or null when the path holds no scalar
     * @throws JsonProcessingException when the document is not JSON
     */
    public static String jsonValue(String document, String path) throws JsonProcessingException {
        if (document == null || path == null) {
            return null;
        }
        JsonNode node = MAPPER.readTree(document);
        for (String step : path.substring(1).split("\\.")) {
            if (!step.isEmpty()) {
                node = node.path(step);
            }
        }
        return node.isValueNode() && !node.isNull() ? node.asText() : null;
    }
}
