package com.welviro.sdk.rest;

import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * How a response body is turned into the result of a call.
 */
public abstract class RestResultType {

    private RestResultType() {
    }

    public interface Mapping<T> {
        /**
         * True when the call expects no body; the call then sends no Accept header and the
         * result is null.
         */
        boolean expectsEmptyResponse();

        T map(ObjectMapper mapper, InputStream stream) throws Exception;
    }

    /**
     * One JSON object of the given type. Void means no body is expected.
     */
    public static <T> Mapping<T> objectMapping(final Class<T> type) {
        return new Mapping<T>() {
            @Override
            public boolean expectsEmptyResponse() {
                return type == Void.class;
            }

            @Override
            public T map(ObjectMapper mapper, InputStream stream) throws Exception {
                return expectsEmptyResponse() ? null : mapper.readValue(stream, type);
            }
        };
    }

    /**
     * A top-level JSON array of items of the given type.
     */
    public static <T> Mapping<List<T>> arrayMapping(final Class<T> itemType) {
        return new Mapping<List<T>>() {
            @Override
            public boolean expectsEmptyResponse() {
                return false;
            }

            @Override
            public List<T> map(ObjectMapper mapper, InputStream stream) throws Exception {
                return mapper.readValue(stream, TypeFactory.defaultInstance().constructCollectionType(List.class, itemType));
            }
        };
    }

    /**
     * The body as a JSON tree.
     */
    public static <T extends JsonNode> Mapping<T> rawJsonMapping() {
        return new Mapping<T>() {
            @Override
            public boolean expectsEmptyResponse() {
                return false;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T map(ObjectMapper mapper, InputStream stream) throws Exception {
                return (T) mapper.readTree(stream);
            }
        };
    }
}
