/*
 * Response listener typed for responses read as a JSON array.
 */
package app.upload;

import org.json.JSONArray;

public interface JsonArrayListener extends ResponseListener<JSONArray> {

}
