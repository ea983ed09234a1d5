/*
 * A one-method string callback, which GalveraWebView.evaluateScript also uses to hand back a
 * script's value with its surrounding quotes removed.
 */
package app.upload;

public interface TitleListener
{
  void onTitle(String title);
}
