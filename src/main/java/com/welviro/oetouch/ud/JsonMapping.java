/*
 * Maps DynArray to and from JSON as an object with a single value field holding its delimited
 * text, so a round trip rebuilds the tree through the string constructor.
 */
package com.welviro.oetouch.ud;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Provides JSON mapping for DynArray.
 */
public class JsonMapping {

    public static class DynArrayDeserializer extends JsonDeserializer<DynArray> {

        @Override
        public DynArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads the whole token as a tree so its shape can be checked first; arrays, strings
            // or numbers are rejected with an IOException.
            JsonNode node = jp.readValueAsTree();
            if (!node.isObject()) {
                throw new IOException("Invalid DynArray: Object expected");
            }
            String data = node.get("value").asText();
            return new DynArray(data);
        }
    }

    public static class DynArraySerializer extends JsonSerializer<DynArray> {

        @Override
        public void serialize(DynArray value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            // Writes toString output, so arrays that compare equal always serialise identically.
            jgen.writeStringField("value", value.toString());
            jgen.writeEndObject();
        }

    }
}
