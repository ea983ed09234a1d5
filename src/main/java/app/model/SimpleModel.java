package app.model;

import org.json.JSONObject;

/*
 * Model that only holds the raw JSON data.
 */
public final class SimpleModel extends DialogData {
	/**
	 * Sets no fields; readers go through the inherited data.
	 */
	public SimpleModel(JSONObject data) {
		super(data);
	}
}
