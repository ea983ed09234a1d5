package app.upload;

/**
 * Gets page title changes, page load errors and the finish of page loads.
 */
public abstract interface WebEventListener2
{
  public abstract void onTitleChanged(String paramString);
  
  public abstract void onError(String paramString);
  
  public abstract void onPageLoaded(String paramString);
}
