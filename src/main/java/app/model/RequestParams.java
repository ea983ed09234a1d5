package app.model;

import app.device.GalveraLog;
import app.upload.AnalyticsSession;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>
 * An analytics event's parameters, always containing a timestamp and a session key. Each one is
 * queued in AnalyticsSession when made, and sent by the next AnalyticsSession.flushEvents.
 * </p>
 */
public final class RequestParams {
    /** Parameters for building the request data */
    public HashMap<String, Object> params = null;


    /**
     * <p>
     * Default constructor
     * </p>
     * 
     */    
    public RequestParams() {
        // The timestamp is milliseconds since the epoch, taken from the device clock.
        put("ts", new Date().getTime());
        put("session_key", AnalyticsSession.getSessionId());
        AnalyticsSession.addEvent(this);
    }
    
    /**
     * <p>
     * Constructor
     * </p>
     * 
     * @param data Additional JSON data object for populating request data
     */
    public RequestParams(JSONObject data) { 
        // load adds ts and session_key afterwards when the JSON lacks them, so params is never
        // null after construction.
        load(data);
        AnalyticsSession.addEvent(this);
    }
    
    /**
     * Put a value into parameters
     */
    public final void put(String key, Object value) {
        // The map is created on the first put.
        if (this.params == null) {
            this.params = new HashMap<String, Object>();
        }
        
        if (this.params != null) {
            // A later put with the same key replaces the earlier value.
            this.params.put(key, value);
        }
    }
    
    /**
     * <p>
     * Check params -list for given key
     * </p>
     * 
     * @param key The key to look for in current params
     * @return boolean true if param exists in the data with given key, false otherwise 
     */
    public final boolean contains(String key) {
        if (params == null) {
            return false;
        }
        // A key stored with a null value still counts as present.
        if (params.containsKey(key)) {
            return true;
        }
        return false;
    }
    
    /**
     * <p>
     * Load params from a Json object.
     * </p>
     * 
     * @param data The data to load and store
     */
    public final void load(JSONObject data) {
        if (data != null) {
            final Iterator<?> keys = data.keys();

            while( keys.hasNext() ){
                final String key = (String)keys.next();
                try {
                    // Values are stored as JSONObject returns them, so nested objects stay
                    // JSONObject and JSON null stays JSONObject.NULL.
                    put(key, data.get(key));
                }
                catch (Exception e) {
                    GalveraLog.logInfo("Problems inserting property: " + e.getMessage());
                }
            }
        }
        // Defaults are added only after the loaded keys, so a ts or session_key given in the data
        // is kept.
        if (!contains("ts")) {
            put("ts", new Date().getTime());
        }
        if (!contains("session_key")) {
            put("session_key", AnalyticsSession.getSessionId());
        }
    }
}
