package app.upload;

/**
 * Gets page title changes, page load errors and the finish of page loads.
 */
public interface WebViewListener
{
  void onTitleChanged(String title);
  
  void onError(String description);
  
  void onPageLoaded(String url);
}
