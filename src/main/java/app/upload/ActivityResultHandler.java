package app.upload;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives an activity result as an int, an Intent and a Bundle.
 */
public abstract interface ActivityResultHandler
{
  public abstract void onResult(int paramInt, Intent paramIntent, Bundle paramBundle);
}
