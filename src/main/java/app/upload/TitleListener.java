package app.upload;

/**
 * Receives a single string result from an operation.
 */
public abstract interface TitleListener
{
  public abstract void onTitle(String paramString);
}
