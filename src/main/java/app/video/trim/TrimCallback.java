/*
 * Reports a trim's output path and kind, or that it failed.
 */
package app.video.trim;

public interface TrimCallback {
   void onTrimSucceeded(MediaKind kind, String filePath);
   void onTrimFailed();
}
