/*
 * Receives an activity's result code, returned intent and extras bundle.
 */
package app.upload;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultHandler
{
  void onResult(int resultCode, Intent intent, Bundle extras);
}
