/*
 * Upload events: per-item progress, completion and failure, plus session start and completion.
 */
package app.upload;

public interface UploadCallback
{
  void onItemComplete(UploadItem item);
  
  void onItemFailed(UploadItem item, Exception e);
  
  void onItemProgress(UploadItem item);
  
  void onSessionComplete(UploadSession session);
  
  void onSessionStarted(UploadSession session);
}
