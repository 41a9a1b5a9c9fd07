/*
 * Converts settings objects to and from JSON with Gson. Null fields are written explicitly, and
 * dates are stored as epoch milliseconds through a nested adapter. UserSettings uses one shared
 * instance for every object-valued key.
 */
package com.welvotra.dairyqueen.mydq.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * A json marshaller/unmarshaller for UserSettings
 */
public class UserSettingsMarshaller {

    private final Gson gson;

    public UserSettingsMarshaller() {
        GsonBuilder builder = new GsonBuilder();
        // Dates are written as plain numbers and read back the same way, e.g. a Date at 1500 ms
        // becomes the JSON number 1500.
        builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        // Null fields are written as JSON nulls instead of being dropped.
        builder.serializeNulls();
        gson = builder.create();
    }
    
    /**
     * Serialize any Object into json.
     *
     * @param object
     *            Object to serialize.
     * @return json string.
     */
    public String marshall(final Object object) {
        return gson.toJson(object);
    }

    /**
     * Deserialize a json to any class Object.
     *
     * @param json
     *            json string.
     * @return Object.
     */
    public <T> T unmarshall(final String json, final Class<T> clazz) {
        // Any parse failure, including bad JSON or a date that isn't a number, yields null rather
        // than an exception; a null input string also gives null.
        T result = null;
        try {
            result = gson.fromJson(json, clazz);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    private static class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context)
                throws JsonParseException {
            // A date element that is not a primitive makes getAsJsonPrimitive throw, and
            // unmarshall turns that into a null result.
            final long time = json.getAsJsonPrimitive().getAsLong();
            return new Date(time);
        }

        @Override
        public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext context) {
            return date != null ? new JsonPrimitive(date.getTime()) : null;
        }
    }
}
