package app.upload;

import android.webkit.WebViewClient;

/**
 * Holds a listener for page events, null until a caller sets it.
 */
public class ListeningWebViewClient
  extends WebViewClient
{
  public WebViewListener listener = null;
}
