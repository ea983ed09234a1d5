/*
 * Keeps app-wide upload listeners and attaches them to upload sessions. New sessions get every
 * registered listener when they are created, and adding or removing a listener also updates the
 * session held by each recorded project.
 */
package app.upload;

import app.video.trim.MediaRegistry;
import app.video.trim.RecordingSession;

import java.util.ArrayList;
import java.util.Iterator;

public final class SessionRegistry
{
  public static ArrayList<UploadCallback> sessionListeners = new ArrayList();
  
  public static UploadSession createSession(RecordingSession recording)
  {
    UploadSession session = new UploadSession(recording);
    Iterator iterator = sessionListeners.iterator();
    while (iterator.hasNext()) {
      session.addListener((UploadCallback)iterator.next());
    }
    return session;
  }
  
  public static ArrayList<UploadSession> getSessions()
  {
    ArrayList<UploadSession> sessions = new ArrayList();
    // Sessions come from each project's uploader, in the order MediaRegistry sorts the projects.
    for (RecordingSession recording : MediaRegistry.getAllProjectsSorted()) {
      sessions.add(recording.uploader);
    }
    return sessions;
  }
  
  public static void addListener(UploadCallback listener)
  {
    // Duplicates are allowed, so a listener added twice gets each event twice, and removeListener
    // drops only one occurrence per list.
    sessionListeners.add(listener);
    Iterator iterator = getSessions().iterator();
    while (iterator.hasNext()) {
      ((UploadSession)iterator.next()).addListener(listener);
    }
  }
  
  public static void removeListener(UploadCallback listener)
  {
    sessionListeners.remove(listener);
    Iterator iterator = getSessions().iterator();
    while (iterator.hasNext()) {
      ((UploadSession)iterator.next()).listeners.remove(listener);
    }
  }
}
