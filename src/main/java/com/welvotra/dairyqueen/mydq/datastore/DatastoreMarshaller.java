/*
 * Converts objects to and from JSON with one Gson instance that writes Date values as epoch
 * milliseconds and keeps null fields in the output. Collections are turned into arrays before they
 * are serialized. Parsing returns null, or an empty list, when the JSON cannot be read; only the
 * Type-based variant logs the failure.
 */
package com.welvotra.dairyqueen.mydq.datastore;

import android.util.Log;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class DatastoreMarshaller {
    private static class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
        @Override
        public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            // Expects a numeric primitive such as 1500000000000, which becomes that many
            // milliseconds after the epoch. Any other shape throws, and the unmarshall methods
            // catch that.
            long time = je.getAsJsonPrimitive().getAsLong();
            return new Date(time);
        }

        @Override
        public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext jsc) {
            // A null date yields a null element rather than a number.
            return date != null ? new JsonPrimitive(date.getTime()) : null;
        }
    }

    private final static String TAG = DatastoreMarshaller.class.getSimpleName();

    private final Gson gson;

    public DatastoreMarshaller() {
        final GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Date.class, new DateTypeAdapter());

        // Without this, fields holding null would be left out of the JSON instead of being written
        // as null.
        builder.serializeNulls();

        gson = builder.create();
    }

    public String marshall(Object object) {
        if (object instanceof Collection<?>) {
            Collection<?> array = (Collection<?>) object;
            // A collection goes through the array overload, so a List of two items becomes a
            // two-element JSON array.
            return marshall(array.toArray());
        }

        return gson.toJson(object);
    }

    public String marshall(Object[] object) {
        return gson.toJson(object);
    }

    public <T> T unmarshall(String json, Class<T> clazz) {
        T object = null;
        try {
            // Any parse failure, including malformed JSON, is swallowed and leaves the result
            // null.
            object = gson.fromJson(json, clazz);
        } catch (Exception e) {

        }

        return object;
    }

    @SuppressWarnings("unused")
    public <T> ArrayList<T> unmarshallArray(String json, Class<T[]> clazz) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            final T[] array = gson.fromJson(json, clazz);

            // When the JSON parses to null the array is null, so this loop throws. The catch below
            // absorbs that, and an empty list is returned.
            for (final T e : array) {
                list.add(e);
            }
        } catch (Exception e) {

        }

        return list;
    }

    public <T> T unmarshall(String json, Type clazz) {
        T object = null;
        try {
            // The cast is unchecked, so a result of the wrong type only fails where the caller
            // uses it.
            object = (T) gson.fromJson(json, clazz);
        } catch (Exception ex) {
            Log.e(TAG, "Gson parse error:", ex);
        }

        return object;
    }
}
