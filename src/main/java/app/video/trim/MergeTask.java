package app.video.trim;

import android.os.AsyncTask;

import d.b.b.b.h.e0;
import d.b.b.b.h.e_2;
import d.b.b.e.h.c_2;
import d.b.b.e.h.f_2;
import d.b.b.e.h.g_2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Merges every file of one kind in a session into one output file. mergeAndWrite runs off the main
 * thread, and the callback is invoked from onPostExecute.
 */
public final class MergeTask extends AsyncTask {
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
    * caller. movieList is always empty, so each d_2 gets a zero-length array.
    */
   public static c_2 loadMovie(String path) throws IOException {
      try {
         d.b.b.b.d_2 movie = new FileMediaSession(new d.b.b.e.f_2(new File(path)));
         List<d.b.b.b.d_2> movieList = new LinkedList<>();
         c_2 result = new c_2();

         for(e0 track : movie.z().c(e0.class)) {
            result.b(new d.b.b.e.h.d_2(path, track, movieList.toArray(new FileMediaSession[movieList.size()])));
         }
         result.a = movie.z().A().w();
         return result;
      } catch (NullPointerException e) {
         e.printStackTrace();
         return null;
      }
   }

   // Picks the resolution whose video tracks add up to the longest duration.
   public static String findBestResolution(HashMap<String, HashMap<String, List<f_2>>> tracksByResolution) {
      // Stays "" when no group has video tracks with a positive sum. On a tie the first group seen
      // wins, and HashMap order is unspecified. Example: sums 300+200=500 for one group and 450
      // for another pick the first group.
      String result = "";
      long totalDuration = 0L;

      for (String resolution : tracksByResolution.keySet()) {
         HashMap<String, List<f_2>> trackData = tracksByResolution.get(resolution);
         List<f_2> videoTracks = trackData.get("vide");
         if (videoTracks != null) {
            long duration = 0L;

            for(f_2 track : videoTracks) {
               long[] durations = track.r();
               long trackDuration = 0L;
               for (long sampleDuration : durations) {
                  trackDuration += sampleDuration;
               }
               duration += trackDuration;
            }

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
         ArrayList<c_2> movies = new ArrayList<>();

         // A file that fails to load is skipped, so one bad file does not stop the merge.
         for(String file : files) {
            c_2 movie = null;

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

         HashMap<String, HashMap<String, List<f_2>>> tracksByResolution = new HashMap<>();

         for(c_2 movie : movies) {
            // A movie with no "vide" track is grouped under the "" key with all other such movies.
            String resolution = "";

            for (f_2 track : movie.b) {
               if (track.n() != null && track.n().equals("vide")) {
                  g_2 size = track.l();
                  // Gives a key such as "1280x720". The casts drop any fractional part.
                  resolution = String.format("%dx%d", (int)size.f, (int)size.g);
                  break;
               }
            }

            // A group is created only when the movie has at least one track.
            for(f_2 track : movie.b) {
               HashMap<String, List<f_2>> tracksByHandler;
               if (tracksByResolution.containsKey(resolution)) {
                  tracksByHandler = tracksByResolution.get(resolution);
               } else {
                  tracksByHandler = new HashMap<>();
                  tracksByHandler.put("soun", new LinkedList<>());
                  tracksByHandler.put("vide", new LinkedList<>());
                  tracksByResolution.put(resolution, tracksByHandler);
               }

               // Tracks with any handler other than "soun" or "vide" are dropped.
               if (track.n() != null && (track.n().equals("soun") || track.n().equals("vide"))) {
                  List<f_2> handlerTracks;
                  if (track.n().equals("soun")) {
                     handlerTracks = tracksByHandler.get("soun");
                  } else {
                     handlerTracks = tracksByHandler.get("vide");
                  }

                  handlerTracks.add(track);
               }
            }
         }

         String bestResolution = findBestResolution(tracksByResolution);
         // Only the chosen resolution group is merged, and the audio of other groups is dropped
         // too. If the chosen key is "" and no such group exists, get returns null. The
         // NullPointerException that follows is caught below and stored in error.
         List<f_2> audioTracks = tracksByResolution.get(bestResolution).get("soun");
         List<f_2> videoTracks = tracksByResolution.get(bestResolution).get("vide");
         c_2 merged = new c_2();
         boolean canDoSomething = false;
         if (audioTracks != null && audioTracks.size() > 0) {
            f_2[] audioArray = audioTracks.toArray(new f_2[audioTracks.size()]);
            // Audio is added before video, so it is the first track of the output.
            merged.b(new d.b.b.e.h.j.a_2(audioArray));
            canDoSomething = true;
         }

         if (videoTracks != null && videoTracks.size() > 0) {
            f_2[] videoArray = videoTracks.toArray(new f_2[videoTracks.size()]);
            merged.b(new d.b.b.e.h.j.a_2(videoArray));
            canDoSomething = true;
         }

         if (canDoSomething) {
            e_2 finished = (new d.b.b.e.h.h.a_2()).d(merged);
            RandomAccessFile outputFile = new RandomAccessFile(outputFN, "rw");
            FileChannel outputChannel = outputFile.getChannel();
            finished.s(outputChannel);
            outputChannel.close();
            outputFile.close();
            return outputFN;
         } else {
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

      // Only the two catch blocks reach this line. Any other exception propagates out of
      // doInBackground.
      this.error = e;
      return null;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      return this.mergeAndWrite();
   }

   @Override
   public final void onPostExecute(Object result) {
      String filePath = (String) result;
      // Success is decided by error, not by whether the result is null.
      if (this.error != null) {
         this.callback.onMergeFailed(this.type, this.error);
      } else {
         this.callback.onMergeSucceeded(this.type, filePath);
      }
   }
}
