package app.video.trim;

import app.webapp.EncoderBuffer;
import com.sdk.mp4.box.Mp4Container;
import com.sdk.mp4.source.ByteSource;
import com.sdk.mp4.source.FileByteSource;

import java.io.File;
import java.io.IOException;

/**
 * MP4 container over a file or byte source, writing through a SessionWriter on a new
 * EncoderBuffer.
 */
public final class FileMediaSession extends Mp4Container {
    public FileMediaSession(final ByteSource media) throws IOException {
        super(media, new SessionWriter(new EncoderBuffer()));
    }
    public FileMediaSession(final String mediaPath) throws IOException {
        this(new FileByteSource(new File(mediaPath)));
    }
}
