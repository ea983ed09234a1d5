/*
 * Tracks one recording's upload as a list of items with byte counts, a status and optional session
 * data, and saves or restores that state as JSON. Item events reach the session through one shared
 * adapter, which relays them to the listener list and raises session-level events. Totals and
 * progress are summed over the items on each call.
 */
package app.upload;

import app.model.SimpleModel;
import app.video.trim.RecordingSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadSession
{
  /**
   * Created on first use by getItemCallback and shared by every item of this session.
   */
  public UploadCallback itemCallback = null;
  public ArrayList<UploadItem> items = new ArrayList();
  public ArrayList<UploadCallback> listeners = new ArrayList();
  public SimpleModel sessionData;
  public RecordingSession source;
  public UploadStatus status;
  
  public UploadSession(RecordingSession source)
  {
    this.source = source;
    status = UploadStatus.INTIAL;
  }
  
  public final long getUploadedBytes()
  {
    Iterator iterator = items.iterator();
    long bytes;
    // Sums the bytes each item reports; restored items start at zero.
    for (bytes = 0L; iterator.hasNext(); bytes += ((UploadItem)iterator.next()).uploadedBytes) {}
    return bytes;
  }
  
  public final void addListener(UploadCallback listener)
  {
    listeners.add(listener);
  }
  
  public final void fromJson(JSONObject json)
  {
    try
    {
      // Status is read first, so if it or the item array is missing, nothing is restored. Items
      // are appended to any already in the list, and an error partway stops the loop but keeps the
      // items added before it.
      status = UploadStatus.valueOf(json.getString("status"));
      JSONArray itemsJson = json.getJSONArray("upload_items");
      int i = 0;
      for (;;)
      {
        if (i < itemsJson.length())
        {
          JSONObject itemJson = itemsJson.getJSONObject(i);
          UploadItem item = new UploadItem(this, itemJson);
          // Restored items carry only a status and an item kind, so their totalSize and
          // uploadedBytes start at 0.
          item.callback = getItemCallback();
          items.add(item);
          i += 1;
          continue;
        }
        if (json.has("upload_session_data")) {
          sessionData = new SimpleModel(json.getJSONObject("upload_session_data"));
        }
        return;
      }
    }
    catch (JSONException ignored) {}
  }
  
  public final double getProgress()
  {
    long total = getTotalBytes();
    // Guards the division: with no items, or with sizes still unknown, progress is 0. For example,
    // 250 of 1000 bytes gives 0.25.
    if (total == 0L) {
      return 0.0D;
    }
    return (double)getUploadedBytes() / total;
  }
  
  public final long getTotalBytes()
  {
    Iterator iterator = items.iterator();
    long bytes;
    for (bytes = 0L; iterator.hasNext(); bytes += ((UploadItem)iterator.next()).totalSize) {}
    return bytes;
  }
  
  public final void reset()
  {
    // Items lose their callback, so later item events are dropped; the cached itemCallback object
    // itself is kept.
    listeners.clear();
    Iterator iterator = items.iterator();
    while (iterator.hasNext()) {
      ((UploadItem)iterator.next()).callback = null;
    }
  }
  
  public final JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      // An upload in progress is stored as resumed so it continues after a restore.
      UploadStatus storedStatus;
      switch (status)
      {
      case UPLOADING: 
        storedStatus = UploadStatus.RESUMED;
        break;
      default: 
        storedStatus = status;
        break;
      }
      json.put("status", storedStatus.name());
      JSONArray itemsJson = new JSONArray();
      Iterator iterator = items.iterator();
      while (iterator.hasNext())
      {
        UploadItem item = (UploadItem)iterator.next();
        itemsJson.put(item.toJson());
      }
      json.put("upload_items", itemsJson);
      if (sessionData != null) {
        json.put("upload_session_data", sessionData.getData());
      }
    }
    catch (JSONException ignored) {}
    return json;
  }
  
  public final UploadCallback getItemCallback()
  {
    if (itemCallback == null) {
      itemCallback = new UploadCallback()
      {
        @Override
        public final void onItemComplete(UploadItem item)
        {
          // Listeners are read at call time, so listeners added after the adapter was made still
          // get events.
          Iterator iterator = listeners.iterator();
          while (iterator.hasNext()) {
            ((UploadCallback)iterator.next()).onItemComplete(item);
          }
          // Every item is checked after each completion. onSessionComplete fires only when all
          // items are COMPLETED, and it fires again if another completion arrives later.
          boolean allCompleted = true;
          iterator = items.iterator();
          while (iterator.hasNext()) {
            if (((UploadItem)iterator.next()).status != UploadSession.UploadStatus.COMPLETED) {
              allCompleted = false;
            }
          }
          if (allCompleted)
          {
            iterator = listeners.iterator();
            while (iterator.hasNext()) {
              ((UploadCallback)iterator.next()).onSessionComplete(UploadSession.this);
            }
          }
        }
        
        @Override
        public final void onItemFailed(UploadItem item, Exception e)
        {
          Iterator iterator = listeners.iterator();
          while (iterator.hasNext()) {
            ((UploadCallback)iterator.next()).onItemFailed(item, e);
          }
        }
        
        @Override
        public final void onItemProgress(UploadItem item)
        {
          Iterator iterator = listeners.iterator();
          while (iterator.hasNext()) {
            ((UploadCallback)iterator.next()).onItemProgress(item);
          }
          // onSessionStarted is raised on every progress update, not just the first.
          iterator = listeners.iterator();
          while (iterator.hasNext()) {
            ((UploadCallback)iterator.next()).onSessionStarted(UploadSession.this);
          }
        }
        
        // Session-level calls on the adapter do nothing, and it never changes this session's
        // status.
        @Override
        public final void onSessionComplete(UploadSession session) {}
        
        @Override
        public final void onSessionStarted(UploadSession session) {}
      };
    }
    return itemCallback;
  }
  
  public static enum UploadStatus
  {
    /**
     * toJson saves these constant names and fromJson reads them back with valueOf, so renaming a
     * constant makes earlier saved state fail to load.
     */
    INTIAL,
    STARTED,
    UPLOADING,
    RESUMED,
    COMPLETED,
    FAILED;
  }
}
