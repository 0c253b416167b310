/*
 * Wraps an org.json JSONObject so callers can read fields without try/catch. Bad input leaves
 * jsonObject null, and get() turns that, or a missing key, into null, which the typed getters then
 * map to null or a default. Nested objects and arrays come back wrapped again, so a chain of
 * lookups needs a null check at each step instead of exception handling. The nickName flag is
 * passed on to every nested object helper.
 */
package com.evlevo.m6park.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSONObject without throwing: bad or empty text gives an empty helper, absent keys give
 * null or the default. The sibling of JSONArrayHelper.
 */
public class JSONObjectHelper {

    JSONObject jsonObject;
    boolean nickName;

    public JSONObjectHelper(String jsonObjectStr) {
        // Null, empty or unparsable text all leave jsonObject null, so every getter returns null
        // or its default.
        if (null == jsonObjectStr || jsonObjectStr.equals("")) return;
        try {
            jsonObject = new JSONObject(jsonObjectStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObjectHelper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObjectHelper(JSONObject jsonObject, boolean nickName) {
        this.jsonObject = jsonObject;
        this.nickName = nickName;
    }

    Object get(String key) {
        // has() is checked first. For a key holding JSON null, opt() returns JSONObject.NULL, and
        // getString turns that into the text "null".
        if (null == jsonObject || !jsonObject.has(key)) return null;
        return jsonObject.opt(key);
    }

    /**
     * Any value as text (12 gives "12"); null when the key is absent.
     */
    public String getString(String key) {
        Object value = get(key);
        return (null != value) ? String.valueOf(value) : null;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Numbers or numeric text; anything else gives defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        // The narrowing from long wraps values past int range: 4294967297 gives 1.
        return (int) getLong(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // Fractions are cut off: 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Text is trimmed, so " 42 " gives 42, while "4.2" fails and falls back to the
                // default.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * null when the key is absent or holds no object.
     */
    public JSONObjectHelper getJSONObjectHelper(String key) {
        Object value = get(key);
        return (value instanceof JSONObject) ? new JSONObjectHelper((JSONObject) value, nickName) : null;
    }

    /**
     * null when the key is absent or holds no array.
     */
    public JSONArrayHelper getJSONArrayHelper(String key) {
        Object value = get(key);
        return (value instanceof JSONArray) ? new JSONArrayHelper((JSONArray) value) : null;
    }
}
