package app.upload;

/**
 * Receives per-item upload events, plus the start and completion of a whole session.
 */
public abstract interface UploadCallback
{
  public abstract void onItemComplete(UploadItem paramUploadItem);
  
  public abstract void onItemFailed(UploadItem paramUploadItem, Exception paramException);
  
  public abstract void onItemProgress(UploadItem paramUploadItem);
  
  public abstract void onSessionComplete(UploadSession paramUploadSession);
  
  public abstract void onSessionStarted(UploadSession paramUploadSession);
}
