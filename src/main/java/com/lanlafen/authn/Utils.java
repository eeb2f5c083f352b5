/*
 * Shared HTTP header and MIME constants, status-code range checks and one configured Jackson
 * mapper with helpers that parse and write JSON. Interface fields are implicitly static final, so
 * MAPPER is a single instance used by every caller. The helpers rethrow Jackson's checked
 * exceptions unchecked through @SneakyThrows.
 */
package com.lanlafen.authn;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import lombok.SneakyThrows;

public interface Utils {

    String HEADER_CONTENT_TYPE = "Content-Type";
    String HEADER_ACCEPT = "Accept";

    String MIME_TYPE_APPLICATION_JSON = "application/json";
    String MIME_TYPE_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    
    int STATUS_CODE_UNAUTHORIZED = 401;
    int STATUS_CODE_FORBIDDEN = 403;
    int STATUS_CODE_BAD_REQUEST = 400;
    int STATUS_CODE_NOT_FOUND = 404;

    /**
     * Ranges are inclusive: 200 and 299 pass, 300 does not; the other two checks follow the same
     * pattern.
     */
    static boolean isSuccess(int code) {
        return 200 <= code && code <= 299;
    }

    static boolean isClientError(int code) {
        return 400 <= code && code <= 499;
    }
    
    static boolean isServerError(int code) {
        return 500 <= code && code <= 599;
    }
    
    
    /**
     * Reading is lenient: unknown JSON properties are ignored and unknown enum names become null
     * instead of failing. Writing leaves out null and absent values and does not fail on objects
     * with no properties. Timestamps are read and written as milliseconds rather than nanoseconds.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, false)
            .configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, false)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            .setSerializationInclusion(JsonInclude.Include.NON_ABSENT)
            .enable(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION);

    static final DefaultPrettyPrinter prettyPrinter = new DefaultPrettyPrinter();

    /**
     * Callers see parse failures as unchecked exceptions even though none are declared.
     */
    @SneakyThrows
    static <T> T readJsonAs(String json, Class<T> clazz) {
        return MAPPER.readValue(json, clazz);
    }

    @SneakyThrows
    static <T> T readJsonAs(String json, TypeReference<T> typeReference) {
        return MAPPER.readValue(json, typeReference);
    }
    

    @SneakyThrows
    static String writeAsJsonString(Object obj) {
        return MAPPER.writeValueAsString(obj);
    }
}
