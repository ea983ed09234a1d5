package app.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>
 * Base container for dialog data objects.
 * </p>
 */
public class DialogData {
	
	public JSONObject data = null;
	public ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
    /**
     * <p>
     * Constructor
     * </p>
     * @param data Parsed dialog JSON
     */
	public DialogData(JSONObject data) {
		// The JSON is kept by reference and read by the getters below.
		this.data = data;
	}

    /**
     * <p>
     * Parse basic dialog data
     * </p>
     * @param data Parsed dialog JSON
     */
	public void applyJson(JSONObject data) {
		// Null data is ignored, leaving existing state as it is.
		if (data == null) {
			return;
		}

		if (data.has("kind")) {
			String kind = null;
			try {
				kind = data.getString("kind");
			}
			catch (final Exception e) { }
		}
	}
	
    /** Add change listeners to be informed about different actions for this dialog. */
	public final void addListener(ChangeListener listener) {
		this.listeners.add(listener);
	}

    /** Remove change listeners to be informed about different actions for this dialog. */
	public final void removeListener(ChangeListener listener) {
		this.listeners.remove(listener);
	}
	
    /** Notify all registered listeners about success or failure. */
	public final void notifyListeners(String[] params) {
		// Listeners run in the order they were added. Adding or removing a listener inside
		// onChanged would make this iterator throw ConcurrentModificationException.
		final Iterator<ChangeListener> it = listeners.iterator();
		while(it.hasNext()) {
			final ChangeListener l = it.next();
			l.onChanged(this, params);
		}
	}
	
	/** Return the raw json container for this data */
	public final JSONObject getData() {
		return data;
	}

	/** Return integer for given key */
	public final int getInt(String key, int defValue) {
        // Returns defValue when data or the key is missing or the value can't be read as a number.
        // JSONObject coerces values, so "5" gives 5 and 5.9 gives 5.
        int val = defValue;
		if (data != null && data.has(key)) {
            try {
                val = data.getInt(key);
            }
            catch (final Exception e) { /* No value for given key */ }
        }
        return val;
	}

    /** Return json object for given key */
	public final JSONObject getJsonObject(String key) {
		if (data != null && data.has(key)) {
			try {
				return data.getJSONObject(key);
			}
			catch (final Exception e) { /* No value for given key */ }
		}
		return null;
	}

    /** Return string for given key */
	public final String getString(String key) {
		if (data != null && data.has(key)) {
			try {
				// Non-string values are converted to text, so 5 comes back as "5".
				return data.getString(key);
			}
			catch (final Exception e) { /* No value for given key */ }
		}
		return null;
	}

    /** Return boolean value, if exists for given key. Defaults to false */
	public final Boolean getBoolean(String key) {
		// Never returns null. Missing or unreadable values give false.
		boolean val = false;
		if (data != null && data.has(key)) {
			try {
				val = data.getBoolean(key);
			}
			catch (final Exception e) { }
		}
		return val;
	}
}
