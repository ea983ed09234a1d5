/*
 * Holds process-wide static state for recording sessions: a name-keyed map, a default and a
 * current session, and a list of registry listeners. A listener added here is also attached to
 * every session already in the map. Removing a listener takes it off the registry list and off
 * each session's own list. Sessions are handed out oldest first by their creation time.
 */
package app.video.trim;

import app.model.FileCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class MediaRegistry {
   public static HashMap<String, RecordingSession> projectsByName = new HashMap<>();
   public static RecordingSession defaultProject;
   public static RecordingSession currentProject;
   public static ArrayList<MediaListener> listeners = new ArrayList<>();

   public static RecordingSession getProject(String name) {
      return projectsByName.get(name);
   }

   public static void addListener(MediaListener listener) {
      listeners.add(listener);
      for (RecordingSession project : getAllProjectsSorted()) {
         project.addListener(listener);
      }
   }

   public static String getStoragePath() {
      return FileCache.getSessionsDir();
   }

   public static void removeListener(MediaListener listener) {
      listeners.remove(listener);
      for (RecordingSession project : getAllProjectsSorted()) {
         project.listeners.remove(listener);
      }
   }

   public static RecordingSession getActiveProject() {
      if (currentProject != null) {
         return currentProject;
      } else {
         return defaultProject;
      }
   }

   /**
    * Copies the map's values into a new list, so callers may sort or change it without touching
    * the map. Equal creation times compare as 0, and the stable sort keeps their order from the
    * copy.
    */
   public static ArrayList<RecordingSession> getAllProjectsSorted() {
      ArrayList<RecordingSession> projects = new ArrayList<>(projectsByName.values());
      Collections.sort(projects, new Comparator<RecordingSession>() {
         @Override
         public final int compare(RecordingSession firstProject, RecordingSession secondProject) {
            if (firstProject.created.before(secondProject.created)) {
               return -1;
            } else {
               return secondProject.created.before(firstProject.created) ? 1 : 0;
            }
         }
      });
      return projects;
   }
}
