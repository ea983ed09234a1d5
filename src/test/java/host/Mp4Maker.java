/*
 * Writes an MP4 of a chosen length holding one video track whose samples are 4-byte frame numbers,
 * not pictures. make turns the length into a frame count and hands a Frames track to a Movie.
 * DefaultMp4Builder then asks that track for its durations, sync samples, sample description and
 * sample bytes, and the built container is written to the file's channel.
 */
package host;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Makes small MP4 files for runs and tests: one video track of 25 frames a second (40 ms each,
 * a key frame every 200 ms, as an encoder writes them) whose frames carry a number, not a
 * picture.
 */
public final class Mp4Maker {
    private Mp4Maker() {
    }

    public static File make(File file, int millis) throws IOException {
        Movie movie = new Movie();
        // Integer division at 40 ms a frame: 1000 ms gives 25 frames, 1030 ms also gives 25, and
        // anything under 40 ms gives an empty track.
        movie.addTrack(new Frames(millis / 40));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static class Frames extends AbstractTrack {
        private final int count;
        private final TrackMetaData meta = new TrackMetaData();

        Frames(int count) {
            super("frames");
            this.count = count;
            // At 25 units a second, with every sample lasting one unit, each frame spans 40 ms.
            meta.setTimescale(25);
            meta.setWidth(64);
            meta.setHeight(64);
            meta.setCreationTime(new Date());
            meta.setModificationTime(new Date());
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            SampleDescriptionBox box = new SampleDescriptionBox();
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(64);
            entry.setHeight(64);
            box.addBox(entry);
            return box;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[count];
            Arrays.fill(durations, 1);
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            // Sync samples are 1-based sample numbers, one every fifth frame, which is every 200
            // ms. The array holds ceil(count / 5) entries, so 25 frames give 29 / 5 = 5 entries:
            // 1, 6, 11, 16 and 21.
            long[] sync = new long[(count + 4) / 5];
            for (int i = 0; i < sync.length; i++) {
                sync[i] = 1 + 5L * i;
            }
            return sync;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // flip sets the limit to the 4 bytes written and the position back to 0, so the
                // builder reads the frame's index as a big-endian int.
                samples.add(new SampleImpl((ByteBuffer) ByteBuffer.allocate(4).putInt(i).flip()));
            }
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
