/*
 * Names the media files a recording session keeps. Each constant has a file extension, a default
 * file name and a flag saying whether several parts of that kind can be merged into one file.
 */
package app.video.trim;

import java.util.Locale;

public enum MediaKind {
  SCREEN("mp4", true), SCREEN_TRIM_TMP("mp4","screen-tmp.mp4"), SCREEN_TRIMMED("mp4",false), CAMERA("mp4", true), CAMERA_TRIMMED("mp4", false),
  MICROPHONE("m4a", true), MICROPHONE_TRIMMED("m4a", false), MICROPHONE_TRIM_TMP("m4a","microphone-tmp.m4a"),
  THUMBNAIL("jpg", "thumb.jpg");

  public String extension,fileName;
  public boolean mergeable;

  MediaKind(final String ext, final boolean mergeable) {
    extension = ext;
    // The default name comes from the constant, so SCREEN_TRIMMED gives "screen-trimmed.mp4".
    fileName = name().replaceAll("_", "-").toLowerCase() + "." + extension;
    this.mergeable = mergeable;
  }
  /**
   * Constants given a fixed file name are never mergeable.
   */
  MediaKind(final String ext, final String name) {
    extension = ext;
    fileName = name;
    mergeable = false;
  }

  public final String getMergedFileName() {
    return (name().replaceAll("_", "-") + "-merged." + extension).toLowerCase(Locale.ENGLISH);
  }
}
