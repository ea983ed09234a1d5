/*
 * Replacement for the Qiniu short-video SDK's media file (outside SDK, not available here): the
 * MP4's duration, read with isoparser.
 */
package com.qiniu.pili.droid.shortvideo;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;

public class PLMediaFile {
    private final String path;

    public PLMediaFile(String path) {
        this.path = path;
    }

    /** The movie's duration in milliseconds, or 0 when the file is no readable MP4. */
    public long getDurationMs() {
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000 / header.getTimescale();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public void release() {
    }
}
