/*
 * Callbacks for a recording session being added, changed or removed.
 */
package app.video.trim;

public interface MediaListener {
   void onProjectAdded(RecordingSession project);
   void onProjectChanged(RecordingSession project);
   void onProjectRemoved(RecordingSession project);
}
