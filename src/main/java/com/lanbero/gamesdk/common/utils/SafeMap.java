/*
 * Two transformTo entry points read one key. The three-argument form takes the target class from
 * the default. The four-argument form returns the value as is when it already has that class, and
 * otherwise calls convert. convert handles String, Boolean, the four boxed number types, and Map
 * or List values re-read by Gson. Any failure or unsupported pair yields the default.
 */
package com.lanbero.gamesdk.common.utils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Typed reads from an action's extra map, which may come from Gson (numbers as Double) or
 * fastjson (Integer, Long, BigDecimal).
 */
public class SafeMap {
    private static final Gson gson = new Gson();

    /**
     * The value under key, converted to the default's type; the default when missing or not
     * convertible. The map is raw so that callers with a raw Map still get T back.
     */
    public static <T> T transformTo(Map map, String key, T def) {
        // A null default gives no class to aim for, so numbers and booleans become text and
        // anything else comes back unchanged; for example Double 7.0 gives "7".
        if (def == null) {
            Object value = map == null ? null : map.get(key);
            return (T) (value instanceof Number || value instanceof Boolean ? toText(value) : value);
        }
        return transformTo(map, key, def, (Class<T>) def.getClass());
    }

    /**
     * Like the three-argument form, but converts to cls (a map value is converted with Gson).
     */
    public static <T> T transformTo(Map map, String key, T def, Class<T> cls) {
        Object value = map == null ? null : map.get(key);
        // A null cls skips conversion and returns the raw value unchecked.
        if (value == null || cls == null) {
            return value == null ? def : (T) value;
        }
        if (cls.isInstance(value)) {
            return (T) value;
        }
        try {
            Object result = convert(value, cls);
            return result != null ? (T) result : def;
        } catch (Exception e) {
            return def;
        }
    }

    private static Object convert(Object value, Class<?> cls) {
        if (cls == String.class) {
            return value instanceof Number || value instanceof Boolean ? toText(value) : null;
        }
        if (cls == Boolean.class) {
            // intValue truncates, so 0 and 0.5 give false while 2 gives true.
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            // Only "true" or "false" in any case are accepted; text such as "yes" or "1" yields
            // null and so the default.
            if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
                return Boolean.valueOf(value.toString());
            return null;
        }
        if (Number.class.isAssignableFrom(cls)) {
            // Going through BigDecimal keeps large longs exact and trims text, so " 12 " parses
            // and "12.7" as Integer gives 12; "abc" throws and the default is returned.
            BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
            if (cls == Integer.class) return number.intValue();
            if (cls == Long.class) return number.longValue();
            if (cls == Double.class) return number.doubleValue();
            if (cls == Float.class) return number.floatValue();
            // Other Number targets such as Short or BigDecimal are not produced, so they get the
            // default.
            return null;
        }
        if (value instanceof Map || value instanceof List) {
            // Turns a decoded JSON map or list into cls through a Gson tree, such as a Map extra
            // into a bean class.
            return gson.fromJson(gson.toJsonTree(value), cls);
        }
        return null;
    }

    private static String toText(Object value) {
        if (value instanceof BigDecimal) {
            // Example: 1.500 gives "1.5" and 1E+3 gives "1000".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole doubles print without ".0", and the 9.0E18 bound keeps the cast inside long's
            // range. Example: 3.0 gives "3", 3.5 stays "3.5", and NaN or infinity fall through to
            // toString.
            if (d == Math.rint(d) && Math.abs(d) < 9.0E18) {
                return String.valueOf((long) d);
            }
        }
        return value.toString();
    }
}
