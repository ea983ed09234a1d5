package app.upload;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Holds a listener for page events, null until a caller sets it; it hears of each finished page
 * and each failed main-frame load.
 */
public class WebPageClient
  extends WebViewClient
{
  public WebViewListener listener = null;

  @Override
  public void onPageFinished(WebView view, String url)
  {
    if (listener != null) {
      listener.onPageLoaded(url);
    }
    super.onPageFinished(view, url);
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
  {
    if (listener != null && request.isForMainFrame()) {
      listener.onError(String.valueOf(error.getDescription()));
    }
    super.onReceivedError(view, request, error);
  }
}
