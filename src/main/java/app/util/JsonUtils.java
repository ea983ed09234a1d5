package app.util;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Some json parsing utilities
 * </p>
 */
@SuppressLint("UseValueOf")
public final class JsonUtils {

    /** Converts Object to JSON value */
    public static Object toJsonValue(Object value) {
        // Recursively turns maps, iterables and primitive or String arrays into JSONObject or
        // JSONArray. Anything else is returned unchanged, including null and other object arrays.
        if (value instanceof Map) {
            final Map map = (Map)value;

            final JSONObject json = new JSONObject();

            // Keys are stored by toString(). An entry whose put throws JSONException is dropped,
            // and the remaining entries are kept.
            for (final Object key : map.keySet()) {
                try {
                    json.put(key.toString(), toJsonValue(map.get(key)));
                }
                catch (final JSONException e) { }
            }

            return json;
        }
        else if (value instanceof Iterable) {
            // A type that is both a Map and an Iterable was already handled as an object above.
            final Iterable iterable = (Iterable)value;

            final JSONArray json = new JSONArray();

            for (final Object o : iterable) {
                json.put(toJsonValue(o));
            }

            return json;
        }
        else if (value instanceof String[]) {
            final JSONArray json = new JSONArray();

            for (final String s : ((String[])value)) {
                json.put(s);
            }

            return json;
        }
        else if (value instanceof boolean[]) {
            final JSONArray json = new JSONArray();

            for (final boolean b : ((boolean[])value)) {
                json.put(new Boolean(b));
            }

            return json;
        }
        else if (value instanceof byte[]) {
            final JSONArray json = new JSONArray();

            for (final byte b : ((byte[])value)) {
                // Bytes stay signed, so (byte) 0xFF is stored as -1.
                json.put(new Integer(b));
            }

            return json;
        }
        else if (value instanceof short[]) {
            final JSONArray json = new JSONArray();

            for (final short s : ((short[])value)) {
                json.put(new Integer(s));
            }

            return json;
        }
        else if (value instanceof char[]) {
            final JSONArray json = new JSONArray();

            for (final char c : ((char[])value)) {
                // Characters are stored as their numeric code, so 'A' becomes 65.
                json.put(new Integer(c));
            }

            return json;
        }
        else if (value instanceof int[]) {
            final JSONArray json = new JSONArray();

            for (final int i : ((int[])value)) {
                json.put(new Integer(i));
            }

            return json;
        }
        else if (value instanceof long[]) {
            final JSONArray json = new JSONArray();

            for (final long l : ((long[])value)) {
                json.put(new Long(l));
            }

            return json;
        }
        else if (value instanceof float[]) {
            final JSONArray json = new JSONArray();

            for (final float f : ((float[])value)) {
                // Widening keeps the float's binary value, so 0.1f is stored as
                // 0.10000000149011612.
                json.put(new Double(f));
            }

            return json;
        }
        else if (value instanceof double[]) {
            final JSONArray json = new JSONArray();

            for (final double d : ((double[])value)) {
                json.put(new Double(d));
            }

            return json;
        }

        return value;
    }

    /** @return MD5 hash of given string, upper case hex-string */
    @SuppressLint("DefaultLocale")
    public static String md5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.update(s.getBytes());
        final byte[] mD5 = digest.digest();
        String hexString = new String();

        // Each byte gives two hex digits. Values up to 0xf get a leading zero, so 0x05 becomes
        // "05" and the result is always 32 characters.
        for (int i = 0; i < mD5.length; i++) {
            final int b = 0xFF & mD5[i];
            if (b <= 0xf) {
                hexString+="0";
            }
            hexString+=Integer.toHexString(b);
        }
    
        return hexString.toUpperCase();
    }
    
    /**
     * <p>Convert a JSON array to a list.</p>
     * 
     * @param object A JSONArray containing the data that will populate the new list.
     * @return A List containing the data.
     */
    public static List<Object> toList(JSONArray object) {
        final List<Object> list = new ArrayList<Object>();
        // An element whose get throws is skipped, and the loop goes on with the next index.
        for (int i = 0; i < object.length(); i++) {
            try {
                list.add(unwrap(object.get(i)));
            } catch (JSONException e) { }
        }
        return list;
    }

    /**
     * <p>Convert a JSON object to a map.</p>
     * 
     * @param object A JSONObject containing the data that will populate the new map.
     * @return A Map containing the data.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        // HashMap does not keep the JSON key order.
        final Map<String, Object> map = new HashMap<String, Object>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                map.put(key, unwrap(object.get(key)));
            } catch (JSONException e) { }
        }
        return map;
    }

    /**
     * <p>Parse value in json to basic java structure.</p>
     * 
     * @param json A JSON value.
     * @return A object containing the data.
     */
    public static Object unwrap(Object json) {
        // JSONObject.NULL is one shared sentinel, so an identity check is enough. Nested
        // containers are converted recursively.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * <p>Try to read java Date instance from given input string in format yyyy-MM-dd'T'HH:mm:ss.SSSSSS</p>
     * 
     * @param sdate A date string.
     * @return A Date object, null if no can be parsed or value is null.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String sdate) {
        if (sdate != null) {
            // Input without a dot gives null. The text before the first dot is parsed to whole
            // seconds, in UTC when the text ends in "Z". The text after it, with "Z" removed, is
            // the fraction of a second, e.g. 123456 is 123 ms.
            final String[] parts = sdate.split("\\.");
            if (parts != null && parts.length > 1) {
                try {
                    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    if (parts[1].endsWith("Z")) {
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    final Date parsed = formatter.parse(parts[0]);
                    final int offset = (int) (Double.parseDouble("0." + parts[1].replace("Z", "")) * 1000);
                    parsed.setTime(parsed.getTime() + offset);
                    return parsed;
                }
                catch (final Exception e) { }
            }
        }
        return null;
    }
}
