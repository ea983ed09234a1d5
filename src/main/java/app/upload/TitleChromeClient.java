/*
 * Forwards each page title the WebView reports to the attached listener and logs a warning when
 * none is set; the default handling runs either way.
 */
package app.upload;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.device.GalveraLog;

public class TitleChromeClient
  extends WebChromeClient
{
  public WebViewListener listener = null;
  
  @Override
  public void onReceivedTitle(WebView view, String title)
  {
    if (listener != null) {
      listener.onTitleChanged(title);
    } else {
      GalveraLog.logWarning("Listener is null, cannot send titleChanged event: " + title);
    }
    super.onReceivedTitle(view, title);
  }
}
