package app.model;

import android.annotation.SuppressLint;

import org.json.JSONObject;

public final class TopBar extends DialogData {
	public enum CenterType {
        LABEL,
        LOGO;
        
        @SuppressLint("DefaultLocale")
		public static CenterType parse(String value) {
            // Case-insensitive. An unknown name throws IllegalArgumentException, and null throws
            // NullPointerException.
            return valueOf(value.toUpperCase());
        }

        @Override
        @SuppressLint("DefaultLocale")
		public final String toString() {
            // Gives the lowercase name, for example "logo", which parse accepts again.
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
			getBoolean("action_button_enabled").booleanValue();
			actionButtonText = getString("action_button_text");
			actionButtonId = getString("action_button_id");
			getBoolean("show_back_button").booleanValue();
			showNotificationIcon = getBoolean("show_notification_icon");
			customBackButtonBehaviour = getBoolean("custom_back_button_behaviour");
			modalIcon = getString("modal_icon");
			
			// Absent means centerType keeps its current value. An unrecognised value throws out of
			// applyJson.
			if (getString("center_type") != null) {
				centerType = CenterType.parse(getString("center_type"));
			}
			
			centerText = getString("center_text");
		}
	}
	
	/**
	 * LOGO counts as content by itself; LABEL needs centerText as well.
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
