/*
 * Wraps an org.json JSONArray so that reads by index fall back to a default instead of throwing.
 * The value getters return the caller's default when the array is absent, the index is out of
 * range, or the element can't be read as the requested type. The typed getters all go through one
 * private get that accepts only the listed classes. That get either returns a value of the
 * requested class or the default. Elements that are objects can be handed on wrapped in a
 * JSONObjectHelper, or null when there is no object.
 */
package com.evlevo.m6park.json;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "unchecked"})
public class JSONArrayHelper {

    // Each listed class has a static valueOf(String), which the typed get relies on to parse
    // string elements.
    private static final Class[] ALLOWED_VALUE_TYPE =
            {Boolean.class, Double.class, Integer.class, Long.class};

    JSONArray jsonArray;

    public JSONArrayHelper(String jsonArrayStr) {
        // Null, empty or unparsable text leaves jsonArray null; length then returns 0 and value
        // reads return their default.
        if (null == jsonArrayStr || jsonArrayStr.equals("")) return;
        try {
            jsonArray = new JSONArray(jsonArrayStr);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArrayHelper(JSONArray jsonArray) {
        if (null == jsonArray) throw new NullPointerException();
        this.jsonArray = jsonArray;
    }

    public int length() {
        if (null == jsonArray) return 0;
        return jsonArray.length();
    }

    /**
     * 获取指定位置的值。
     * @param index 指定位置
     * @param defaultValue the default value
     * @return 获取（指定或则默认）的值
     */
    public Object get(int index, Object defaultValue) {
        try {
            // Any failure returns defaultValue, such as an index outside 0..length-1 or a null
            // jsonArray. A stored JSON null comes back as JSONObject.NULL, not the default.
            return jsonArray.get(index);
        }catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 内部通用的 get 方法。指定返回类型，位置以及默认值，字符串值会被转换为指定类型；
     * 如果指定位置的真实数据类型与指定类型不匹配，则返回默认值。
     * @param clazz 指定返回类型
     * @param index 指定位置
     * @param defaultValue 默认值
     * @return 通过参数指定的返回类型返回指定或则默认的值
     */
    private Object get(Class clazz, int index, Object defaultValue) {
        boolean typeAllowable = false;
        try {
            for (Class allowedValueType : ALLOWED_VALUE_TYPE) {
                if (allowedValueType == clazz) {
                    typeAllowable = true;
                    break;
                }
            }
            if (typeAllowable) {
                Object result = get(index, defaultValue);
                // Strings are parsed with the class's static valueOf. For Integer, "42" gives 42,
                // while "abc" throws inside invoke and falls through to the default.
                // Boolean.valueOf never throws, so "yes" gives false. A small whole number is
                // stored as Integer, so Long and Double widen it.
                if (result instanceof String) {
                    Method m = clazz.getMethod("valueOf", String.class);
                    return m.invoke(clazz, result);
                }else if (result instanceof Integer && clazz == Long.class) {
                    return ((Integer) result).longValue();
                }else if (result instanceof Number && clazz == Double.class) {
                    return ((Number) result).doubleValue();
                }else return clazz.isInstance(result) ? result : defaultValue;
            }
        } catch(Exception e) {

        }
        // Reached when the class is not listed or parsing fails. An element of another type also
        // yields the default through the isInstance check, for example a Double or a Long asked
        // for as Integer.
        return defaultValue;
    }

    public boolean getBoolean(int index, boolean defaultValue) {
        // The default is boxed on the way in, and the result is unboxed on return.
        return (Boolean)get(Boolean.class, index, defaultValue);
    }

    public double getDouble(int index, Double defaultValue) {
        return (Double)get(Double.class, index, defaultValue);
    }

    public int getInt(int index, int defaultValue) {
        return (Integer)get(Integer.class, index, defaultValue);
    }

    public long getLong(int index, long defaultValue) {
        return (Long)get(Long.class, index, defaultValue);
    }

    public String getString(int index, String defaultValue) {
        // Any non-null value is turned to text: 3 gives "3", a nested array gives its JSON text,
        // and a stored JSON null gives "null".
        Object stringObj = get(index, defaultValue);
        return (null != stringObj) ? String.valueOf(stringObj) : defaultValue;
    }

    // Returns null, not a default, for a missing index, a non-object element or an absent array.
    JSONObject getJSONObject(int index) {
        JSONObject jsonObject = null;
        try {
            Object obj = jsonArray.get(index);
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject)obj;
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * 获取一个 JSONObjectHelper。操作一个 JSONObject
     * @param index 指定位置
     * @return 返回一个放有 JSONObject 的 JSONObjectHelper.
     */
    public JSONObjectHelper getJSONObjectHelper(int index) {
        JSONObject jsonObject = getJSONObject(index);
        return (jsonObject != null) ? new JSONObjectHelper(jsonObject) : null;
    }

    public JSONObjectHelper getJSONObjectHelper(int index, boolean nickName) {
        JSONObject jsonObject = getJSONObject(index);
        // The nickName flag is passed through to JSONObjectHelper unchanged.
        return (jsonObject != null) ? new JSONObjectHelper(jsonObject, nickName) : null;
    }

}
