/*
 * Wraps Gson to turn objects into JSON and back, and to pull a named array or object out of a JSON
 * response. Only serialize and the String-and-Class deserialize register DateTimeDeserializer for
 * Joda DateTime; the JsonElement and Type overloads use a plain Gson with no DateTime adapter. A
 * new Gson is built on every call.
 */
package com.jallalin.yaxi.api.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class JsonSerializer {

    public static String serialize(Object obj) {
        Gson gson = new GsonBuilder().registerTypeAdapter(
                new TypeToken<DateTime>() {
                }.getType(), new DateTimeDeserializer()).create();
        return gson.toJson(obj);
    }

    public static <T> T deserialize(String json, Class<T> clase) {
        Gson gson = new GsonBuilder().registerTypeAdapter(
                new TypeToken<DateTime>() {
                }.getType(), new DateTimeDeserializer()).create();
        return gson.fromJson(json,clase);
    }

    public static <T> T deserialize(JsonElement json, Class<T> clase) {
        Gson gson = new Gson();
        return gson.fromJson(json,clase);
    }

    public static <T> T deserialize(String json, Type tipo){
        Gson gson = new Gson();
        return gson.fromJson(json, tipo);
    }

    /**
     * response must be a JSON object whose memberName holds an array. Each element goes through
     * the plain-Gson overload into an array of cls. A missing member makes getAsJsonArray return
     * null, so size() throws a NullPointerException.
     */
    public static <T> T[] getArrayFromJson(String response, String memberName, Class<?> cls) {

        JsonParser parser = new JsonParser();
        JsonObject objectFromResponse = parser.parse(response).getAsJsonObject();
        JsonArray array = objectFromResponse.getAsJsonArray(memberName);
        int resultLenght = array.size();
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(cls, resultLenght);
        for (int i = 0; i < resultLenght; i++) {
            result[i] = (T) deserialize(array.get(i), cls);
        }

        return result;
    }

    /**
     * Returns null when attrName is absent or the text is not valid JSON. If the member is not an
     * object, getAsJsonObject throws ClassCastException, which is not caught.
     */
    public static Object getObjectFromJson(String response,
                                           String attrName, Class<?> cls) {

        JsonObject target;
        try {
            JsonParser parser = new JsonParser();
            JsonObject objectFromResponse = parser.parse(response).getAsJsonObject();

            if (objectFromResponse.has(attrName)) {
                target = objectFromResponse.getAsJsonObject(attrName);
                // The member is written back to text so that it goes through the DateTime-aware
                // overload.
                return deserialize(target.toString(), cls);
            } else
                return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

}
