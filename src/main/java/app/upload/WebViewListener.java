package app.upload;

/**
 * Gets page title changes and the start and finish of page loads.
 */
public abstract interface WebViewListener
{
  public abstract void onTitleChanged(String paramString);
  
  public abstract void onPageStarted(String paramString);
  
  public abstract void onPageFinished(String paramString);
}
