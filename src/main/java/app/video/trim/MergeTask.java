/*
 * Runs as a background task that joins every file a session holds for one media kind into a single
 * MP4 file. mergeAndWrite loads each file with mp4parser and buckets its sound and video tracks by
 * the size of the movie's first video track. It keeps the size with the longest total video and
 * appends that size's audio and video tracks end to end. The output is written into the session
 * directory under the kind's merged file name. Failures are stored in the error field, which
 * onPostExecute reads on the main thread to pick the callback.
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
import com.googlecode.mp4parser.authoring.TrackMetaData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class MergeTask extends AsyncTask {
   /**
    * Set by mergeAndWrite whenever it returns null; onPostExecute treats any non-null value as
    * failure.
    */
   public Exception error;
   public MergeCallback callback;
   public RecordingSession project;
   public MediaKind type;

   public MergeTask(RecordingSession session, MediaKind kind, MergeCallback callback) {
      this.project = session;
      this.type = kind;
      this.callback = callback;
   }

   /**
    * Returns null if a NullPointerException occurs while reading. An IOException propagates to the
    * caller. movieList is always empty, so each Mp4TrackImpl gets a zero-length array.
    */
   public static Movie loadMovie(String path) throws IOException {
      try {
         IsoFile movie = new FileMediaSession(new FileDataSourceImpl(new File(path)));
         List<IsoFile> movieList = new LinkedList<>();
         Movie result = new Movie();

         for(TrackBox track : movie.getMovieBox().getBoxes(TrackBox.class)) {
            result.addTrack(new Mp4TrackImpl(path, track, movieList.toArray(new FileMediaSession[movieList.size()])));
         }
         // Carries the source's movie header matrix over to the built movie.
         result.setMatrix(movie.getMovieBox().getMovieHeaderBox().getMatrix());
         return result;
      } catch (NullPointerException e) {
         e.printStackTrace();
         return null;
      }
   }

   // Picks the resolution whose video tracks add up to the longest duration.
   public static String findBestResolution(HashMap<String, HashMap<String, List<Track>>> tracksByResolution) {
      String result = "";
      long totalDuration = 0L;

      for (String resolution : tracksByResolution.keySet()) {
         HashMap<String, List<Track>> trackData = tracksByResolution.get(resolution);
         List<Track> videoTracks = trackData.get("vide");
         if (videoTracks != null) {
            long duration = 0L;

            // Durations are added in each track's own timescale units, not converted to seconds.
            for(Track track : videoTracks) {
               long[] durations = track.getSampleDurations();
               long trackDuration = 0L;
               for (long sampleDuration : durations) {
                  trackDuration += sampleDuration;
               }
               duration += trackDuration;
            }

            // Only a strictly larger total wins, so a size with zero total video never replaces
            // the initial result. On ties, the size met first in HashMap iteration order is kept.
            if (duration > totalDuration) {
               totalDuration = duration;
               result = resolution;
            }
         }
      }

      return result;
   }

   public final String mergeAndWrite() {
      Exception e;
      try {
         String outputFN = this.project.getDirectory() + '/' + this.type.getMergedFileName();
         ArrayList<String> files = this.project.getFiles(this.type);
         ArrayList<Movie> movies = new ArrayList<>();

         // A file that throws while loading or yields null is skipped, and the merge goes on with
         // the rest. Files keep the order getFiles gives, which becomes the order of the joined
         // tracks.
         for(String file : files) {
            Movie movie = null;

            try {
               movie = loadMovie(file);
            } catch (IOException e1) {
               e1.printStackTrace();
            } catch (NullPointerException e2) {
               e2.printStackTrace();
            }

            if (movie != null) {
               movies.add(movie);
            }
         }

         HashMap<String, HashMap<String, List<Track>>> tracksByResolution = new HashMap<>();

         for(Movie movie : movies) {
            // Movies with no video track keep this initial key, so their audio is grouped apart
            // from any sized video.
            String resolution = "";

            for (Track track : movie.getTracks()) {
               if (track.getHandler() != null && track.getHandler().equals("vide")) {
                  TrackMetaData size = track.getTrackMetaData();
                  // Example: a 1280.0 by 720.0 video track gives the key 1280x720; fractional
                  // sizes are cut down by the int cast.
                  resolution = String.format("%dx%d", (int)size.getWidth(), (int)size.getHeight());
                  break;
               }
            }

            for(Track track : movie.getTracks()) {
               HashMap<String, List<Track>> tracksByHandler;
               // The bucket for a size is created with empty soun and vide lists on first use, so
               // later get calls for either handler never return null.
               if (tracksByResolution.containsKey(resolution)) {
                  tracksByHandler = tracksByResolution.get(resolution);
               } else {
                  tracksByHandler = new HashMap<>();
                  tracksByHandler.put("soun", new LinkedList<>());
                  tracksByHandler.put("vide", new LinkedList<>());
                  tracksByResolution.put(resolution, tracksByHandler);
               }

               // Tracks with any other handler, or a null one, are left out of the merge.
               if (track.getHandler() != null && (track.getHandler().equals("soun") || track.getHandler().equals("vide"))) {
                  List<Track> handlerTracks;
                  if (track.getHandler().equals("soun")) {
                     handlerTracks = tracksByHandler.get("soun");
                  } else {
                     handlerTracks = tracksByHandler.get("vide");
                  }

                  handlerTracks.add(track);
               }
            }
         }

         // Tracks from sizes other than the best one are not written.
         String bestResolution = findBestResolution(tracksByResolution);
         List<Track> audioTracks = tracksByResolution.get(bestResolution).get("soun");
         List<Track> videoTracks = tracksByResolution.get(bestResolution).get("vide");
         Movie merged = new Movie();
         boolean canDoSomething = false;
         // Each AppendTrack joins its tracks in list order, so the output holds at most one audio
         // and one video track.
         if (audioTracks != null && audioTracks.size() > 0) {
            Track[] audioArray = audioTracks.toArray(new Track[audioTracks.size()]);
            merged.addTrack(new AppendTrack(audioArray));
            canDoSomething = true;
         }

         if (videoTracks != null && videoTracks.size() > 0) {
            Track[] videoArray = videoTracks.toArray(new Track[videoTracks.size()]);
            merged.addTrack(new AppendTrack(videoArray));
            canDoSomething = true;
         }

         if (canDoSomething) {
            Container finished = new DefaultMp4Builder().build(merged);
            RandomAccessFile outputFile = new RandomAccessFile(outputFN, "rw");
            FileChannel outputChannel = outputFile.getChannel();
            try {
               // An earlier, longer merge at this path must not leave its tail behind.
               outputFile.setLength(0);
               finished.writeContainer(outputChannel);
            } finally {
               outputChannel.close();
               outputFile.close();
            }
            return outputFN;
         } else {
            // No audio or video track reached this size's buckets; this is reported as a failure
            // with a null path.
            this.error = new Exception("Nothing to write to the file");
            return null;
         }
      } catch (IOException ioError) {
         e = ioError;
         e.printStackTrace();
      } catch (NullPointerException nullError) {
         e = nullError;
         e.printStackTrace();
      }

      // Only IOException and NullPointerException are caught here; other runtime exceptions
      // propagate out of doInBackground.
      this.error = e;
      return null;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      return this.mergeAndWrite();
   }

   @Override
   public final void onPostExecute(Object result) {
      // callback must be non-null, since it is called without a check.
      String filePath = (String) result;
      if (this.error != null) {
         this.callback.onMergeFailed(this.type, this.error);
      } else {
         this.callback.onMergeSucceeded(this.type, filePath);
      }
   }
}
