/*
 * Response listener typed for JSON object responses, as SelectionCallback uses.
 */
package app.upload;

import org.json.JSONObject;

public interface JsonObjectListener extends ResponseListener<JSONObject> {

}
