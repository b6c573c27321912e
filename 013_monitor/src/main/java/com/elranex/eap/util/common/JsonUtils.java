package com.elranex.eap.util.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * JSON helpers on one shared Jackson mapper; properties a class does not know are ignored
 * when reading. Text or streams that are not valid JSON give an IllegalArgumentException.
 *
 */
public final class JsonUtils {
    /**
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * the shared mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private JsonUtils() {
    }

    /**
     * @return  the shared mapper; a change to it applies to every later call of this class.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * @param object    an object.
     * @return  its JSON text.
     */
    public static String toJson(Object object) {
        try {
            // Jackson's processing errors are IOExceptions, so every failure reaches the caller as
            // an unchecked IllegalArgumentException.
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param json  JSON text.
     * @param clazz the class to read.
     * @return  the object, null for the text "null".
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param in    a stream of JSON text, closed when read.
     * @param clazz the class to read.
     * @return  the object.
     */
    public static <T> T fromJson(InputStream in, Class<T> clazz) {
        try {
            return MAPPER.readValue(in, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param json  JSON text of an array.
     * @param clazz the class of the elements.
     * @return  the list.
     */
    public static <T> List<T> toList(String json, Class<T> clazz) {
        try {
            // Giving the element class builds List<clazz>, so the elements become clazz objects.
            // With plain List.class they would be read as maps.
            return MAPPER.readValue(json, TypeFactory.defaultInstance().constructCollectionType(List.class, clazz));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param json  JSON text of an object.
     * @return  its keys and values, null for the text "null".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(String json) {
        // Raw Map.class reads nested objects as maps and arrays as lists. The cast to Map<String,
        // Object> is unchecked, hence the suppressed warning.
        return fromJson(json, Map.class);
    }

    /**
     * converts an object, e.g. a map read from JSON, into another class.
     *
     * @param from  the object.
     * @param clazz the class to make.
     * @return  the converted object.
     */
    public static <T> T convertValue(Object from, Class<T> clazz) {
        // Conversion failures already come from Jackson as IllegalArgumentException, the same type
        // the other methods throw.
        return MAPPER.convertValue(from, clazz);
    }

    /**
     * reads a json-lib object into a class.
     *
     * @param json  a json-lib object.
     * @param clazz the class to read.
     * @return  the object.
     */
    public static <T> T toBean(net.sf.json.JSONObject json, Class<T> clazz) {
        // Goes through text: the json-lib object is written out and parsed again, so unknown
        // properties are ignored as in fromJson.
        return fromJson(json.toString(), clazz);
    }

    /**
     * @param json  an object, may be null.
     * @param key   a key.
     * @return  true if the object is not null and has the key.
     */
    public static boolean hasKey(JSONObject json, String key) {
        // Two overloads exist because org.json and json-lib have different JSONObject classes. A
        // literal null argument must be cast to pick one.
        return json != null && json.has(key);
    }

    /**
     * @param file  a text file.
     * @return  its UTF-8 content, "" if it cannot be read (the error is logged).
     */
    public static String readFile(File file) {
        try {
            // Reads the whole file into memory. Bytes that are not valid UTF-8 become replacement
            // characters and raise no error.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("fail to read {}: {}", file, e.toString());
            // An unreadable file and an empty file both give "", so a caller cannot tell them
            // apart.
            return "";
        }
    }

    /**
     * @param file  a JSON file.
     * @param clazz the class to read.
     * @return  the object.
     */
    public static <T> T readFile(File file, Class<T> clazz) {
        try {
            // Unlike readFile(File), a missing file or invalid JSON throws here.
            return MAPPER.readValue(file, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param json  an object, may be null.
     * @param key   a key.
     * @return  true if the object is not null and has the key.
     */
    public static boolean hasKey(net.sf.json.JSONObject json, String key) {
        return json != null && json.containsKey(key);
    }
}
