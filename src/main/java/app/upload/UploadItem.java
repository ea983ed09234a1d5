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
  public UploadItem(UploadSession session, JSONObject json)
  {
    this.session = session;
    try
    {
      status = UploadSession.UploadStatus.valueOf(json.getString("status"));
      item = MediaKind.valueOf(json.getString("item_identifier"));
      return;
    }
    catch (JSONException ignored) {}
  }
  
  @Override
  public final void onError(Exception e)
  {
    retryOrFail(e);
  }
  
  /**
   * failureCount is bumped before the delay is computed, so the waits are 2, 4, 8, 16 and 32
   * seconds. The sixth failure marks the item FAILED. The retry runs on the main thread, where a
   * retry that goes through the merge again may start the service.
   */
  public final void retryOrFail(Exception e)
  {
    // Retries with exponential backoff before giving up; the retry first asks the server how
    // much it already holds.
    if (this.failureCount++ < 5)
    {
      status = UploadSession.UploadStatus.STARTED;
      GalveraLog.logError("Upload failed " + e.toString() + "! Retrying in " + Math.round(Math.pow(2.0D, this.failureCount)) + " seconds");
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
    if (callback != null) {
      callback.onItemFailed(this, e);
    }
  }
  
  public final String getUploadUrl()
  {
    return "/sessions/" + session.source.id + "/files?identifier=" + item.fileName;
  }
  
  @Override
  public final void onProgress(long bytes)
  {
    setUploadedBytes(bytes);
  }
  
  @Override
  public final void onFailure(Exception e)
  {
    retryOrFail(e);
  }
  
  public final void setUploadedBytes(long bytes)
  {
    uploadedBytes = bytes;
    // A reset session has taken the callback away.
    if (callback != null) {
      callback.onItemProgress(this);
    }
  }
  
  @Override
  public final void onResponse(int statusCode, String body, String range)
  {
    if (statusCode == 308)
    {
      resumeFrom(range);
      return;
    }
    // Any other non-200 reply drops back to STARTED, so the next request asks the server how much
    // it already holds.
    if (statusCode != 200)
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
      response = new JSONObject(body);
    }
    catch (JSONException ignored) {}
    if (callback != null) {
      callback.onItemComplete(this);
    }
  }
  
  @Override
  public final void onSuccess(Object response)
  {
    HttpResponse httpResponse = (HttpResponse)response;
    if (httpResponse.getStatusLine().getStatusCode() == 308)
    {
      Header rangeHeader = httpResponse.getLastHeader("Range");
      resumeFrom(rangeHeader == null ? null : rangeHeader.getValue());
    }
  }

  /** A 308: the server kept a partial upload; its Range header, if any, tells how far it got. */
  private void resumeFrom(String range)
  {
    if (range != null)
    {
      // For "bytes=0-1023" the last stored byte is 1023, so sending resumes at 1024. An end of 0
      // keeps the offset at 0.
      long lastByte = Long.parseLong(range.split("-")[1]);
      uploadedBytes = lastByte;
      if (lastByte > 0L) {
        uploadedBytes = lastByte + 1L;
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
    HttpUriRequest request = GalveraRequest.createRequest(GalveraRequest.HttpMethod.PUT, getUploadUrl());
    long firstByte = uploadedBytes;
    // Content-Range ends are inclusive. With 1024 of 4096 bytes stored this sends "bytes
    // 1024-4095/4096".
    long lastByte = totalSize - 1L;
    // Tags each request with the id of the source session.
    request.setHeader("ETag", session.source.id);
    request.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", item.fileName));
    String range;
    // STARTED only asks the server for the stored size, RESUMED sends the remaining range.
    switch (status)
    {
    case INTIAL: 
      request.setHeader("Content-Type", "application/octet-stream");
      break;
    case STARTED: 
      range = String.format("bytes */%d", totalSize);
      request.setHeader("Content-Range", range);
      break;
    case RESUMED: 
      range = String.format("bytes %d-%d/%d", firstByte, lastByte, totalSize);
      request.setHeader("Content-Range", range);
      break;
    default: 
      break;
    }
    GalveraRequest.execute(request, this);
  }
  
  public final void submitResult(MergeCallback callback)
  {
    session.source.fetchItem(item, callback);
  }
  
  /**
   * Keys match what the constructor reads back. Byte counts are not stored.
   */
  public final JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      // An upload in progress is stored as resumed so it continues after a restore.
      UploadSession.UploadStatus storedStatus;
      switch (status)
      {
      case UPLOADING: 
        storedStatus = UploadSession.UploadStatus.RESUMED;
        break;
      default: 
        storedStatus = status;
        break;
      }
      json.put("status", storedStatus.name());
      json.put("item_identifier", item.name());
    }
    catch (JSONException ignored) {}
    return json;
  }
}
