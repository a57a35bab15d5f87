/*
 * Base class for JSON-backed models: one shared Gson instance parses objects and lists into
 * subclasses and prints them back as JSON. Integer and String fields go through the lenient
 * adapters below, so numbers, booleans and text are each accepted for either kind of field.
 */
package com.selvoza.androidapp.shared;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Model {
    private static final Gson _gson = new GsonBuilder()
            .registerTypeAdapter(Integer.class, new IntegerAdapter())
            .registerTypeAdapter(
                    String.class, new StringAdapter()
            )
            .create();

    public static <T extends Model> T init(final String json, final Class<T> className) {
        return _gson.fromJson(json, className);
    }

    public static <T extends Model> T init(final JsonObject json, final Class<T> className) {
        return _gson.fromJson(json, className);
    }

    public static <T extends Model> List<T> initList(final String json, final Class<T> className) {
        // The list type is built at runtime so Gson creates elements of the given subclass rather
        // than generic maps.
        Type listType = TypeToken.getParameterized(ArrayList.class, className).getType();
        return _gson.fromJson(json, listType);
    }

    public static <T extends Model> List<T> initList(final JsonArray json, final Class<T> className) {
        Type listType = TypeToken.getParameterized(ArrayList.class, className).getType();
        return _gson.fromJson(json, listType);
    }

    public static <T extends Model> String toJson(final List<T> list) {
        return _gson.toJson(list);
    }

    public static JsonObject toJson(String json) {
        // Only a JSON object is accepted; an array or a primitive ends in an exception from
        // getAsJsonObject.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    @NonNull
    public String toString() {
        // Serializes the subclass's own fields with the shared Gson, so printing a model shows its
        // JSON.
        return _gson.toJson(this);
    }

    // Force number, boolean and "true"/other string values to an int (1 or 0 for non-numbers)
    private static class IntegerAdapter implements JsonDeserializer<Integer> {
        public static final int TRUE = 1;
        public static final int FALSE = 0;

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonPrimitive primitive = (JsonPrimitive) json;
            int parsedInt;

            // A number keeps its int value; a string gives 1 only for "true" in any case and 0
            // otherwise, so "5" becomes 0; a boolean gives 1 or 0.
            if (primitive.isNumber()) {
                parsedInt = json.getAsInt();
            } else if (primitive.isString()) {
                String value = json.getAsString();
                parsedInt = value.equalsIgnoreCase("true") ? TRUE : FALSE;
            } else if (primitive.isBoolean()) {
                boolean value = json.getAsBoolean();
                parsedInt = value ? TRUE : FALSE;
            } else {
                parsedInt = FALSE;
            }
            return parsedInt;
        }
    }

    private static class StringAdapter implements JsonDeserializer<String> {
        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Numbers and booleans in a string field come back as their text, so 12 becomes "12".
            return json.getAsString();
        }
    }
}
