/*
 * Holds string-keyed values in a HashMap; put stores a value and then reports the key and value to
 * GalveraNativeBridge.onValueChanged, while the typed getters return the caller's default when the
 * key is absent or the stored value can't be cast.
 */
package app.model;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.util.HashMap;
import java.util.Map;

public final class AttributeMap {
	public Map<String, Object> values = null;

    public AttributeMap() {
        super();
        values = new HashMap<String, Object>();
    }
    
    public final int getInt(String key, int defaultValue) {
        try {
            if(values.containsKey(key)) {
                // A key mapped to another type or to null throws while casting or unboxing, and
                // the catch below turns that into the default, e.g. "3" stored under a key gives
                // defaultValue.
                return (Integer)values.get(key);
            }
        } catch(Exception e) {}
        
        return defaultValue;
    }

    public final String getString(String key, String defaultValue) {
        try {
            if(values.containsKey(key)) {
                return (String)values.get(key);
            }
        } catch(Exception e) {}
        
        return defaultValue;
    }
    
    public final void put(String key, Object value) {
        values.put(key, value);
        GalveraNativeBridge.onValueChanged(key, value);
    }
    
    public final boolean getBoolean(String key, boolean defaultValue) {
        try {
            if(values.containsKey(key)) {
                return (Boolean)values.get(key);
            }
        } catch(Exception e) {}
        
        return defaultValue;
    }
    
    @Override
    public final String toString() {
        return values.toString();
    }
}
