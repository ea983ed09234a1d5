package app.upload;

import app.video.trim.MediaRegistry;
import app.video.trim.RecordingSession;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Global listener list, copied into each new session and kept in step with existing ones.
 */
public final class SessionRegistry
{
  public static ArrayList<UploadCallback> sessionListeners = new ArrayList();
  
  /**
   * Only listeners registered before this call are copied; later ones arrive through addListener.
   */
  public static UploadSession createSession(RecordingSession paramRecordingSession)
  {
    UploadSession localUploadSession = new UploadSession(paramRecordingSession);
    Iterator localIterator = sessionListeners.iterator();
    while (localIterator.hasNext()) {
      localUploadSession.addListener((UploadCallback)localIterator.next());
    }
    return localUploadSession;
  }
  
  public static ArrayList<UploadSession> getSessions()
  {
    ArrayList<UploadSession> localArrayList = new ArrayList();
    for (RecordingSession localRecordingSession : MediaRegistry.getAllProjectsSorted()) {
      localArrayList.add(localRecordingSession.uploader);
    }
    return localArrayList;
  }
  
  /**
   * Adding the same callback twice registers it twice everywhere.
   */
  public static void addListener(UploadCallback paramUploadCallback)
  {
    sessionListeners.add(paramUploadCallback);
    Iterator localIterator = getSessions().iterator();
    while (localIterator.hasNext()) {
      ((UploadSession)localIterator.next()).addListener(paramUploadCallback);
    }
  }
  
  public static void removeListener(UploadCallback paramUploadCallback)
  {
    // Removes one registration from each list.
    sessionListeners.remove(paramUploadCallback);
    Iterator localIterator = getSessions().iterator();
    while (localIterator.hasNext()) {
      ((UploadSession)localIterator.next()).listeners.remove(paramUploadCallback);
    }
  }
}
