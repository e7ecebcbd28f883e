/*
 * Describes one analytics event: a type, a creation time captured when the object is built, and an
 * open map of dimensions that callers fill with addDimension. The app id is kept inside that same
 * map under "appId" instead of in a field, so the getter is hidden from JSON and the id reaches
 * the output only as a dimension. DimensionsSerializer writes the map as one flat JSON object.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
public class AnalyticsEvent extends AnalyticsItem {

    private final String type;
    private final AnalyticsDate createdAt;
    private final Map<String, Object> dimensions;

    public AnalyticsEvent(String type){
        this.type = type;
        this.createdAt = new AnalyticsDate();
        this.dimensions = new HashMap<String, Object>();
    }

    public AnalyticsEvent(String type, AnalyticsCustomer customer){
        this(type);
        this.setCustomer(customer);
    }

    @JsonIgnore
    @Override
    public String getAppId(){
        // Returns null until setAppId has run. If addDimension stored a non-String under "appId",
        // the cast throws ClassCastException.
        return (String)dimensions.get("appId");
    }

    @Override
    public void setAppId(String appId){
        // AnalyticsTracker.attachMetadata calls this, so any "appId" value added earlier through
        // addDimension is replaced.
        dimensions.put("appId", appId);
    }

    public String getType(){
        return this.type;
    }

    public AnalyticsDate getCreatedAt(){
        return this.createdAt;
    }

    @JsonSerialize(using = DimensionsSerializer.class)
    public Map<String, Object> getDimensions(){
        return this.dimensions;
    }

    public final void addDimension(String key, Object value){
        this.dimensions.put(key, value);
    }

    public static class DimensionsSerializer extends JsonSerializer<Map<String, Object>>{

        /**
         * Writes each dimension as a field of a JSON object.
         *
         * @param value    Value to serialize
         * @param jgen     Generator used to output resulting Json content
         * @param provider Provider used to serialize the entries
         */
        @Override
        public void serialize(Map<String, Object> value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartObject();

            for(Map.Entry<String, Object> entry : value.entrySet()){
                // Each value goes through the provider's default serialization, so nested objects
                // and nulls are written the way the rest of the model is.
                provider.defaultSerializeField(entry.getKey(), entry.getValue(), jgen);
            }

            jgen.writeEndObject();
        }
    }
}
