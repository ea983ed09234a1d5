/*
 * Opens social, sharing, browser, video editor and video player screens on request from any
 * thread. Each public open method wraps its arguments in an OpenTask subclass and posts it to the
 * main looper, so the method returns before anything opens. When run, a task builds an intent
 * through ActivityLauncher.intentFor and fills in extras. Then, by OpenType, it starts a new
 * activity with the result handler, sends a numbered message with a Bundle to a current
 * GalveraBaseActivity, or loads the URL into that activity's WebViewPanel. The handler is passed
 * on only when a new activity is started.
 */
package app.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.SharingModalActivity;
import com.galvera.Galvera.view.WebViewPanel;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;

import app.device.GalveraLog;
import app.upload.ActivityResultHandler;
import app.upload.ActivityTracker;
import app.webapp.WebAppConfig;

import org.json.JSONObject;

public final class AppOpenRequests {

	public static void openSocial(String path, OpenType openType, ActivityResultHandler callback) {
		// Posted rather than run directly, so the intent is built and started on the main thread.
		new Handler(Looper.getMainLooper()).post(new OpenSocialTask(path, openType, callback));
	}

 	/**
 	 * Always opens the fixed path /sharing_modal.
 	 */
 	public static void openSharingModal(OpenType openType, ActivityResultHandler callback) {
 		new Handler(Looper.getMainLooper()).post(new OpenSharingModalTask("/sharing_modal", openType, callback));
 	}

	public static void openBrowserWithDefaultClose(String urlString, OpenType openType, boolean showToolbar, boolean fullscreen,
                                                   ActivityResultHandler callback) {
		// Defaults: id -1, close text Cancel and no end prefix.
		openBrowser(urlString, -1, "Cancel", openType, showToolbar, fullscreen, null, callback);
	}

    public static void openBrowser(String urlString, int id, String closeButtonText, OpenType openType, boolean showToolbar,
                                   boolean fullscreen, String endPrefix, ActivityResultHandler callback) {
        new Handler(Looper.getMainLooper()).post(new OpenBrowserTask(urlString, id, closeButtonText, openType, showToolbar, fullscreen, endPrefix,
                callback));
    }

	public static void openVideoEditor(String sessionId, OpenType openType, ActivityResultHandler callback) {
		new Handler(Looper.getMainLooper()).post(new OpenVideoEditorTask(sessionId, openType, callback));
	}

	public static void openVideoPlayer(JSONObject videoData, OpenType openType, ActivityResultHandler callback) {
		new Handler(Looper.getMainLooper()).post(new OpenVideoPlayerTask(videoData, openType, callback));
	}

	/**
	 * Holds the open mode and handler shared by every task; its run does nothing, and subclasses
	 * call it first.
	 */
	public static class OpenTask implements Runnable {
		/**
		 * Public and mutable; some run methods rewrite openType before switching on it.
		 */
		public OpenType openType = null;
		public ActivityResultHandler callback = null;

		public OpenTask(OpenType openType, ActivityResultHandler callback) {
			this.openType = openType;
			this.callback = callback;
		}

		@Override
		public void run() {

		}
	}

	/**
	 * NEW_ACTIVITY always launches. OLD_OR_NEW_ACTIVITY messages a current GalveraBaseActivity
	 * and launches otherwise. CURRENT_ACTIVITY loads the URL in the current activity's
	 * WebViewPanel.
	 */
	public enum OpenType {
		NEW_ACTIVITY, CURRENT_ACTIVITY, OLD_OR_NEW_ACTIVITY
	}

	public static final class OpenSocialTask extends OpenTask {
		public String path;

		public OpenSocialTask(String path, OpenType openType, ActivityResultHandler callback) {
			super(openType, callback);
			this.path = path;
		}

		@Override
		public final void run() {
			super.run();
            Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.SOCIAL);
            // No current activity gives no intent, and then nothing opens.
            if (intent == null) return;
            // The URL is the value WebAppConfig gives for the base web URL key with path appended,
            // so a path such as /feed ends up at the end of that value.
            intent.putExtra("url", WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + path);
            // The current activity is looked up again after building the intent, to pick the mode.
            Activity activity = ActivityTracker.getCurrentActivity();
            Bundle data = new Bundle();
            data.putString("path", path);

			// intent is already known to be non-null here; a missing current activity skips every
			// mode.
			if (intent != null && activity != null) {
				// A null openType makes this switch throw a NullPointerException.
				switch (openType) {
					case NEW_ACTIVITY:
						ActivityLauncher.startActivityWithCallback(intent, callback);
						break;
					case OLD_OR_NEW_ACTIVITY:
						// Reuses the open activity by sending message 50001 with the path; the
						// result handler is not used on this branch.
						if (activity instanceof GalveraBaseActivity) {
							((GalveraBaseActivity) activity).sendMessage(50001, data);
						} else {
							ActivityLauncher.startActivityWithCallback(intent, callback);
						}
						break;
					case CURRENT_ACTIVITY:
						if (activity != null && activity instanceof GalveraBaseActivity) {
							// Loads into the existing panel; nothing happens if the panel is null,
							// and no handler is called.
							WebViewPanel wvp = ((GalveraBaseActivity) activity).getWebViewPanel();
							if (wvp != null) {
								wvp.loadUrl(intent.getStringExtra("url"));
							}
						} else {
							// Outside a GalveraBaseActivity the request is only logged and nothing
							// opens.
							GalveraLog.logInfo("Could not open in current activity, something in the flow could be broken");
						}
						break;
					default:
						GalveraLog.logInfo("Unhandled openType: " + openType);
						break;
				}
			}
		}
	}

	public static final class OpenSharingModalTask extends OpenTask {
		/**
		 * Both fields are static, so each new task overwrites the values that every not-yet-run
		 * task will read.
		 */
		public static String path;
		public static int flags;

		public OpenSharingModalTask(String path, OpenType openType, ActivityResultHandler callback) {
			super(openType, callback);
			OpenSharingModalTask.path = path;
			// Reset to 0 on each construction, so the sharing modal is always started with flags
			// 0.
			flags = 0;
		}

		@Override
		public final void run() {
			super.run();
            Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.SHARING_MODAL);
            // No current activity gives no intent, and then nothing opens.
            if (intent == null) return;
            intent.putExtra("url", WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + path);
            intent.putExtra("flags", flags);
            Activity activity = ActivityTracker.getCurrentActivity();
            // When the current screen is a video editor whose own intent says it was opened from
            // the sharing modal, the requested mode is replaced by OLD_OR_NEW_ACTIVITY;
            // OpenVideoEditorTask sets that extra.
            if (activity instanceof GalveraVideoEditorActivity &&
                    activity != null &&
                    activity.getIntent() != null &&
                    activity.getIntent().getExtras() != null &&
                    activity.getIntent().getExtras().getBoolean("openedFromSharingModal")) {
            	openType = OpenType.OLD_OR_NEW_ACTIVITY;
            }

            Bundle data = new Bundle();
            data.putString("path", path);

			// The switch uses openType after the possible override above.
			if (intent != null && activity != null) {
				switch (openType) {
					case NEW_ACTIVITY:
	    				ActivityLauncher.startActivityWithCallback(intent, callback);
						break;
					case OLD_OR_NEW_ACTIVITY:
						// A GalveraBaseActivity gets message 50002 with the path instead of a new
						// screen.
						if (activity instanceof GalveraBaseActivity) {
                            ((GalveraBaseActivity) activity).sendMessage(50002, data);
                        } else {
                            ActivityLauncher.startActivityWithCallback(intent, callback);
                        }

						break;
					case CURRENT_ACTIVITY:
						if (activity != null && activity instanceof GalveraBaseActivity) {
							WebViewPanel wvp = ((GalveraBaseActivity) activity).getWebViewPanel();
							if (wvp != null) {
								wvp.loadUrl(intent.getStringExtra("url"));
							}
						} else {
							GalveraLog.logInfo("Could not open in current activity, something in the flow could be broken");
						}
						break;
					default:
						GalveraLog.logInfo("Unhandled openType: " + openType);
						break;
				}
			}
		}
	}

	public static final class OpenBrowserTask extends OpenTask {
		/**
		 * Values copied into the intent extras when the task runs.
		 */
		public String url = null;
		/**
		 * showToolbar defaults to true and fullscreen to false, but the constructor always sets
		 * both.
		 */
		public boolean showToolbar = true;
		public boolean fullscreen = false;
		public int flags = 0;
        public int id = -1;
		public String closeButtonText = null;
        public String endPrefix = null;

		public OpenBrowserTask(String url, int id, String closeButtonText, OpenType openType, boolean showToolbar, boolean fullscreen, String endPrefix,
				ActivityResultHandler callback) {
			super(openType, callback);
			this.url = url;
			this.showToolbar = showToolbar;
			this.fullscreen = fullscreen;
            this.id = id;
			this.closeButtonText = closeButtonText;
            this.endPrefix = endPrefix;
		}

		@Override
		public final void run() {
			super.run();
			if (fullscreen) {
				// A fullscreen request is sent as flags 32; otherwise flags stays 0.
				flags = 32;
			}
            Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.BROWSER);
            // No current activity gives no intent, and then nothing opens.
            if (intent == null) return;
			intent.putExtra("url", url);
			intent.putExtra("flags", flags);
			intent.putExtra("show_toolbar", showToolbar);
			intent.putExtra("id", id);
			intent.putExtra("closeButtonText", closeButtonText);

            // end_prefix is only added when given, so its absence means no prefix.
            if (endPrefix != null) {
                intent.putExtra("end_prefix", endPrefix);
            }

            // Whatever mode was requested, the browser always opens as a new activity.
            openType = OpenType.NEW_ACTIVITY;
			if (intent != null) {
				switch (openType) {
					case NEW_ACTIVITY:
                        ActivityLauncher.startActivityWithCallback(intent, callback);
                        break;
					default:
						GalveraLog.logInfo("Unhandled openType: " + openType);  // CURRENT_ACTIVITY and OLD_OR_NEW_ACTIVITY not supported
						break;
				}
			}
		}
	}

	public static final class OpenVideoEditorTask extends OpenTask {
		public String sessionId = null;

		public OpenVideoEditorTask(String sessionId, OpenType openType, ActivityResultHandler callback) {
			super(openType, callback);
			this.sessionId = sessionId;
		}

		@Override
		public final void run() {
			super.run();
            Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.VIDEO_EDITOR);
            // No current activity gives no intent, and then nothing opens.
            if (intent == null) return;
			// The session id goes into the intent for a new editor and into the Bundle for message
			// 50004.
			intent.putExtra("sessionId", sessionId);
            Activity activity = ActivityTracker.getCurrentActivity();
			// The editor is marked this way only when a SharingModalActivity is the current
			// screen.
			if (activity != null && intent != null && activity instanceof SharingModalActivity) {
				// Read back by OpenSharingModalTask to reuse the modal from the editor.
				intent.putExtra("openedFromSharingModal", true);
			}
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);

            // The editor switch has no in-place case, so CURRENT_ACTIVITY starts a new activity.
            if (openType == OpenType.CURRENT_ACTIVITY)
                openType = OpenType.NEW_ACTIVITY;

            if (intent != null && activity != null) {
                switch (openType) {
                    case NEW_ACTIVITY:
                        ActivityLauncher.startActivityWithCallback(intent, callback);
                        break;

                    case OLD_OR_NEW_ACTIVITY:
                        // An open GalveraBaseActivity gets message 50004 with the session id.
                        if (activity instanceof GalveraBaseActivity) {
                            ((GalveraBaseActivity) activity).sendMessage(50004, data);
                        } else {
                            ActivityLauncher.startActivityWithCallback(intent, callback);
                        }

                        break;

                    default:
                        GalveraLog.logInfo("Unhandled openType: " + openType);
                        break;
                }
            }
        }
    }

    public static final class OpenVideoPlayerTask extends OpenTask {
        public JSONObject videoData = null;

        public OpenVideoPlayerTask(JSONObject videoData, OpenType openType, ActivityResultHandler callback) {
            super(openType, callback);
            this.videoData = videoData;
        }

        @Override
        public final void run() {
            super.run();
            Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.VIDEO_PLAYER);
            // No current activity gives no intent, and then nothing opens.
            if (intent == null) return;
            // videoData must not be null: toString on null throws inside the posted task, on the
            // main thread.
            intent.putExtra("videoData", videoData.toString());
            Activity currentActivity = ActivityTracker.getCurrentActivity();
            // The same JSON text goes both into the intent and into the Bundle for message 50003.
            Bundle data = new Bundle();
            data.putString("videoData", videoData.toString());

            // Same remap as the editor: CURRENT_ACTIVITY becomes NEW_ACTIVITY.
            if (openType == OpenType.CURRENT_ACTIVITY)
                openType = OpenType.NEW_ACTIVITY;

            if (intent != null && currentActivity != null) {
                switch (openType) {
                    case NEW_ACTIVITY:
                        ActivityLauncher.startActivityWithCallback(intent, callback);
                        break;

                    case OLD_OR_NEW_ACTIVITY:
                        if (currentActivity instanceof GalveraBaseActivity) {
                            ((GalveraBaseActivity) currentActivity).sendMessage(50003, data);
                        } else {
                            ActivityLauncher.startActivityWithCallback(intent, callback);
                        }

                        break;

                    default:
                        GalveraLog.logInfo("Unhandled openType: " + openType);
                        break;
                }
            }
        }
    }

}
