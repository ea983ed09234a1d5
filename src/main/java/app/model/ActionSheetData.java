/*
 * Parses action sheet JSON into a list of button titles on top of the base dialog data. The
 * constructor hands the JSON to DialogData, which only stores it, and then runs applyJson here to
 * do the parsing. Each field is read in its own try block, so a missing or badly typed key skips
 * that field and leaves the others alone.
 */
package app.model;

import app.device.GalveraLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Container for action sheet data objects.
 * </p>
 */
public final class ActionSheetData extends DialogData {
    /** Button titles */
    public ArrayList<String> buttons = null;

    /**
     * <p>
     * Constructor
     * </p>
     * @param data Parsed action sheet JSON
     * 
     */
    public ActionSheetData(JSONObject data) {
        super(data);
        // applyJson runs after super has stored the raw JSON, because the base constructor stores
        // the data without parsing it.
        applyJson(data);
    }

    @Override
    public final void applyJson(JSONObject data) {
        super.applyJson(data);
        if (data != null) {
            // Title
            String title = null;
            // A missing or non-string title leaves title null, and the value is not kept after
            // this method returns.
            try {
                title = data.getString("title");
            }
            catch (final Exception e) { }
            
            JSONArray jButtons = null;
            try {
                jButtons = data.getJSONArray("buttons");
            }
            catch (final Exception e) {
                GalveraLog.logInfo("Could not get buttons -data");
            }

            if (jButtons != null) {
                String option = null;
                // The list is created lazily and never cleared, so calling applyJson again appends
                // the same titles a second time.
                if (buttons == null) {
                    buttons = new ArrayList<String>();
                }
                // Titles keep their array order, so ["OK","Cancel"] gives buttons.get(0) == "OK"
                // and buttons.get(1) == "Cancel".
                for (int i=0; i < jButtons.length(); i++) {
                    try {
                        option = jButtons.getString(i);
                    }
                    catch (final Exception e) { }
                    if (option != null) {
                        buttons.add(option);
                    }
                }
            }

            // Only to check parse error
            int cancelButtonIndex = -1;
            try {
                cancelButtonIndex = data.getInt("cancel_button_index");
            }
            catch (final Exception e) { }
            int destructiveButtonIndex = -1;
            try {
                destructiveButtonIndex = data.getInt("destructive_button_index");
            }
            catch (final Exception e) { }
        }
    }

}
