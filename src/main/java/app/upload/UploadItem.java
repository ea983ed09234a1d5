package app.upload;

import com.galvera.Galvera.communication.upload.UploadService;

import app.device.GalveraLog;
import app.video.trim.MediaKind;
import app.video.trim.MergeCallback;
import app.webapp.WebAppConfig;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of an upload session, sent by PUT in resumable ranges. The status decides what the next
 * request asks for.
 */
public final class UploadItem
  implements HttpResponseListener, UploadService.UploadCallback
{
  public UploadCallback callback;
  public int failureCount;
  public MediaKind item;
  public JSONObject response;
  public UploadSession session;
  public UploadSession.UploadStatus status;
  public long totalSize;
  public long uploadedBytes;
  
  /**
   * Only status and item are read back, and a missing key leaves both null. totalSize and
   * uploadedBytes start at 0.
   */
  public UploadItem(UploadSession paramUploadSession, JSONObject paramJSONObject)
  {
    session = paramUploadSession;
    try
    {
      status = UploadSession.UploadStatus.valueOf(paramJSONObject.getString("status"));
      item = MediaKind.valueOf(paramJSONObject.getString("item_identifier"));
      return;
    }
    catch (JSONException localJSONException) {}
  }
  
  @Override
  public final void onError(Exception paramException)
  {
    d(paramException);
  }
  
  /**
   * failureCount is bumped before the delay is computed, so the waits are 2, 4, 8, 16 and 32
   * seconds. The sixth failure marks the item FAILED. The retry runs on the main thread, where a
   * retry that goes through the merge again may start the service.
   */
  public final void d(Exception paramException)
  {
    // Retries with exponential backoff before giving up; the retry first asks the server how
    // much it already holds.
    if (this.failureCount++ < 5)
    {
      status = UploadSession.UploadStatus.STARTED;
      GalveraLog.logError("Upload failed " + paramException.toString() + "! Retrying in " + Math.round(Math.pow(2.0D, this.failureCount)) + " seconds");
      WebAppConfig.createMainHandler().postDelayed(new Runnable()
      {
        @Override
        public final void run()
        {
          UploadItem.this.startUpload();
        }
      }, Math.round(Math.pow(2.0D, this.failureCount)) * 1000L);
      return;
    }
    status = UploadSession.UploadStatus.FAILED;
    UploadCallback localUploadCallback = this.callback;
    if (localUploadCallback != null) {
      localUploadCallback.onItemFailed(this, paramException);
    }
  }
  
  public final String getUploadUrl()
  {
    return "/sessions/" + session.source.id + "/files?identifier=" + item.fileName;
  }
  
  @Override
  public final void onProgress(long paramLong)
  {
    c(paramLong);
  }
  
  @Override
  public final void onFailure(Exception paramException)
  {
    d(paramException);
  }
  
  public final void c(long paramLong)
  {
    uploadedBytes = paramLong;
    // A reset session has taken the callback away.
    UploadCallback localUploadCallback = this.callback;
    if (localUploadCallback != null) {
      localUploadCallback.onItemProgress(this);
    }
  }
  
  @Override
  public final void onResponse(int paramInt, String paramString, String range)
  {
    if (paramInt == 308)
    {
      resumeFrom(range);
      return;
    }
    // Any other non-200 reply drops back to STARTED, so the next request asks the server how much
    // it already holds.
    if (paramInt != 200)
    {
      status = UploadSession.UploadStatus.STARTED;
      queueUpload();
      return;
    }
    status = UploadSession.UploadStatus.COMPLETED;
    // The server holds the whole file, whatever the last progress report said.
    uploadedBytes = totalSize;
    try
    {
      // A body that is not JSON leaves response unchanged, yet the item still counts as completed.
      response = new JSONObject(paramString);
    }
    catch (JSONException localJSONException) {}
    UploadCallback localUploadCallback = this.callback;
    if (localUploadCallback != null) {
      localUploadCallback.onItemComplete(this);
    }
  }
  
  @Override
  public final void onSuccess(Object paramObject)
  {
    HttpResponse localHttpResponse = (HttpResponse)paramObject;
    if (localHttpResponse.getStatusLine().getStatusCode() == 308)
    {
      Header localHeader = localHttpResponse.getLastHeader("Range");
      resumeFrom(localHeader == null ? null : localHeader.getValue());
    }
  }

  /** A 308: the server kept a partial upload; its Range header, if any, tells how far it got. */
  private void resumeFrom(String range)
  {
    if (range != null)
    {
      // For "bytes=0-1023" the last stored byte is 1023, so sending resumes at 1024. An end of 0
      // keeps the offset at 0.
      long l = Long.parseLong(range.split("-")[1]);
      uploadedBytes = l;
      if (l > 0L) {
        uploadedBytes = l + 1L;
      }
    }
    // Requeues even without a Range header, keeping the previous offset, and sends the rest.
    status = UploadSession.UploadStatus.RESUMED;
    queueUpload();
  }
  
  public final void queueUpload()
  {
    // The service is told the status first; UploadStarter marks the item UPLOADING after that.
    UploadService.startUpload(this, this);
  }
  
  public final void startUpload()
  {
    // A fresh item, or one whose file size is not known (restored, or its file could not be
    // read), is queued instead of sending a request from here: its merge and the service send it.
    if (status == UploadSession.UploadStatus.INTIAL || totalSize == 0L)
    {
      queueUpload();
      return;
    }
    HttpUriRequest localHttpUriRequest = GalveraRequest.createRequest(GalveraRequest.HttpMethod.PUT, getUploadUrl());
    long l1 = uploadedBytes;
    // Content-Range ends are inclusive. With 1024 of 4096 bytes stored this sends "bytes
    // 1024-4095/4096".
    long l2 = totalSize - 1L;
    // Tags each request with the id of the source session.
    localHttpUriRequest.setHeader("ETag", session.source.id);
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = "asset_data";
    arrayOfObject[1] = item.fileName;
    localHttpUriRequest.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", arrayOfObject));
    String str;
    // STARTED only asks the server for the stored size, RESUMED sends the remaining range.
    switch (status)
    {
    case INTIAL: 
      localHttpUriRequest.setHeader("Content-Type", "application/octet-stream");
      break;
    case STARTED: 
      str = String.format("bytes */%d", new Object[] { Long.valueOf(totalSize) });
      localHttpUriRequest.setHeader("Content-Range", str);
      break;
    case RESUMED: 
      str = String.format("bytes %d-%d/%d", new Object[] { Long.valueOf(l1), Long.valueOf(l2), Long.valueOf(totalSize) });
      localHttpUriRequest.setHeader("Content-Range", str);
      break;
    default: 
      break;
    }
    Header[] arrayOfHeader = localHttpUriRequest.getAllHeaders();
    int j = arrayOfHeader.length;
    int i = 0;
    while (i < j)
    {
      Header localHeader = arrayOfHeader[i];
      new StringBuilder("- ").append(localHeader.getName()).append("=").append(localHeader.getValue());
      i += 1;
    }
    GalveraRequest.execute(localHttpUriRequest, this);
  }
  
  public final void submitResult(MergeCallback paramMergeCallback)
  {
    MediaKind localMediaKind = item;
    session.source.fetchItem(localMediaKind, paramMergeCallback);
  }
  
  /**
   * Keys match what the constructor reads back. Byte counts are not stored.
   */
  public final JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // An upload in progress is stored as resumed so it continues after a restore.
      UploadSession.UploadStatus localUploadStatus;
      switch (status)
      {
      case UPLOADING: 
        localUploadStatus = UploadSession.UploadStatus.RESUMED;
        break;
      default: 
        localUploadStatus = status;
        break;
      }
      localJSONObject.put("status", localUploadStatus.name());
      localJSONObject.put("item_identifier", item.name());
    }
    catch (JSONException localJSONException) {}
    return localJSONObject;
  }
}
