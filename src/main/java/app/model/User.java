/*
 * User model filled from JSON: the constructor passes the object to DialogData, applyJson reads it
 * through the base's data field and keeps the username, avatar URL and raw created_at text in
 * public fields, and toJson hands back the base's stored JSON.
 */
package app.model;

import android.annotation.SuppressLint;

import org.json.JSONObject;

import app.util.JsonUtils;

public final class User extends DialogData {
	public String username = null;
	public String avatar_url = null;
	
	public String created_at = null;
	
	public User(JSONObject data) {
		super(data);
		applyJson(this.data);
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public final void applyJson(JSONObject data) {
		super.applyJson(data);
		
		// Set values from json object.
		if (data != null) {
			getInt("id", -1);
			getInt("followings_count", -1);
			getInt("followers_count", -1);
			getInt("games_count", -1);
			getInt("video_count", -1);
			getInt("video_likes_count", -1);
			
			username = getString("username");
			getString("permalink");
			getString("cover_url");
			getString("cover_url_small");
			avatar_url = getString("avatar_url");
			getString("avatar_url_small");
			
			// created_at stays the unparsed string; JsonUtils.parseDate below receives it as read.
			created_at = getString("created_at");
			getString("description");
			getString("permalink_url");
			getString("uri");
			
			getBoolean("verified").booleanValue();
			
			JsonUtils.parseDate(created_at);
		}
	}

	/**
	 * The user's JSON as it was read, so that new User(toJson()) gives the same user.
	 */
	public final JSONObject toJson() {
		return getData();
	}
}
