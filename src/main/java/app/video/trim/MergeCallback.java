/*
 * Reports a merge's output path or its error, per media kind.
 */
package app.video.trim;

public interface MergeCallback {
   void onMergeSucceeded(MediaKind kind, String filePath);
   void onMergeFailed(MediaKind kind, Exception error);
}
