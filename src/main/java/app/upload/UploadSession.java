package app.upload;

import app.model.SimpleModel;
import app.video.trim.RecordingSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the upload items of one recording session and passes their events on to listeners.
 */
public final class UploadSession
{
  public UploadCallback itemCallback = null;
  public ArrayList<UploadItem> items = new ArrayList();
  public ArrayList<UploadCallback> listeners = new ArrayList();
  public SimpleModel sessionData;
  public RecordingSession source;
  public UploadStatus status;
  
  public UploadSession(RecordingSession paramRecordingSession)
  {
    source = paramRecordingSession;
    status = UploadStatus.INTIAL;
  }
  
  /**
   * Sum over all items. Restored items count 0 until their offsets are set again.
   */
  public final long getUploadedBytes()
  {
    Iterator localIterator = items.iterator();
    long l;
    for (l = 0L; localIterator.hasNext(); l += ((UploadItem)localIterator.next()).uploadedBytes) {}
    return l;
  }
  
  public final void addListener(UploadCallback paramUploadCallback)
  {
    listeners.add(paramUploadCallback);
  }
  
  /**
   * Appends to items rather than replacing them, so loading twice doubles the list. A JSON error
   * stops the load, keeping the items read so far and leaving sessionData untouched.
   */
  public final void fromJson(JSONObject paramJSONObject)
  {
    try
    {
      status = UploadStatus.valueOf(paramJSONObject.getString("status"));
      JSONArray localJSONArray = paramJSONObject.getJSONArray("upload_items");
      int i = 0;
      for (;;)
      {
        if (i < localJSONArray.length())
        {
          JSONObject localJSONObject = localJSONArray.getJSONObject(i);
          UploadItem localUploadItem = new UploadItem(this, localJSONObject);
          // Every item shares the one session-level callback.
          localUploadItem.callback = getItemCallback();
          items.add(localUploadItem);
          i += 1;
          continue;
        }
        if (paramJSONObject.has("upload_session_data")) {
          sessionData = new SimpleModel(paramJSONObject.getJSONObject("upload_session_data"));
        }
        return;
      }
    }
    catch (JSONException localJSONException) {}
  }
  
  /**
   * For example, 1024 of 4096 bytes gives 0.25. With no bytes known it returns 0 rather than
   * dividing by zero.
   */
  public final double getProgress()
  {
    long l = getTotalBytes();
    if (l == 0L) {
      return 0.0D;
    }
    return (double)getUploadedBytes() / l;
  }
  
  public final long getTotalBytes()
  {
    Iterator localIterator = items.iterator();
    long l;
    for (l = 0L; localIterator.hasNext(); l += ((UploadItem)localIterator.next()).totalSize) {}
    return l;
  }
  
  /**
   * Detaches the listeners and the item callbacks; the item list and statuses stay.
   */
  public final void reset()
  {
    listeners.clear();
    Iterator localIterator = items.iterator();
    while (localIterator.hasNext()) {
      ((UploadItem)localIterator.next()).callback = null;
    }
  }
  
  public final JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // An upload in progress is stored as resumed so it continues after a restore.
      UploadStatus localUploadStatus;
      switch (status)
      {
      case UPLOADING: 
        localUploadStatus = UploadStatus.RESUMED;
        break;
      default: 
        localUploadStatus = status;
        break;
      }
      localJSONObject.put("status", localUploadStatus.name());
      JSONArray localJSONArray = new JSONArray();
      Iterator localIterator = items.iterator();
      while (localIterator.hasNext())
      {
        UploadItem localUploadItem = (UploadItem)localIterator.next();
        localJSONArray.put(localUploadItem.toJson());
      }
      localJSONObject.put("upload_items", localJSONArray);
      SimpleModel localSimpleModel = sessionData;
      if (localSimpleModel != null) {
        localJSONObject.put("upload_session_data", localSimpleModel.getData());
      }
    }
    catch (JSONException localJSONException) {}
    return localJSONObject;
  }
  
  /**
   * Created once and reused, so every item reports through the same instance.
   */
  public final UploadCallback getItemCallback()
  {
    if (itemCallback == null) {
      itemCallback = new UploadCallback()
      {
        @Override
        public final void onItemComplete(UploadItem paramAnonymousUploadItem)
        {
          Iterator localIterator = listeners.iterator();
          while (localIterator.hasNext()) {
            ((UploadCallback)localIterator.next()).onItemComplete(paramAnonymousUploadItem);
          }
          // The session completes only after every item, including this one, reports COMPLETED.
          boolean bool1 = true;
          localIterator = items.iterator();
          while (localIterator.hasNext()) {
            if (((UploadItem)localIterator.next()).status != UploadSession.UploadStatus.COMPLETED) {
              bool1 = false;
            }
          }
          if (bool1)
          {
            localIterator = listeners.iterator();
            while (localIterator.hasNext()) {
              ((UploadCallback)localIterator.next()).onSessionComplete(UploadSession.this);
            }
          }
        }
        
        @Override
        public final void onItemFailed(UploadItem paramAnonymousUploadItem, Exception paramAnonymousException)
        {
          Iterator localIterator = listeners.iterator();
          while (localIterator.hasNext()) {
            ((UploadCallback)localIterator.next()).onItemFailed(paramAnonymousUploadItem, paramAnonymousException);
          }
        }
        
        @Override
        public final void onItemProgress(UploadItem paramAnonymousUploadItem)
        {
          Iterator localIterator = listeners.iterator();
          while (localIterator.hasNext()) {
            ((UploadCallback)localIterator.next()).onItemProgress(paramAnonymousUploadItem);
          }
          // onSessionStarted fires on every progress update, not just once.
          localIterator = listeners.iterator();
          while (localIterator.hasNext()) {
            ((UploadCallback)localIterator.next()).onSessionStarted(UploadSession.this);
          }
        }
        
        @Override
        public final void onSessionComplete(UploadSession paramAnonymousUploadSession) {}
        
        @Override
        public final void onSessionStarted(UploadSession paramAnonymousUploadSession) {}
      };
    }
    return itemCallback;
  }
  
  /**
   * Stored by name and read back with valueOf, so stored JSON with a renamed constant no longer
   * loads.
   */
  public static enum UploadStatus
  {
    INTIAL,
    STARTED,
    UPLOADING,
    RESUMED,
    COMPLETED,
    FAILED;
  }
}
