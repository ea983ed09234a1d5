/*
 * Video model parsed from JSON: applyJson copies counts, ids and texts into fields, builds nested
 * Game and User objects, and turns the video, thumbnail and camera file objects into enum-keyed
 * maps plus a plain metadata map. Camera maps are only built once camera_status reads finished, so
 * camera_status is assigned before that check. getFileUrl joins base_url with a file entry, and
 * the two setters change a field, mirror it into the base JSON and notify listeners with the
 * changed key.
 */
package app.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.GalveraLog;
import app.util.JsonUtils;

public final class Video extends DialogData {
	/**
	 * Matched against file keys after upper-casing with Locale.ROOT, so a key such as "hls" or
	 * "Medium" selects a constant.
	 */
	public enum VideoQuality {
		HLS,
		LOW,
		MEDIUM,
		HIGH
	}
	
	public enum ThumbnailQuality {
		LOW,
		MEDIUM,
		HIGH
	}
	
	/**
	 * Unlike the quality enums, the mixed-case value text is matched exactly: fromValue("TopLeft")
	 * gives TOP_LEFT, while "topleft" or null gives null.
	 */
	public enum CameraCorner {
        BOTTOM_RIGHT("BottomRight"),
        BOTTOM_LEFT("BottomLeft"),
        TOP_RIGHT("TopRight"),
        TOP_LEFT("TopLeft");

        public String value;

        private CameraCorner(String value) {
            this.value = value;
        }
        
        public static CameraCorner fromValue(String value) {
            if(value == null) {
                return null;
            }
            
            for (CameraCorner cornerEnum : CameraCorner.values()) {
               if(value.equals(cornerEnum.value)) {
                   return cornerEnum;
               }
            }
            
            return null;
        }
    }
	
	/**
	 * applyJson passes 0 as the second getInt argument for the counts, user_id and game_id, and -1
	 * only for id, so these -1 values show only before applyJson runs with non-null data.
	 */
	public int comment_count = -1;
	public int likes_count = -1;
	public boolean user_liked = false;
	public int id = -1;
	public int user_id = -1;
	public int game_id = -1;
	public int start_time = 0;
	
	public String base_url = null;
	public String title = null;
	public String status = null;
	public String video_url = null;
	public String camera_status = null;
	public String camera_corner = null;
	public String created_at = null;
	
	public Game game = null;
	public User user = null;
	public HashMap<VideoQuality, String> video_files = null;
	public HashMap<ThumbnailQuality, String> thumbnail_files = null;
	public HashMap<VideoQuality, String> camera_files = null;
	public HashMap<ThumbnailQuality, String> camera_thumbnail_files = null;
	public HashMap<String, Object> metadata = null;
	
	public Video(JSONObject data) {
		super(data);
		applyJson(this.data);
	}
	
	@Override
	public final void applyJson(JSONObject data) {
		super.applyJson(data);
		
		// Set values from json object.
		if (data != null) {
			getInt("shared_to_count", 0);
			getInt("share_count", 0);
			comment_count = getInt("comment_count", 0);
			getInt("views", 0);
			getInt("content_rating", 0);
			likes_count = getInt("likes_count", 0);
			user_liked = getBoolean("user_liked");
			id = getInt("id", -1);
			getInt("copied_from_user_id", 0);
			getInt("copied_from_video_id", 0);
			getInt("copied_to", 0);
			user_id = getInt("user_id", 0);
			game_id = getInt("game_id", 0);
			getInt("width", 0);
			getInt("height", 0);
			getInt("duration", 0);
			
			getString("preview_thumbnail");
			base_url = getString("base_url");
			getString("session_id");
			getString("encoding_job_id");
			getString("legend");
			getString("tag_list");
			getString("moderation_flag");
			title = getString("title");
			status = getString("status");
			
			getString("permalink");
			getString("device_type");
			
			getBoolean("not_listed").booleanValue();
			getBoolean("hidden").booleanValue();
			getBoolean("camera_crop").booleanValue();
			
			getString("microphone_url");
			video_url = getString("video_url");
			start_time = getInt("start_time", 0);
			
			// Camera corner position.
			camera_corner = getString("camera_corner");
			if (camera_corner != null) {
				CameraCorner.fromValue(camera_corner);			
			}
			
			// Date.
			created_at = getString("created_at");
			
			if (created_at != null) {
                JsonUtils.parseDate(created_at);
            }
			
			// Objects.
			game = new Game(getJsonObject("game"));
			user = new User(getJsonObject("user"));

			// Video files.
			JSONObject files_info = getJsonObject("video_files");
			@SuppressWarnings("unchecked")
			Iterator<String> keys = (files_info != null ? files_info : new JSONObject()).keys();
			video_files = new HashMap<VideoQuality, String>();
			while(keys.hasNext()) {
				String currentKey =keys.next();
				VideoQuality videoType = null;
				
				try {
					// Locale.ROOT keeps the mapping the same under every device locale; keys with
					// no matching constant throw IllegalArgumentException here and are skipped.
					videoType = VideoQuality.valueOf(currentKey.toUpperCase(Locale.ROOT));
				} catch(IllegalArgumentException ignored) {}
				
				if (videoType != null) {
					try {
						// A value that getString can't return is logged and skipped, and the
						// remaining keys are still read.
						video_files.put(videoType, files_info.getString(currentKey));
					} catch(Exception e) { GalveraLog.logWarning("Couldn't get data for type: " + videoType);	}
				}
			}

			// Thumbnails files.
			JSONObject thumbnails_info = getJsonObject("thumbnail_files");
			@SuppressWarnings("unchecked")
			Iterator<String> keys2 = (thumbnails_info != null ? thumbnails_info : new JSONObject()).keys();
			// Same pattern as the video files, but ThumbnailQuality has no HLS, so an "hls" key is
			// skipped here.
			thumbnail_files = new HashMap<ThumbnailQuality, String>();
			while(keys2.hasNext()) {
				String currentKey =keys2.next();
				ThumbnailQuality thumbType = null;
				
				try {
					thumbType = ThumbnailQuality.valueOf(currentKey.toUpperCase(Locale.ROOT));
				} catch(IllegalArgumentException ignored) {}
				
				if (thumbType != null) {
					try {
						thumbnail_files.put(thumbType, thumbnails_info.getString(currentKey));
					} catch(Exception e) { GalveraLog.logWarning("Couldn't get data for type: " + thumbType);	}
				}
			}
			
			// Camera files vars.
			camera_status = getString("camera_status");
			
			JSONObject cameraInfo = getJsonObject("camera_files");
			
			// Both camera maps are only rebuilt here; when the status is not finished or
			// camera_files is absent, they keep their previous values, null on first parse.
			if (isFinished() && cameraInfo != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> keys3 = cameraInfo.keys();
				camera_files = new HashMap<VideoQuality, String>();
				while(keys3.hasNext()) {
					String currentKey =keys3.next();
					VideoQuality cameraType = null;
					
					try {
						cameraType = VideoQuality.valueOf(currentKey.toUpperCase(Locale.ROOT));
					} catch(IllegalArgumentException ignored) {}
					
					if (cameraType != null) {
						try {
							camera_files.put(cameraType, cameraInfo.getString(currentKey));
						} catch(Exception e) { GalveraLog.logWarning("Couldn't get data for type: " + cameraType); }
					}
				}

				// Thumbnails files.
				JSONObject cameraThumbnails_info = getJsonObject("camera_thumbnail_files");
				
				// Camera thumbnails are read only inside the finished branch, so a finished video
				// with no camera_files never gets them.
				if (cameraThumbnails_info != null) {
					@SuppressWarnings("unchecked")
					Iterator<String> keys4 = cameraThumbnails_info.keys();
					camera_thumbnail_files = new HashMap<ThumbnailQuality, String>();
					while(keys4.hasNext()) {
						String currentKey =keys4.next();
						ThumbnailQuality camThumbType = null;
						
						try {
							camThumbType = ThumbnailQuality.valueOf(currentKey.toUpperCase(Locale.ROOT));
						} catch(IllegalArgumentException ignored) {}
						
						if (camThumbType != null) {
							try {
								camera_thumbnail_files.put(camThumbType, cameraThumbnails_info.getString(currentKey));
							} catch(Exception e) { GalveraLog.logWarning("Couldn't get data for type: " + camThumbType); }
						}
					}
				}
			}
			
			// Meta data.
			JSONObject metaDataJson = getJsonObject("metadata");
			if (metaDataJson != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> keysMetaData = metaDataJson.keys();
				// Values are copied as org.json returns them, so nested objects, arrays and
				// numbers keep their JSON types.
				metadata = new HashMap<String, Object>();
				
				while(keysMetaData.hasNext()) {
					String currentKey =keysMetaData.next();
					
					try {
						metadata.put(currentKey, metaDataJson.get(currentKey));
					} catch(Exception e) { GalveraLog.logWarning("Couldn't get data for key: " + currentKey); }
				}
			}
		}
	}
	
	/**
	 * Plain string concatenation: base_url "a/" and a HIGH entry "b.mp4" give "a/b.mp4"; null when
	 * the map doesn't exist yet or the quality has no entry.
	 */
	public final String getFileUrl(VideoQuality quality) {
		if (video_files != null && video_files.containsKey(quality)) {
			return base_url + video_files.get(quality);
		} else {
			return null;
		}
	}
	
	public final void setLikesCount(int newLikesCount) {
		likes_count = newLikesCount;
		
		try {
			// Keeps the stored JSON in step with the field before listeners are told.
			data.put("likes_count", likes_count);
		} catch (JSONException ignored) {}
		
		notifyListeners(new String[]{"likes_count"});
	}
	
	public final void setUserLiked(boolean userLiked) {
		user_liked = userLiked;
		
		try {
			// Stored as 1 or 0 rather than a JSON boolean.
			data.put("user_liked", user_liked ? 1 : 0);
		} catch (JSONException ignored) {}
		
		notifyListeners(new String[]{"user_liked"});
	}
	
	/**
	 * Case-insensitive, so "FINISHED" counts; a null status gives false.
	 */
	public final boolean isFinished() {
		return (camera_status != null && camera_status.equalsIgnoreCase("finished"));
	}
}
