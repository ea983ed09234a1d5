/*
 * Tests the video composer that inserts short clips into a main video at given times. composeVideo
 * takes JSON whose first videoPathArr entry is the main video; each later entry adds a clip with a
 * startTime in milliseconds. Progress, success and failure all arrive through
 * ComposeProgressListener. compose lays main-video windows between the inserts in a model, and the
 * last test checks that layout on its own, without any video files.
 */
package com.elvitro.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvitro.shortvideo.inter.ComposeProgressListener;
import com.elvitro.shortvideo.model.ComposeVideoModel;
import com.elvitro.shortvideo.model.VideoFragmentModel;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;

import host.Mp4Maker;
import host.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoComposeManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * One slot holds either the success path or "failed: " plus the reason, so a test can wait on
     * either outcome.
     */
    private final String[] outcome = new String[1];

    private ShortVideoComposeManager manager() {
        return new ShortVideoComposeManager(app, new ComposeProgressListener() {
            public void onComposeProgress(int p) { progress.add(p); }
            public void onComposeSuccess(String path) { outcome[0] = path; }
            public void onComposeFailed(String reason) { outcome[0] = "failed: " + reason; }
        });
    }

    @Test
    public void clipsAreInsertedIntoTheMainVideo() throws Exception {
        File dir = app.getExternalCacheDir();
        // Real MP4 files of 4000, 1000 and 600 ms are written so PLMediaFile can read the result's
        // duration.
        String main = Mp4Maker.make(new File(dir, "main.mp4"), 4000).getPath();
        String clip1 = Mp4Maker.make(new File(dir, "clip1.mp4"), 1000).getPath();
        String clip2 = Mp4Maker.make(new File(dir, "clip2.mp4"), 600).getPath();
        JSONArray videos = new JSONArray()
                .put(new JSONObject().put("videoPath", main))
                .put(new JSONObject().put("videoPath", clip1).put("startTime", 1000))
                .put(new JSONObject().put("videoPath", clip2).put("startTime", 2400.5));
        manager().composeVideo(new JSONObject().put("videoPathArr", videos).toString());
        Wait.until(() -> outcome[0] != null);
        // Main 0-1000, clip1 (1000 ms), main 2000-2400, clip2 (600 ms), main 3000-4000.
        assertEquals(4000, new PLMediaFile(outcome[0]).getDurationMs());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress must rise strictly at every step, so a repeated value fails the test.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
    }

    @Test
    public void aRequestWithNoClipsFails() throws Exception {
        String main = Mp4Maker.make(new File(app.getExternalCacheDir(), "main.mp4"), 1000).getPath();
        JSONArray videos = new JSONArray().put(new JSONObject().put("videoPath", main));
        manager().composeVideo(new JSONObject().put("videoPathArr", videos).toString());
        // Rejecting the request with no clips happens before composeVideo returns, since the check
        // does not wait.
        assertTrue(outcome[0], outcome[0].startsWith("failed: "));
    }

    @Test
    public void composeLaysMainWindowsBetweenTheInserts() {
        ComposeVideoModel model = new ComposeVideoModel();
        model.mainVideoPath = "main.mp4";
        model.mainVideoDuration = 50000;
        model.fragmentModelList = new ArrayList<>();
        model.fragmentModelList.add(new VideoFragmentModel(0, 6000, 0, "a.mp4", false));
        model.fragmentModelList.add(new VideoFragmentModel(6000, 16000, 0, "b.mp4", false));
        model.fragmentModelList.add(new VideoFragmentModel(20000, 50000, 0, "c.mp4", false));
        // compose rewrites fragmentModelList in place, adding the main-video windows between the
        // inserts.
        manager().compose(model);
        StringBuilder timeline = new StringBuilder();
        for (VideoFragmentModel f : model.fragmentModelList) {
            timeline.append(f.videoPath).append(' ').append(f.startTime).append('-').append(f.endTime).append(", ");
        }
        // No leading window (the first insert starts at 0), an empty one where inserts touch,
        // none after an insert that ends the video.
        assertEquals("a.mp4 0-6000, main.mp4 6000-6000, b.mp4 6000-16000, main.mp4 16000-20000, c.mp4 20000-50000, ",
                timeline.toString());
        // compose also sets the temporary output path, which ends in composeTmp.mp4.
        assertTrue(model.composeVideoTmpPath.endsWith("composeTmp.mp4"));
    }
}
