package com.galvedex.utils;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Converts objects to and from JSON text with Jackson.
 */
public class JSONUtils {

    /**
     * One shared ObjectMapper. Once configured, it can be used from many threads, and it caches
     * serializers per class, so reuse costs less than a new mapper per call.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private JSONUtils() {
    }

    /**
     * The object (a bean, map, list or plain value) as JSON text.
     */
    public static String toJSONString(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    /**
     * Reads the JSON text into an instance of the given class. Malformed text throws
     * JsonParseException, text that does not fit the class JsonMappingException.
     */
    public static <T> T fromJSONString(String json, Class<T> clazz) throws IOException {
        return mapper.readValue(json, clazz);
    }
}
