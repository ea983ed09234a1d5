/*
 * Replacement for the Qiniu short-video SDK's composer (outside SDK, not available here). It
 * hands the work to isoparser: each range is cut from its file at sample boundaries (video cuts
 * start on the nearest earlier sync sample) and the pieces are joined track by track into one
 * MP4, without encoding again. It works on a worker thread and reports progress and the result on
 * the main thread, as the SDK does.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PLShortVideoComposer {
    public static final int ERROR_COMPOSE_FAILED = -1;

    private final Handler main = new Handler(Looper.getMainLooper());

    public PLShortVideoComposer(Context context) {
    }

    public boolean composeVideoRanges(final List<PLVideoRange> ranges, final String destPath,
            PLVideoEncodeSetting setting, final PLVideoSaveListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, List<Track>> pieces = new LinkedHashMap<>();
                    for (int i = 0; i < ranges.size(); i++) {
                        PLVideoRange range = ranges.get(i);
                        for (Track track : MovieCreator.build(range.getVideoPath()).getTracks()) {
                            Track piece = crop(track, range.getStartTime(), range.getEndTime());
                            if (piece != null) {
                                if (!pieces.containsKey(track.getHandler())) {
                                    pieces.put(track.getHandler(), new ArrayList<Track>());
                                }
                                pieces.get(track.getHandler()).add(piece);
                            }
                        }
                        progress(listener, (i + 1f) / (ranges.size() + 1));
                    }
                    Movie movie = new Movie();
                    for (List<Track> tracks : pieces.values()) {
                        movie.addTrack(tracks.size() == 1 ? tracks.get(0) : new AppendTrack(tracks.toArray(new Track[0])));
                    }
                    try (FileOutputStream out = new FileOutputStream(destPath)) {
                        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
                    }
                    progress(listener, 1f);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveVideoSuccess(destPath);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveVideoFailed(ERROR_COMPOSE_FAILED);
                        }
                    });
                }
            }
        }, "compose").start();
        return true;
    }

    /** The samples of the track from startMs to endMs; null when none fall in the window. */
    private static Track crop(Track track, long startMs, long endMs) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples();
        int first = -1;
        int end = durations.length;
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            long ms = time * 1000 / timescale;
            if (first < 0 && ms >= startMs) {
                first = i;
            }
            if (ms >= endMs) {
                end = i;
                break;
            }
            time += durations[i];
        }
        if (first < 0 || first >= end) {
            return null;
        }
        if (sync != null && sync.length > 0) {
            // Sync sample numbers count from 1.
            int keyframe = 0;
            for (long s : sync) {
                if (s - 1 <= first) {
                    keyframe = (int) (s - 1);
                }
            }
            first = keyframe;
        }
        return new CroppedTrack(track, first, end);
    }

    private void progress(final PLVideoSaveListener listener, final float percentage) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressUpdate(percentage);
            }
        });
    }
}
