package app.auth;

import app.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Stores user specific access session information
 * </p>
 */
public final class AccessSession {

    public ArrayList<String> scopes;

    public User user;
    public String accessToken;

    /**
     * <p>Create a new access session holder</p>
     * 
     * @param user The User object
     * @param accessToken The user access token
     * @param scopes The list of scopes for the access token
     */
    public AccessSession(User user, String accessToken, ArrayList<String> scopes) {
        this.user = user;
        this.accessToken = accessToken;
        // The list is kept by reference, so later changes made by the caller show up in this
        // session.
        this.scopes = scopes;
    }

    /**
     * <p>Create a new access session holder from a JSONObject</p>
     * 
     * @param data The data to load the session data from
     * 
     * @throws JSONException on parsing error of the data
     */
    public AccessSession(JSONObject data) throws JSONException {
        // Throws if "user", "access_token" or "scopes" is missing. These keys must match the ones
        // toJson writes, or a saved session will not load back.
        this.user = new User(data.getJSONObject("user"));
        this.accessToken = data.getString("access_token");

        this.scopes = new ArrayList<String>();
        final JSONArray scopeData = data.getJSONArray("scopes");
        for (int i=0; i<scopeData.length(); i++) {
            scopes.add(scopeData.getString(i));
        }
    }

    /** @return The JSON representation of this access session object */
    public final JSONObject toJson() {
        final JSONObject jObj = new JSONObject();  
        try {
            jObj.put("access_token", accessToken);
            jObj.put("user", user.toJson());

            final JSONArray scopeData = new JSONArray();
            for (final String scope : scopes) {
                scopeData.put(scope);
            }
            jObj.put("scopes", scopeData);
        } catch (final JSONException e) {
            // On a JSONException the object is returned with whatever keys were already put.
            e.printStackTrace();
        }

        return jObj;
    }
}
