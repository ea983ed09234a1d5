package app.upload;

/**
 * Receives a single string result from an operation.
 */
public abstract interface ResultCallback
{
  public abstract void onResult(String paramString);
}
