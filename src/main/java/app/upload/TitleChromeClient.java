package app.upload;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.device.GalveraLog;

/**
 * Passes page title changes on to the listener.
 */
public class TitleChromeClient
  extends WebChromeClient
{
  public WebEventListener2 listener = null;
  
  @Override
  public void onReceivedTitle(WebView paramWebView, String paramString)
  {
    WebEventListener2 localWebViewListener = this.listener;
    if (localWebViewListener != null) {
      localWebViewListener.onTitleChanged(paramString);
    } else {
      GalveraLog.logWarning("Listener is null, cannot send titleChanged event: " + paramString);
    }
    // The default handling runs whether or not a listener is set.
    super.onReceivedTitle(paramWebView, paramString);
  }
}
