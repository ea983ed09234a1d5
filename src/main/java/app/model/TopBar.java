/*
 * Top bar settings read from JSON: applyJson copies button flags, texts and the center type into
 * public fields, toJson writes the same fields back under the same keys, and hasCenterContent
 * reports whether the center has something to show.
 */
package app.model;

import android.annotation.SuppressLint;

import org.json.JSONObject;

public final class TopBar extends DialogData {
	public enum CenterType {
        LABEL,
        LOGO;
        
        @SuppressLint("DefaultLocale")
		public static CenterType parse(String value) {
            // Upper-cases first, so "logo" gives LOGO; any other text makes valueOf throw
            // IllegalArgumentException, and null throws NullPointerException.
            return valueOf(value.toUpperCase());
        }

        @Override
        @SuppressLint("DefaultLocale")
		public final String toString() {
            // Lower-case name, so LABEL becomes "label", which parse turns back into LABEL.
            return this.name().toString().toLowerCase();
        }
    }
	
	public CenterType centerType = null;
	public String centerText = null;
	public String actionButtonText = null;
	public String actionButtonId = null;
	public String modalIcon = null;
	
	public boolean customBackButtonBehaviour = false;
	public boolean showActionButton = false;
	public boolean actionButtonEnabled;
	public boolean showBackButton;
	public boolean showNotificationIcon = false;
	
	public TopBar(JSONObject data) {
		super(data);
		applyJson(this.data);
	}
	
	@Override
	public final void applyJson(JSONObject data) {
		super.applyJson(data);
		
		// Set values from json object.
		if (data != null) {
			showActionButton = getBoolean("show_action_button");
			actionButtonEnabled = getBoolean("action_button_enabled");
			actionButtonText = getString("action_button_text");
			actionButtonId = getString("action_button_id");
			showBackButton = getBoolean("show_back_button");
			showNotificationIcon = getBoolean("show_notification_icon");
			customBackButtonBehaviour = getBoolean("custom_back_button_behaviour");
			modalIcon = getString("modal_icon");
			
			// Checked first because parse would throw on null; without a center_type key,
			// centerType keeps its previous value.
			if (getString("center_type") != null) {
				centerType = CenterType.parse(getString("center_type"));
			}
			
			centerText = getString("center_text");
		}
	}
	
	/**
	 * The fields under the JSON keys applyJson reads.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("show_action_button", showActionButton);
			json.put("action_button_enabled", actionButtonEnabled);
			json.put("action_button_text", actionButtonText);
			json.put("action_button_id", actionButtonId);
			json.put("show_back_button", showBackButton);
			json.put("show_notification_icon", showNotificationIcon);
			json.put("custom_back_button_behaviour", customBackButtonBehaviour);
			json.put("modal_icon", modalIcon);
			// A null value passed to org.json put removes the key, so unset text fields and a null
			// center type are left out of the result.
			json.put("center_type", centerType == null ? null : centerType.toString());
			json.put("center_text", centerText);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/**
	 * LOGO counts even without text; LABEL needs centerText, and no center type means nothing to
	 * show.
	 */
	public final boolean hasCenterContent() {
		if (centerType == null) {
			return false;
		}

		if (CenterType.LABEL.equals(centerType) && centerText == null) {
			return false;
		}
		
		return true;
	}
}
