/*
 * Game model built from JSON: the constructor hands the object to DialogData and then runs
 * applyJson on the base's data field, which copies the id, external link fields, play id and
 * nested profile into public fields.
 */
package app.model;

import org.json.JSONObject;

public final class Game extends DialogData {
	public int id = -1;
	
	public String external_id = null;
	public String external_url = null;
	public String play_id = null;
	
	public User profile = null;
	
	public Game(JSONObject data) {
		super(data);
		applyJson(this.data);
	}
	
	@Override
	public final void applyJson(JSONObject data) {
		super.applyJson(data);
		
		// Set values from json object.
		if (data != null) {
			getBoolean("has_external_url").booleanValue();
			getBoolean("show_appstore_button").booleanValue();
			getBoolean("requires_moderation").booleanValue();
			getBoolean("force_private").booleanValue();
			
			id = getInt("id", -1);
			getInt("profile_id", -1);
			getInt("user_id", -1);
			getInt("content_rating", -1);
			getInt("video_count", -1);
			
			getString("name");
			external_id = getString("external_id");
			external_url = getString("external_url");
			play_id = getString("play_id");
			
			// A new User replaces profile on every applyJson call with non-null data.
			profile = new User(getJsonObject("profile"));
			new User(getJsonObject("owner"));
		}
	}
}
