/*
 * Owns one recording's directory, its per-kind file lists and its JSON record, and relays upload
 * events to its listeners. fetchItem drives the media pipeline. It registers a callback, merges
 * several parts of a mergeable kind with a MergeTask or picks the single file, and trims the
 * result to the configured maximum length with a TrimTask. Then completeItem or failItem hands the
 * path or error to every waiting callback. itemPaths, itemCounts, processing and pendingCallbacks
 * are shared by these steps. They track, per kind, the file list, the next file index, whether a
 * merge is running, and who is waiting.
 */
package app.video.trim;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import app.codec.CodecMonitor;
import app.device.GalveraLog;
import app.model.FileCache;
import app.upload.SessionStore;
import app.upload.SessionRegistry;
import app.upload.UploadCallback;
import app.upload.UploadItem;
import app.upload.UploadSession;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingSession implements UploadCallback {
  public enum SessionStatus {
    OPEN, RECORDING, STOPPED, CLOSED, UPLOADING, UPLOADED, ERROR
  }
  
  public String id;
  public boolean deleted;
  public CodecMonitor encoder;
  public UploadSession uploader;
  public SessionStatus status;
  public JSONObject clientMetadata,developerMetadata;

  public boolean restored,persist;

  public Date created;
  public Exception uploadError;
  /**
   * Counts sessions built with the no-argument constructor plus every successful stopRecording
   * call, across all instances.
   */
  public static int sessionCount;
  /**
   * Seconds kept from the SCREEN clip by the last trim pass. It stays -1 until a SCREEN item has
   * been through trimAndCompleteItem with trimming enabled. Other kinds use it to match their
   * length.
   */
  public double trimmedSeconds = -1;
  public ArrayList<MediaListener> listeners = new ArrayList<>();

  /**
   * Next numeric suffix to use for a new file of each kind; see allocateFile.
   */
  public HashMap<MediaKind, Integer> itemCounts;
  /**
   * True while a merge for that kind is running. fetchItem uses it to avoid starting a second
   * merge.
   */
  public HashMap<MediaKind, Boolean> processing;
  public HashMap<MediaKind, ArrayList<String>> itemPaths;
  public HashMap<MediaKind, ArrayList<MergeCallback>> pendingCallbacks;

  public RecordingSession() {
    this(UUID.randomUUID().toString());
    sessionCount++;
  }
  public RecordingSession(final String i) {
    id = i;
    created = new Date();

    itemCounts = new HashMap<>();
    itemPaths = new HashMap<>();
    pendingCallbacks = new HashMap<>();
    processing = new HashMap<>();

    // The upload session is created here, before restore, because restore loads its state through
    // uploader.fromJson.
    uploader = SessionRegistry.createSession(this);
    uploader.addListener(this);

    status = SessionStatus.OPEN;
    clientMetadata = new JSONObject();
    developerMetadata = new JSONObject();

    restored = false;

    // Restore session from cache
    FileCache.createDirectory(getDirectory());
    // data.json exists only if an earlier session with the same id saved into the same directory.
    final String data = FileCache.readFile(getDirectory() + "/data.json", false);
    if (data != null) {
      try {
        restore(new JSONObject(data));
      } catch (JSONException e) {
        GalveraLog.logInfo("Failed to deserialize session " + id + ". " + e.getMessage());
      }
    }

    // Restored sessions are discarded; a persisted one loses its flag first
    if (persist) {
      persist = false;
      discard();
    } else if (restored) {
      discard();
    }

    // For a restored session, discard has just set deleted, so this write does nothing. Only a
    // fresh session writes its first data.json here.
    save();
  }

  public void completeItem(final MediaKind kind, final String outputPath) {
    // Clears the busy flag before the callbacks run, so a callback may start a new fetchItem for
    // the same kind; the callbacks run from a list of their own, and such a fetch registers in a
    // fresh one.
    processing.put(kind, false);
    if (pendingCallbacks.containsKey(kind)) {
      final ArrayList<MergeCallback> callbacks = pendingCallbacks.put(kind, new ArrayList<MergeCallback>());
      for (MergeCallback callback : callbacks) {
        callback.onMergeSucceeded(kind, outputPath);
      }
      callbacks.clear();
    }
  }
  /**
   * Mirrors completeItem, but reports the exception to every waiting callback instead of a path.
   */
  public void failItem(final MediaKind kind, final Exception e) {
    processing.put(kind, false);
    if (pendingCallbacks.containsKey(kind)) {
      final ArrayList<MergeCallback> callbacks = pendingCallbacks.put(kind, new ArrayList<MergeCallback>());
      for (MergeCallback callback : callbacks) {
        callback.onMergeFailed(kind, e);
      }
      callbacks.clear();
    }
  }

  /**
   * Fields are read in order, so on a JSONException the ones read before the failing key keep
   * their new values. persist is then cleared. itemCounts is not restored.
   */
  public void restore(final JSONObject j) {
    restored = true;
    try {
      created.setTime(j.getLong("created"));
      persist = j.getBoolean("persist");
      status = SessionStatus.valueOf(j.getString("status"));
      clientMetadata = j.getJSONObject("client_metadata");
      developerMetadata = j.getJSONObject("developer_metadata");
      uploader.fromJson(j.getJSONObject("upload"));

      final JSONObject items = j.getJSONObject("items");
      final Iterator<String> keys = items.keys();
      while (keys.hasNext()) {
        final String key = keys.next();
        final MediaKind kind = MediaKind.valueOf(key);
        final ArrayList<String> paths = new ArrayList<>();
        final JSONArray array = items.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          final String path = array.getString(i);
          // Only the file name is kept and rebuilt under the current directory. A stored
          // "/any/dir/screen-0.mp4" becomes getDirectory() + "/screen-0.mp4".
          final String fileName = path.substring(path.lastIndexOf("/") + 1);
          paths.add(getDirectory() + "/" + fileName);
        }
        itemPaths.put(kind, paths);
      }
    } catch (final JSONException e) {
      GalveraLog.logInfo("Failed to deserialize " + id + " from storage");
      e.printStackTrace();
      persist = false;
    }
  }

  /**
   * Written to data.json by save and read back by restore. Item entries hold bare file names,
   * which restore turns back into full paths.
   */
  public JSONObject toJson() {
    final JSONObject json = new JSONObject();
    try {
      json.put("id", id);
      json.put("created", created.getTime());
      json.put("persist", persist);
      json.put("status", status.name());
      json.put("client_metadata", clientMetadata);
      json.put("developer_metadata", developerMetadata);
      json.put("upload", uploader.toJson());

      JSONObject items = new JSONObject();
      final Set<MediaKind> types = itemPaths.keySet();
      for (MediaKind kind : types) {
        JSONArray arr = new JSONArray();
        ArrayList<String> paths = getFiles(kind);
        for (String mediaPath : paths) {
          arr.put(mediaPath.substring(mediaPath.lastIndexOf("/") + 1));
        }
        items.put(kind.name(), arr);
      }
      json.put("items", items);
    } catch (JSONException ignored) { }
    return json;
  }
  public JSONObject toUploadJson() {
    final JSONObject json = new JSONObject();
    try {
      json.put("id", id);

      final JSONObject sessionJson = new JSONObject();
      sessionJson.put("date", created.getTime());
      sessionJson.put("persist", persist);
      sessionJson.put("upload_status", uploader.status.name().toLowerCase());
      // Progress is a fraction, so 0.456 becomes 46.
      sessionJson.put("upload_percentage", Math.round(uploader.getProgress() * 100.0));
      sessionJson.put("upload_bytes_completed", uploader.getUploadedBytes());
      sessionJson.put("upload_bytes_total", uploader.getTotalBytes());

      if (status == SessionStatus.ERROR) {
        sessionJson.put("upload_error", uploadError.toString());
      }

      if (uploader.sessionData != null) sessionJson.put("video", uploader.sessionData.getData());
      if (developerMetadata != null) sessionJson.put("developer_metadata", developerMetadata);
      if (clientMetadata != null) sessionJson.put("client_metadata", clientMetadata);

      final JSONObject items = new JSONObject();
      // The loop walks a shallow copy of the upload item list rather than the list itself.
      final ArrayList<UploadItem> queue = (ArrayList<UploadItem>)uploader.items.clone();
      for (UploadItem item : queue) {
        JSONObject data = new JSONObject();
        data.put("upload_bytes_completed", item.uploadedBytes);
        data.put("upload_bytes_total", item.totalSize);
        if (item.response != null) {
          data.put("upload_response", item.response);
        }
        data.put("upload_status", item.status.name().toLowerCase());
        items.put(item.item.fileName, data);
      }
      sessionJson.put("upload_metadata", items);

      json.put("data", sessionJson);
      json.put("uploading", status == SessionStatus.UPLOADING);
    } catch (Exception e){}
    return json;
  }

  public void save() {
    // Do not write to file if this session was deleted.
    if (deleted) return;
    final String json = toJson().toString();
    // This is the file the constructor looks for to restore a session with this id.
    FileCache.writeFile(getDirectory() + "/data.json", json);
  }

  public String getDirectory() {
    return MediaRegistry.getStoragePath() + "/" + id;
  }

  public void stopRecording() {
    if (status != SessionStatus.RECORDING) {
      GalveraLog.logInfo("Can't stop recording while session status is " + status.name().toLowerCase());
      return;
    }

    // The counter goes up only when a RECORDING session actually stops.
    sessionCount++;

    if (encoder != null) {
      if (encoder.codec != null) {
        final CodecMonitor.Worker worker = encoder.worker;
        // The encoder worker is only told to stop through its state field. Nothing here waits for
        // it to finish.
        if (worker != null) worker.state = CodecMonitor.State.STOP;
      }
    } else {
      GalveraLog.logError("Encoder is NULL");
    }

    status = SessionStatus.STOPPED;

    final String path = getDirectory() + "/screen-0.mp4";
    // screen-0.mp4 is the name allocateFile gives the first SCREEN file. The SDK version is logged
    // only when that file holds more than 100 bytes.
    if (FileCache.exists(path) && FileCache.getFileSize(path) > 100L) {
      SessionStore.logSdkVersion();
    }
  }

  /**
   * An OPEN session is closed first, which notifies onProjectRemoved. When persist is set, nothing
   * is deleted and listeners stay attached.
   */
  public void discard() {
    if (status == SessionStatus.OPEN) close();
    if (!persist) {
      FileCache.deleteDirectoryByPath(getDirectory());
      uploader.reset();
      deleted = true;

      // Listeners hear onProjectAdded once more before they are dropped. The deleted flag set
      // above makes every later save a no-op.
      notifyUploadChanged();

      // Remove listeners
      listeners.clear();
    }
  }

  public void close() {
    if (status == SessionStatus.CLOSED) return;
    // A recording session goes through stopRecording, which sets STOPPED, before it is marked
    // CLOSED. A second call returns at once.
    if (status == SessionStatus.RECORDING) stopRecording();
    status = SessionStatus.CLOSED;
    for (MediaListener listener : listeners) {
      listener.onProjectRemoved(this);
    }
  }

  public void addListener(final MediaListener l) {
    listeners.add(l);
  }

  @Override
  public void onSessionStarted(final UploadSession session) {
    notifyStateChanged();
  }

  @Override
  public void onSessionComplete(final UploadSession session) {
    // A finished upload clears persist and writes that to data.json, so a later restore will
    // discard the session.
    status = SessionStatus.UPLOADED;
    persist = false;
    save();
    notifyStateChanged();
  }

  @Override
  public void onItemProgress(final UploadItem item) {
    notifyStateChanged();
  }

  @Override
  public void onItemComplete(final UploadItem item) {
    notifyStateChanged();
  }

  @Override
  public void onItemFailed(final UploadItem item, final Exception e) {
    uploadError = e;
    notifyStateChanged();
  }

  public void notifyStateChanged() {
    for (MediaListener listener : listeners) {
      listener.onProjectChanged(this);
    }
  }
  public void notifyUploadChanged() {
    for (MediaListener listener : listeners) {
      listener.onProjectAdded(this);
    }
  }

  /**
   * Prefers the trimmed screen recording over the raw one, and returns null when neither kind has
   * files.
   */
  public MediaKind getPreferredVideo() {
    if (itemPaths.containsKey(MediaKind.SCREEN_TRIMMED) && getFiles(MediaKind.SCREEN_TRIMMED).size() > 0)
      return MediaKind.SCREEN_TRIMMED;
    if (itemPaths.containsKey(MediaKind.SCREEN) && getFiles(MediaKind.SCREEN).size() > 0)
      return MediaKind.SCREEN;
    return null;
  }

  /**
   * Results always arrive through callbacks, either synchronously from this call or later from a
   * MergeTask or TrimTask. The kind must have at least one file, because both branches can read
   * the first path.
   */
  public void fetchItem(final MediaKind kind, final MergeCallback callback) {
    ArrayList<MergeCallback> callbacks;
    if (!pendingCallbacks.containsKey(kind)) {
      callbacks = new ArrayList<>();
      pendingCallbacks.put(kind, callbacks);
    } else {
      callbacks = pendingCallbacks.get(kind);
    }
    // The callback is added before the busy check, so a caller arriving during a merge still gets
    // that merge's result.
    callbacks.add(callback); // Register callback

    // Prevent processing clip when already merging
    if (processing.containsKey(kind) && processing.get(kind)) {
      return;
    }

    final ArrayList<String> paths = getFiles(kind);
    // A single file, or any file of a kind that is not mergeable, skips merging and uses the first
    // path only.
    if (paths.size() == 1 || !kind.mergeable) {
      final String inputPath = paths.get(0);
      trimAndCompleteItem(kind, inputPath);
    } else {
      // Reuse an already merged file
      final String outputPath = getDirectory() + "/" + kind.getMergedFileName();
      final File f = FileCache.newFile(outputPath);
      if (f.exists()) {
        trimAndCompleteItem(kind, outputPath);
        return;
      }
      // Merge parts
      processing.put(kind, true);
      final MergeTask task = new MergeTask(this, kind, new MergeCallback() {
        @Override
        public void onMergeSucceeded(final MediaKind kind, final String path) {
          processing.put(kind, false);
          // Move the merged file into a fresh slot of this kind
          final String copiedPath = copyToNewFile(kind, path);
          trimAndCompleteItem(kind, copiedPath);
        }
        @Override
        public void onMergeFailed(final MediaKind kind, final Exception e) {
          failItem(kind, e);
        }
      });
      task.execute();
    }
  }

  public String newFilePath(final MediaKind kind) {
    return allocateFile(kind, 0);
  }
  /**
   * Builds "<kind>-<count>.<ext>" in lower case; SCREEN with count 2 gives "screen-2.mp4". Any old
   * file at that path is deleted first. A limit of 0 or less keeps every path. With a limit of 3
   * and three paths, a fourth call deletes the oldest file. The count still grows, so new names
   * never clash with the ones kept.
   */
  public String allocateFile(final MediaKind kind, final int limit) {
    ArrayList<String> paths;
    if (!itemPaths.containsKey(kind)) {
      paths = new ArrayList<>();
      itemPaths.put(kind, paths);
    } else {
      paths = itemPaths.get(kind);
    }
    int count = itemCounts.containsKey(kind) ? itemCounts.get(kind) : 0;
    final String path = getDirectory() + "/" + (kind.name().replaceAll("_", "-") + "-" + count + "." + kind.extension).toLowerCase(Locale.ENGLISH);
    FileCache.deleteFileByPath(path);

    paths.add(path);
    itemCounts.put(kind, count + 1);

    // If item count goes over given limit, delete first item's file, remove it from internal list
    if (limit > 0 && paths.size() > limit) {
      FileCache.deleteFileByPath(paths.get(0));
      paths.remove(0);
    }

    return path;
  }
  public void clearFiles(final MediaKind kind) {
    final ArrayList<String> paths = getFiles(kind);
    for (String path : paths) {
      FileCache.deleteFileByPath(path);
    }
    // The list returned by getFiles is the stored one, so clearing it empties the kind. Resetting
    // the count makes the next file index 0 again.
    paths.clear();
    itemCounts.put(kind, 0);
  }
  public void removeFile(final MediaKind kind, final String path) {
    final ArrayList<String> paths = getFiles(kind);
    if (paths.indexOf(path) >= 0) {
      // Only the last allocated file's index is free again; an earlier one's is still above it.
      final boolean last = paths.indexOf(path) == paths.size() - 1;
      FileCache.deleteFileByPath(path);
      paths.remove(path);
      int count = itemCounts.get(kind);
      // With paths [x-0, x-1] and a count of 2, removing x-1 drops the count to 1, so x-1 is
      // reused. Removing x-0 leaves the count at 2.
      if (last) {
        itemCounts.put(kind, count - 1);
      }
    }
  }
  /**
   * An IOException from the rename is only printed, and the new path is returned anyway.
   */
  public String copyToNewFile(final MediaKind kind, final String path) {
    clearFiles(kind);
    final String partialPath = newFilePath(kind);
    try {
      FileCache.renameFile(path, partialPath);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return partialPath;
  }
  /**
   * Returns the live stored list when one exists. Callers that change it change the session. A
   * kind with no entry gets a new empty list that is not stored.
   */
  public ArrayList<String> getFiles(final MediaKind kind) {
    if (itemPaths.containsKey(kind)) {
      return itemPaths.get(kind);
    } else {
      return new ArrayList<>();
    }
  }

  public void trimAndCompleteItem(final MediaKind kind, final String path) {
    // A value of 0, the default, turns trimming off, and the item is completed as it is.
    final int length = GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
    boolean trimming = false;
    // Trim clip to length, if needed
    if (length > 0 && path != null && (kind.extension.equals("mp4") || kind.extension.equals("m4a"))) {
      double recDuration;
      // The trimmed copy is written as a temporary file of its own kind, chosen by extension.
      final MediaKind trimtmpKind = kind.extension.equals("m4a") ? MediaKind.MICROPHONE_TRIM_TMP : MediaKind.SCREEN_TRIM_TMP;

      IsoFile media = null;
      try {
        media = new FileMediaSession(path);
      } catch (IOException ignored) { }

      if (media == null || media.getMovieBox() == null || media.getMovieBox().getMovieHeaderBox() == null) {
        // media could not be read, do not proceed with trimming
      } else {
        MovieHeaderBox audioStream = media.getMovieBox().getMovieHeaderBox();
        // Duration is in timescale units, so 90000 at a timescale of 1000 is 90 seconds.
        recDuration = audioStream.getDuration() / (double)audioStream.getTimescale();
        try {
          media.close();
        } catch (IOException ignored) { }
        final double clipDuration = recDuration;
        final double endSeconds = clipDuration;
        // The clip's tail is kept. A 90-second clip with a 60-second limit starts at 30, and a
        // clip shorter than the limit starts at 0.
        double startSeconds = Math.max(clipDuration - length, 0);
        // For other kinds, a SCREEN result below the limit sets how much to keep. With 45 seconds
        // kept from the screen, a 47-second microphone clip starts at 2. While trimmedSeconds is
        // still -1, start becomes clipDuration + 1, the desired duration is -1, and nothing is
        // trimmed.
        if (kind == MediaKind.SCREEN) {
          trimmedSeconds = clipDuration - startSeconds;
        } else {
          if (trimmedSeconds < length) {
            startSeconds = clipDuration - trimmedSeconds;
          }
        }
        final double desiredDuration = endSeconds - startSeconds;
        // A trim runs only when it would shorten the clip. Otherwise trimming stays false and the
        // item completes below.
        if (desiredDuration > 0 && clipDuration > desiredDuration) {
          trimming = true;
          final TrimTask task = new TrimTask(this, kind, trimtmpKind, startSeconds, endSeconds, new TrimCallback() {
            @Override
            public void onTrimSucceeded(final MediaKind itemKind, final String tmpFile) {
              if (tmpFile != null) {
                try {
                  FileCache.deleteFileByPath(path);
                  FileCache.renameFile(tmpFile, path);
                  // The trimmed file takes the original path, and removeFile drops the temporary
                  // path from the list of itemKind.
                  removeFile(itemKind, tmpFile);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
              // Success and failure both complete with the original path, which holds the trimmed
              // clip only if the rename went through.
              completeItem(kind, path);
            }
            @Override
            public void onTrimFailed() {
              completeItem(kind, path);
            }
          });
          task.execute();
        }
      }
    }
    // The flag makes completeItem run exactly once: either from the trim callback or here.
    if (!trimming) {
      completeItem(kind, path);
    }
  }
}
