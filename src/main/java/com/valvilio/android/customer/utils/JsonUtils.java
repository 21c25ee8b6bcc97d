package com.valvilio.android.customer.utils;

import com.google.gson.Gson;

/**
 * Converts objects to and from JSON with Gson.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    private JsonUtils() {
    }

    /**
     * A null object gives the text "null".
     */
    public static String jsonify(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for null or empty text. Malformed JSON throws JsonSyntaxException.
     */
    public static <T> T objectify(String json, Class<T> classOfT) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, classOfT);
    }
}
