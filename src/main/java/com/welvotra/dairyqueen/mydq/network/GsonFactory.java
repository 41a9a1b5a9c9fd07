/*
 * Builds Gson instances that write and read java.util.Date as a whole number of seconds instead of
 * Gson's default date format, and that output null fields explicitly.
 */
package com.welvotra.dairyqueen.mydq.network;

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

final class GsonFactory {

    private static final String TAG = "GsonFactory";

    public static class DateTypeAdapter implements JsonSerializer<java.util.Date>, JsonDeserializer<java.util.Date> {

        public java.util.Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            // Seconds to milliseconds, so a JSON value of 90 becomes a Date 90000 ms after the
            // epoch.
            long timestamp = je.getAsJsonPrimitive().getAsLong() * 1000;
            return new java.util.Date(timestamp);
        }

        public JsonElement serialize(java.util.Date date, Type typeOfSrc, JsonSerializationContext context) {
            // Integer division drops the milliseconds, so 90999 ms is written as 90.
            return date == null ? null : new JsonPrimitive(date.getTime() / 1000);
        }
    }

    public static Gson create() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(java.util.Date.class, new DateTypeAdapter());
        // Null fields are written as JSON null instead of being left out.
        builder.serializeNulls();
        return builder.create();
    }
}
