package app.video.trim;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.PropertyBoxParserImpl;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.IOException;

/**
 * MP4 container over a file or data source, parsing with isoparser's default box parser.
 */
public final class FileMediaSession extends IsoFile {
    public FileMediaSession(final DataSource media) throws IOException {
        super(media, new PropertyBoxParserImpl());
    }
    public FileMediaSession(final String mediaPath) throws IOException {
        this(new FileDataSourceImpl(new File(mediaPath)));
    }
}
