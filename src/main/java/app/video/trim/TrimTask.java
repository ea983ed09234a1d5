/*
 * Cuts one file of a session to a time range in seconds on a background thread and saves it under
 * a destination media kind. trimAndWrite takes the first file of the source kind. Microphone kinds
 * are cropped on their first track at sample edges. Other kinds first snap both ends to the
 * nearest sync sample of the first track that has any, then crop every track to that range. The
 * built container goes to the destination kind's first file, or to a new path from the session,
 * and that path is removed from the session if saving fails. Any failure is stored in error and
 * reported through the callback in onPostExecute.
 */
package app.video.trim;

import android.os.AsyncTask;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TrimTask extends AsyncTask {

   /**
    * Range in seconds; for non-microphone sources trimAndWrite overwrites both with their snapped
    * sync times.
    */
   public double startTime;
   public double endTime;
   public RecordingSession project;
   public MediaKind sourceType;
   public TrimCallback callback;
   public MediaKind destinationType;
   /**
    * Set when trimAndWrite fails; onPostExecute reports failure whenever it is non-null.
    */
   public Exception error;

   public TrimTask(RecordingSession project, MediaKind sourceType, MediaKind destinationType, double startTime, double endTime, TrimCallback listener) {
      this.project = project;
      this.sourceType = sourceType;
      this.destinationType = destinationType;
      this.callback = listener;
      this.startTime = startTime;
      this.endTime = endTime;
   }

   /**
    * Example: sample durations summing to 90000 with a timescale of 30000 give 3.0 seconds.
    */
   public static double getDurationSeconds(Track track) {
      long[] durationArray = track.getSampleDurations();
      long totalDuration = 0L;

      for (long duration : durationArray) {
         totalDuration += duration;
      }

      return (double)totalDuration / (double)track.getTrackMetaData().getTimescale();
   }

   // Snaps a time in seconds to the closest sync sample time of the track.
   public static double findNearestSyncTime(Track track, double time) {
      // Zero or negative times return 0.0 without scanning the track.
      if (time > 0.0) {
         double currentTime = 0.0;
         // One slot per sync sample, in the same order as getSyncSamples, which must be sorted
         // ascending for binarySearch. Sync sample numbers are 1-based, hence sampleNumber + 1.
         double[] syncTimes = new double[track.getSyncSamples().length];
         long sampleNumber = 0L;

         for(int i = 0; i < track.getSampleDurations().length; ++i) {
            long sampleDuration = track.getSampleDurations()[i];
            // Example: sync samples {1, 31}, each duration 1000 and timescale 30000 give syncTimes {0.0, 1.0}.
            if (Arrays.binarySearch(track.getSyncSamples(), sampleNumber + 1L) >= 0) {
               syncTimes[Arrays.binarySearch(track.getSyncSamples(), sampleNumber + 1L)] = currentTime;
            }

            currentTime += (double)sampleDuration / (double)track.getTrackMetaData().getTimescale();
            ++sampleNumber;
         }

         double previousSyncTime = 0.0;

         // Example: syncTimes {0.0, 1.0, 2.0} and time 1.4 stop at 2.0; 0.6 is not less than 0.4,
         // so 1.0 is returned. On an exact tie the earlier time wins.
         for(int i = 0; i < syncTimes.length; ++i) {
            double syncTime = syncTimes[i];
            if (syncTime > time) {
               if (syncTime - time < Math.abs(previousSyncTime - time)) {
                  return syncTime;
               }
               return previousSyncTime;
            }

            previousSyncTime = syncTime;
         }

         // A time past every sync time snaps to the last one. An empty sync array would throw
         // here, so the track passed in comes from findSyncTrack.
         return syncTimes[syncTimes.length - 1];
      } else {
         return 0.0;
      }
   }

   /**
    * Builds a Movie from every track box in the file and copies its header matrix.
    */
   public static Movie loadMovie(String path) throws IOException {
      try {
         IsoFile movie = new FileMediaSession(new FileDataSourceImpl(new File(path)));
         List<IsoFile> movieList = new LinkedList<>();
         Movie result = new Movie();

         for(TrackBox track : movie.getMovieBox().getBoxes(TrackBox.class)) {
            result.addTrack(new Mp4TrackImpl(path, track, movieList.toArray(new FileMediaSession[movieList.size()])));
         }
         result.setMatrix(movie.getMovieBox().getMovieHeaderBox().getMatrix());
         return result;
      } catch (NullPointerException e) {
         // A file without the expected boxes is reported as such, not as a null movie.
         throw new IOException("Not a readable movie: " + path, e);
      }
   }

   /**
    * Returns the first track in list order with at least one sync sample, or null when none has
    * any.
    */
   public static Track findSyncTrack(List<Track> tracks) {
      for (Track track : tracks) {
         if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
            return track;
         }
      }
      return null;
   }

   @Override
   public Object doInBackground(Object[] params) {
      return trimAndWrite();
   }

   @Override
   public void onPostExecute(Object result) {
      // The callback may be null; then the outcome is only left in error and in the task's result.
      String filePath = (String)result;
      if (this.error != null) {
         if (this.callback != null) {
            this.callback.onTrimFailed();
         }
      } else if (this.callback != null) {
         this.callback.onTrimSucceeded(this.destinationType, filePath);
      }
   }

    public final String trimAndWrite() {
        try {
            String sourceFN = null;
            // Only the first file of the source kind is trimmed; a null kind or an empty list
            // leads to the source-filename error below.
            if (this.sourceType != null) {
                ArrayList<String> sourceFiles = this.project.getFiles(this.sourceType);
                if (sourceFiles.size() > 0) {
                    sourceFN = sourceFiles.get(0);
                }
            }
            if (sourceFN != null) {
                // Checked before any file is read, so an empty or reversed range fails fast.
                if (this.startTime >= this.endTime) {
                    throw new Exception("End time must be greater than the start time");
                } else if (this.startTime < 0.0) {
                    throw new Exception("Start time cannot be negative");
                } else {
                    new StringBuilder().append("Trimming range is from ").append(this.startTime).append(" to ").append(this.endTime).append(" with total duration of ").append(this.endTime - this.startTime).append(" seconds");
                    Movie movie;
                    Container result;
                    // Microphone sources are cropped at the requested times without sync snapping,
                    // and only the file's first track is kept.
                    if (this.sourceType == MediaKind.MICROPHONE || this.sourceType == MediaKind.MICROPHONE_TRIMMED) {
                        movie = loadMovie(this.project.getFiles(this.sourceType).get(0));
                        List<Track> tracks = movie.getTracks();
                        assert tracks.size() == 1;
                        Track track = movie.getTracks().get(0);
                        // Clearing the tracks lets the same Movie hold only the cropped track,
                        // while the header matrix set by loadMovie stays.
                        movie.setTracks(new LinkedList<>());
                        long sampleCount = 0L;
                        double timePassed = 0.0;
                        double nearestLastSampleTime = 0.0;
                        long rangeFirstSample = -1L;
                        long rangeLastSample = -1L;
                        // Example: samples of 1000 ticks at timescale 1000, start 2.5 and end 5.0.
                        // Sample 0 is passed over because timePassed equals nearestLastSampleTime.
                        // Later samples start at 1.0, 2.0, 3.0 and so on, so rangeFirstSample ends
                        // at 2 and rangeLastSample at 5, each being the last sample starting at or
                        // before its bound.
                        for (int i = 0; i < track.getSampleDurations().length; ++i) {
                            long sampleDuration = track.getSampleDurations()[i];
                            if (timePassed > nearestLastSampleTime) {
                                if (timePassed <= this.startTime) { rangeFirstSample = sampleCount; }
                                if (timePassed <= this.endTime) { rangeLastSample = sampleCount; }
                            }

                            nearestLastSampleTime = timePassed;
                            timePassed += (double) sampleDuration / (double) track.getTrackMetaData().getTimescale();
                            sampleCount++;
                        }

                        // A start before the second sample's start time leaves the first index at
                        // -1, so the crop starts at sample 0. An unset last index crops to
                        // sampleCount, the end of the track.
                        if (rangeFirstSample < 0L) { rangeFirstSample = 0L; }
                        if (rangeLastSample < 0L) { rangeLastSample = sampleCount; }

                        // CroppedTrack takes samples from rangeFirstSample up to but not including
                        // rangeLastSample, so the example keeps samples 2 to 4, that is 2.0 to 5.0
                        // seconds.
                        movie.addTrack(new AppendTrack(new CroppedTrack(track, rangeFirstSample, rangeLastSample)));
                        try {
                            result = new DefaultMp4Builder().build(movie);
                        } catch (Exception buildError) {
                            // Reported as it is, before any destination file is touched
                            throw new Exception("Building the trimmed container failed", buildError);
                        }
                    } else {
                        Movie sourceMovie = loadMovie(sourceFN);
                        List<Track> tracks = sourceMovie.getTracks();
                        sourceMovie.setTracks(new LinkedList<>());
                        // The first track with sync samples sets the snapped range for every
                        // track, so all tracks are cut at the same times.
                        Track syncTrack = findSyncTrack(tracks);
                        if (syncTrack != null) {
                            new StringBuilder().append("Sync track was found with total length of ").append(getDurationSeconds(syncTrack)).append(" seconds");
                            // Snapping can make both ends equal, for example when both times are
                            // closest to the same sync sample, and the next check rejects that.
                            this.startTime = findNearestSyncTime(syncTrack, this.startTime);
                            this.endTime = findNearestSyncTime(syncTrack, this.endTime);
                            if (this.startTime >= this.endTime) {
                                throw new Exception("Trimming range was too short");
                            } else {
                                new StringBuilder().append("Sync sample converted trimming range is from ").append(this.startTime).append(" to ").append(this.endTime).append(" with total duration of ").append(this.endTime - this.startTime).append(" seconds");

                                // Every track, including the sync track, is cropped by the same
                                // sample search as the microphone case, using the snapped times.
                                for(Track track : tracks) {
                                    long sampleCount = 0L;
                                    double timePassed = 0.0;
                                    double nearestLastSampleTime = timePassed;
                                    long rangeFirstSample = -1L;
                                    long rangeLastSample = -1L;

                                    for (int i = 0; i < track.getSampleDurations().length; ++i) {
                                        long sampleDuration = track.getSampleDurations()[i];
                                        if (timePassed > nearestLastSampleTime) {
                                            if (timePassed <= this.startTime) { rangeFirstSample = sampleCount; }
                                            if (timePassed <= this.endTime) { rangeLastSample = sampleCount; }
                                        }

                                        nearestLastSampleTime = timePassed;
                                        timePassed += (double) sampleDuration / (double) track.getTrackMetaData().getTimescale();
                                        sampleCount++;
                                    }

                                    if (rangeFirstSample < 0L) { rangeFirstSample = 0L; }
                                    if (rangeLastSample < 0L) { rangeLastSample = sampleCount; }
                                    sourceMovie.addTrack(new AppendTrack(new CroppedTrack(track, rangeFirstSample, rangeLastSample)));
                                }

                                result = new DefaultMp4Builder().build(sourceMovie);
                            }
                        } else {
                            throw new Exception("No track with sync samples was found");
                        }
                    }

                    FileOutputStream outputStream = null;
                    FileChannel rwChannel = null;
                    String destFN = null;
                    try {
                        // An existing destination file is reused and overwritten, since
                        // FileOutputStream truncates it; otherwise the session's newFilePath gives
                        // one.
                        if (this.destinationType != null) {
                            ArrayList<String> destinationFiles = this.project.getFiles(this.destinationType);
                            if (destinationFiles.size() > 0) {
                                destFN = destinationFiles.get(0);
                            } else {
                                destFN = this.project.newFilePath(this.destinationType);
                                new StringBuilder().append("trimmed identifier updated: ").append(this.destinationType.toString());
                            }
                        }
                        if (destFN == null) {
                            throw new Exception("Destination filename is null", this.error);
                        }
                        outputStream = new FileOutputStream(destFN);
                        rwChannel = outputStream.getChannel();
                        result.writeContainer(rwChannel);
                    } catch (Exception saveError) {
                        // On a failed save, destFN is removed from the destination kind's files,
                        // whether it was newly made or reused.
                        if (destFN != null) {
                            this.project.removeFile(this.destinationType, destFN);
                        }
                        throw new Exception("Saving trimmed video to a file failed", saveError);
                    } finally {
                        // The channel is closed before its stream; both null checks cover a
                        // failure before either was opened.
                        if (rwChannel != null) { rwChannel.close(); }
                        if (outputStream != null) { outputStream.close(); }
                    }
                    return destFN;
                }
            } else {
                throw new Exception("Source filename is null", this.error);
            }
        } catch (Exception e) {
            // Every failure, including the range checks above, lands here: error is set and null
            // is returned, which onPostExecute reports as a failure.
            this.error = e;
            e.printStackTrace();
            return null;
        }
    }
}
