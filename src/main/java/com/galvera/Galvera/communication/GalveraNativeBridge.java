package com.galvera.Galvera.communication;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's property store between Java and the game: the SDK sets values here (encoder choice,
 * activity events) and the game reads them; the game sets values (such as
 * "maxRecordingSecondsLength") that the SDK reads.
 */
public final class GalveraNativeBridge {
    private static final Map<String, Object> properties = new LinkedHashMap<>();

    /** Marker of the SDK classes that keep state the game reads through this bridge. */
    public interface StateHolder {
    }

    private GalveraNativeBridge() {
    }

    /** Sets a string value. */
    public static void setString(String key, String value) {
        onValueChanged(key, value);
    }

    /** Sets an int value. */
    public static void setInt(String key, int value) {
        onValueChanged(key, value);
    }

    /** Sets a boolean value. */
    public static void setBoolean(String key, boolean value) {
        onValueChanged(key, value);
    }

    /** Sets an int[] value. */
    public static void setIntArray(String key, int[] value) {
        onValueChanged(key, value);
    }

    public static synchronized void onValueChanged(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * An activity's lifecycle event: the event's name and the activity's class become the values
     * "activity-event" and "activity-class".
     */
    public static void onActivityEvent(boolean fromGame, boolean synchronous, String event, String className, Activity activity) {
        onValueChanged("activity-event", event);
        onValueChanged("activity-class", className);
    }

    public static synchronized Object get(String key) {
        return properties.get(key);
    }

    public static synchronized String getProperty(String key, String defaultValue) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static synchronized int getInt(String key, int defaultValue) {
        Object value = properties.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
