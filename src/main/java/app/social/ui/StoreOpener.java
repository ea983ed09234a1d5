/*
 * Opens a game's store page and then tells the page about it. The constructor picks the Play Store
 * when the game has a play_id and the browser otherwise. Run tries that target, falls back from
 * the Play Store to the game's external_url, then sends a store_open event with the game's ids to
 * the current activity's web view panel. Both openers launch through the activity the tracker
 * reports as current. A run that reaches its end clears the fields, so running the same instance
 * again does nothing.
 */
package app.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.WebViewPanel;

import org.json.JSONObject;

import app.device.GalveraLog;
import app.model.Game;
import app.upload.ActivityTracker;

public final class StoreOpener implements Runnable {
    public Game gameData = null;
    /**
     * A StoreAction value set by the constructor, or 0 after run has cleared it.
     */
    public int state = 0;


    public static final class StoreAction {
        public static final int PLAY_STORE = 1;
        public static final int BROWSER    = 2;

        protected StoreAction() {}
    }

    public StoreOpener(Game data) {
        int state = 0;
        // Play Store is chosen when there is a playId to open it with.
        if (data != null && data.play_id != null) {
            state = StoreAction.PLAY_STORE;
        } else {
            // A null game also lands here: it is logged and set to BROWSER, but run returns before
            // opening anything.
            GalveraLog.logWarning("Error in gameData: " + data);
            state = StoreAction.BROWSER;
        }
        this.gameData = data;
        this.state    = state;
    }

    /**
     * Returns false when there is no current activity or startActivity throws, for example
     * ActivityNotFoundException when nothing handles the URL; true only means the intent was
     * handed to the system.
     */
    public static boolean openBrowser(String url) {
        Activity currentActivity = ActivityTracker.getCurrentActivity();
        if (currentActivity != null) {
            try {
                currentActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                GalveraLog.logInfo("Couldn't start browser intent!");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean openPlayStore(String playId)  {
        Activity currentActivity = ActivityTracker.getCurrentActivity();
        if (currentActivity != null) {
            try {
                currentActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + playId)));
            } catch (Exception e) {
                GalveraLog.logInfo("Couldn't start PlayStore intent!");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void run() {
        // Without game data there is no store page to open or to report.
        if (this.gameData == null) {
            return;
        }
        switch(this.state) {
            case StoreAction.PLAY_STORE:
                if (!openPlayStore(this.gameData.play_id)) {
                    GalveraLog.logInfo("Problems opening playstore in intent, trying browser");
                    // The fallback's result is ignored; the event below is sent whether or not any
                    // store opened.
                    openBrowser(this.gameData.external_url);
                }
                break;
            case StoreAction.BROWSER:
                if (!openBrowser(this.gameData.external_url)) {
                    GalveraLog.logInfo("Problems opening playstore in browser");
                }
                break;
            default:
                break;
        }
        JSONObject response = new JSONObject();
        try {
            // org.json removes a key whose value is null, so a game without a play_id sends no
            // play_id field.
            response.put("external_id", gameData.external_id);
            response.put("external_url", gameData.external_url);
            response.put("play_id", gameData.play_id);
        } catch (Exception e) {
            GalveraLog.logWarning("Error creating response: " + e.getMessage());
            // Returning here skips the event and leaves the fields set, so a later run would try
            // again.
            return;
        }
        Activity currentActivity = ActivityTracker.getCurrentActivity();
        // Only a GalveraBaseActivity offers a web view panel; with any other activity, or none,
        // the event is dropped.
        if (currentActivity != null && (currentActivity instanceof GalveraBaseActivity)) {
            WebViewPanel eventTarget = ((GalveraBaseActivity) currentActivity).getWebViewPanel();
            if (eventTarget != null) {
                eventTarget.sendWebEvent("store_open", response);
            }
        }
        // Clearing makes any later run of this instance stop at the null check.
        this.gameData = null;
        this.state = 0;
    }
}
