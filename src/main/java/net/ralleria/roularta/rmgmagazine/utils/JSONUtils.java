/*
 * Reads values from a JSONObject and falls back to the caller's default when the key is missing.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value, or gives the default when the key is missing.
 */
public class JSONUtils {
    public static String getJsonString(JSONObject object, String key, String defaultValue) {
        // An explicit JSON null also gives the default, because optString would otherwise return
        // the text null.
        return object.has(key) && !object.isNull(key) ? object.optString(key, defaultValue) : defaultValue;
    }

    public static boolean getJsonBool(JSONObject object, String key, boolean defaultValue) {
        // optBoolean also accepts the strings true and false in any case; any other value gives
        // the default.
        return object.optBoolean(key, defaultValue);
    }

    public static JSONArray getJsonArray(JSONObject object, String key, JSONArray defaultValue) {
        JSONArray array = object.optJSONArray(key);
        // A key that holds something other than an array also gives the default.
        return array != null ? array : defaultValue;
    }
}
