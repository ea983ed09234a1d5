/*
 * Holds two in-memory JSON documents: one is read for stored objects, and the other holds an
 * integer counter that is written to failsafe.json in the data directory on each change. Other
 * helpers check for a disable marker file in the cache root and write the device SDK level to
 * success.json.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.os.Build;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import app.model.FileCache;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SessionStore
  implements GalveraNativeBridge.StateHolder
{
  public static ArrayList<SessionObserver> observers = new ArrayList();
  public static JSONObject successJson = new JSONObject();
  public static JSONObject failsafeJson = new JSONObject();
  
  public static void addCounter(int amount)
  {
    try
    {
      // For example, stored 3 plus amount 2 writes 5, and amount 0 writes 0. The whole failsafe
      // document is rewritten, and any exception is swallowed.
      int stored = readInt("1600");
      // A zero value resets the stored counter instead of adding to it.
      int count = amount;
      if (amount != 0) {
        count = amount + stored;
      }
      try
      {
        failsafeJson.put("1600", count);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      FileCache.writeFile(getFailsafePath(), failsafeJson.toString());
    }
    catch (Exception ignored) {}
  }
  
  public static void addObserver(SessionObserver observer)
  {
    observers.add(observer);
  }
  
  public static JSONObject getJsonObject(String key)
  {
    return readJsonObject(key);
  }
  
  public static boolean isDisabled()
  {
    return FileCache.exists(FileCache.getCacheRoot() + "/settings.json.disable");
  }
  
  public static void logSdkVersion()
  {
    // Replaces the file's contents with plain text such as SDK_INT:33, not JSON.
    FileCache.writeFile(getSuccessPath(), "SDK_INT:" + Integer.toString(Build.VERSION.SDK_INT));
  }
  
  public static JSONObject readJsonObject(String key)
  {
    if (successJson.has(key)) {
      try
      {
        return successJson.getJSONObject(key);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // Returns null both when the key is absent and when its value is not a JSON object.
    return null;
  }
  
  public static int readInt(String key)
  {
    if (failsafeJson.has(key)) {
      try
      {
        return failsafeJson.getInt(key);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // A missing or non-integer value reads as 0, so addCounter starts from zero.
    return 0;
  }
  
  public static String getFailsafePath()
  {
    return FileCache.getDataDir() + "/failsafe.json";
  }
  
  public static String getSuccessPath()
  {
    return FileCache.getDataDir() + "/success.json";
  }
  
  public interface SessionObserver {}
}
