package app.model;

import java.util.HashMap;

import org.json.JSONObject;

public final class WebviewTheme {	
	/**
	 * Shared by the whole process; when set, it replaces the defaults in getColors and is layered
	 * over them in getColor.
	 */
	public static HashMap<String, String> overrides = null;
	
	public static String getColor(String key) {
		// A fresh map on each call, so putAll never changes the defaults seen by later calls.
		// Override values win.
		HashMap<String, String> colors = defaultColors();
		
		// Apply overrides.
		if (overrides != null) {
			colors.putAll(overrides);
		}
		
		// Return value.
		if (colors.containsKey(key)) {
			return colors.get(key);
		}
		
		return null;
	}
	
	public static HashMap<String, String> getColors() {
		// Returns the override map itself, not merged with the defaults. Keys it lacks are absent,
		// and changes to it change the shared state.
		if (overrides != null) {
			return overrides;
		}
		
		return defaultColors();
	}

	/**
	 * Default color set.
	 * @return The default colors.
	 */
	public static HashMap<String, String> defaultColors() {
		// A new map each call, so callers may change it freely.
		HashMap<String, String> colors = new HashMap<String, String>();
		
		colors.put("brand-core", "#283646");
		colors.put("brand-primary", "#00cccc");
		colors.put("topbar-color", "#ffffff");
		colors.put("topbar-button-color", "#ffffff");
		colors.put("topbar-button-color-highlighted", "#ffffff");
		colors.put("topbar-button-bgcolor", "#00cccc");
		colors.put("topbar-button-bgcolor-highlighted", "#11dddd");
		colors.put("topbar-icon-tint-color", "#ffffff");
		colors.put("topbar-icon-tint-color-highlighted", "#ffffff");
		colors.put("sidemenu-bgcolor", "#1f2934");
		colors.put("sidemenu-item-color", "#8298b1");
		colors.put("sidemenu-item-bgcolor", "#1f2934");
		colors.put("sidemenu-item-bgcolor-highlighted", "#000000");
		colors.put("sidemenu-item-description-color", "#4a6079");
		colors.put("sidemenu-icon-tint-color", "#ffffff");
		colors.put("sidemenu-section-color", "#4a6079");
		colors.put("sidemenu-section-bgcolor", "#1f2934");
		colors.put("sidemenu-primary-badge-color", "#ffffff");
		colors.put("sidemenu-primary-badge-bgcolor", "#ff0066");
		colors.put("sidemenu-secondary-badge-color", "#ffffff");
		colors.put("sidemenu-secondary-badge-bgcolor", "#6c7c8e");
		colors.put("splashscreen-bgcolor", "#283646");
		
		return colors;
	}
	
	/**
	 * Converts an color HashMap to an JSONObject which can be used by webview.
	 * @param theme The color HashMap.
	 * @return The theme parsed into JSONObject.
	 */
	public static JSONObject toJson(HashMap<String, String> theme) {
		// Check that theme is not null and has a brand color.
		if (theme == null || !theme.containsKey("brand-core")) {
			return null;
		}

		// Parse the theme data into JSON.
		JSONObject json = new JSONObject();

		// Only the two brand colors are exported, with keys prefixed "@". If brand-primary is
		// missing, put receives null, which leaves the key out.
		try {
			// Set brand colors.
			json.put("@brand-core", theme.get("brand-core"));
			json.put("@brand-primary", theme.get("brand-primary"));
		} catch(Exception e) {
			// Any failure gives null rather than a partly filled object.
			return null;
		}

		return json;
	}
}
