/*
 * Exercises RecordingSession end to end with Robolectric: saving and restoring from its data file,
 * merging and trimming screen parts, and uploading to a local ApiServer. The upload tests cover a
 * dropped connection, a partial upload from an earlier run, and a merged file that has gone
 * missing. recorded() sets up a game activity, writes two 2-second MP4 parts, saves the session
 * and registers it in MediaRegistry. runUploads drives queued uploads and advances the main looper
 * so retry delays can pass.
 */
package app.video.trim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.upload.GalveraRequest;
import app.upload.UploadCallback;
import app.upload.UploadItem;
import app.upload.UploadSession;
import app.webapp.WebAppConfig;

import com.elvitro.unity.UnityPlayerActivity;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.server.ApiServer;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;

import host.Android;
import host.Mp4Maker;
import host.Wait;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingSessionTest {
    /**
     * The application context is passed to Android.runUploads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A session of two screen parts of 2 s each, as the game records them. */
    private RecordingSession recorded() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        RecordingSession session = new RecordingSession();
        Mp4Maker.make(new File(session.newFilePath(MediaKind.SCREEN)), 2000);
        Mp4Maker.make(new File(session.newFilePath(MediaKind.SCREEN)), 2000);
        // save writes the data file that new RecordingSession(id) later reads back.
        session.save();
        MediaRegistry.projectsByName.put(session.id, session);
        return session;
    }

    private static String fetch(RecordingSession session) {
        final String[] merged = new String[1];
        // Either callback fills merged, so a failure comes back as text instead of leaving the
        // wait hanging.
        session.fetchItem(MediaKind.SCREEN, new MergeCallback() {
            public void onMergeSucceeded(MediaKind kind, String path) { merged[0] = path; }
            public void onMergeFailed(MediaKind kind, Exception error) { merged[0] = "failed " + error; }
        });
        Wait.until(() -> merged[0] != null);
        return merged[0];
    }

    @Test
    public void aSavedSessionIsRestoredFromItsDataFile() throws Exception {
        RecordingSession session = recorded();
        // The metadata is changed after recorded() has saved, so a second save is needed for it to
        // reach the file.
        session.clientMetadata.put("level", 3);
        session.save();
        // Building a session from an id restores it from its data file.
        RecordingSession again = new RecordingSession(session.id);
        assertTrue(again.restored);
        assertEquals(3, again.clientMetadata.getInt("level"));
        assertEquals(session.getFiles(MediaKind.SCREEN), again.getFiles(MediaKind.SCREEN));
        // A session restored at start-up is left over from an earlier run and is discarded.
        assertTrue(again.deleted);
        assertFalse(new File(again.getDirectory()).exists());
    }

    @Test
    public void partsAreMergedAndTrimmedToTheLastAllowedSeconds() throws Exception {
        RecordingSession session = recorded();
        // A cap of 3 seconds against the 4 seconds of recorded parts.
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 3);
        try {
            String path = fetch(session);
            // The last 3 s of the 4 s, cut at key frames: from the one at 1 s to the last, at 3.8 s.
            assertEquals(2800, new PLMediaFile(path).getDurationMs());
            // With the cap set back to 0, a second fetch returns the same path as the trimmed
            // result.
            GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
            assertEquals(path, fetch(session));
            // A callback may ask again for the same kind; each is answered once.
            final List<String> answers = new ArrayList<>();
            session.fetchItem(MediaKind.SCREEN, new MergeCallback() {
                // The nested fetch completes inside the outer callback, so answers holds "first"
                // and then the path.
                public void onMergeSucceeded(MediaKind kind, String merged) { answers.add("first"); answers.add(fetch(session)); }
                public void onMergeFailed(MediaKind kind, Exception error) { answers.add("failed " + error); }
            });
            assertEquals(Arrays.asList("first", path), answers);
        } finally {
            // Resets the cap so later tests start with it at 0.
            GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
        }
    }

    @Test
    public void theRecordingIsUploadedAndResumesAfterADroppedConnection() throws Exception {
        ApiServer server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        try {
            RecordingSession session = recorded();
            session.uploader.fromJson(new JSONObject("{\"status\":\"INTIAL\",\"upload_items\":[{\"status\":\"INTIAL\",\"item_identifier\":\"SCREEN\"}]}"));
            UploadItem item = session.uploader.items.get(0);
            final boolean[] complete = new boolean[1];
            session.uploader.addListener(new UploadCallback() {
                public void onSessionStarted(UploadSession s) { }
                public void onSessionComplete(UploadSession s) { complete[0] = true; }
                public void onItemProgress(UploadItem i) { }
                public void onItemComplete(UploadItem i) { }
                public void onItemFailed(UploadItem i, Exception e) { }
            });
            // The server keeps only the first 1000 bytes before cutting the upload.
            server.cutUploadAt(1000);
            item.queueUpload();
            // While the item is STARTED, the server holds exactly the 1000 bytes sent before the
            // cut.
            runUploads(() -> item.status == UploadSession.UploadStatus.STARTED);
            assertEquals(1000, server.upload(session.id, "screen.mp4").length);
            runUploads(() -> complete[0]);
            // The expected bytes are those of the first file that getFiles lists for SCREEN. After
            // completion, uploadedBytes equals its length and progress is 1.0.
            byte[] sent = Files.readAllBytes(new File(session.getFiles(MediaKind.SCREEN).get(0)).toPath());
            assertArrayEquals(sent, server.upload(session.id, "screen.mp4"));
            assertEquals(sent.length, item.uploadedBytes);
            assertEquals(1.0, session.uploader.getProgress(), 0.0);
            // Progress that arrives after the session was reset has nobody to tell.
            session.uploader.reset();
            // Progress arriving after reset must be handled without throwing.
            item.onProgress(sent.length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRestoredUploadSendsWhatTheServerLacks() throws Exception {
        ApiServer server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        try {
            RecordingSession session = recorded();
            byte[] file = Files.readAllBytes(new File(fetch(session)).toPath());
            // An earlier run sent the first 600 bytes before the app stopped.
            HttpPut put = new HttpPut(GalveraRequest.resolveUrl("/sessions/" + session.id + "/files?identifier=screen.mp4"));
            // Content-Range "bytes 0-599/N" sends the first 600 of N bytes directly, as an earlier
            // run would have left them on the server.
            put.setHeader("Content-Range", "bytes 0-599/" + file.length);
            put.setEntity(new ByteArrayEntity(Arrays.copyOf(file, 600)));
            GalveraRequest.perform(put);
            // The item starts RESUMED. Once it is COMPLETED, the server's copy must equal the
            // whole merged file byte for byte.
            session.uploader.fromJson(new JSONObject("{\"status\":\"RESUMED\",\"upload_items\":[{\"status\":\"RESUMED\",\"item_identifier\":\"SCREEN\"}]}"));
            UploadItem item = session.uploader.items.get(0);
            item.queueUpload();
            runUploads(() -> item.status == UploadSession.UploadStatus.COMPLETED);
            assertArrayEquals(file, server.upload(session.id, "screen.mp4"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUploadWhoseFileIsMissingFailsAfterItsRetries() throws Exception {
        ApiServer server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        try {
            RecordingSession session = recorded();
            // The merged file is deleted before the upload starts.
            assertTrue(new File(fetch(session)).delete());
            session.uploader.fromJson(new JSONObject("{\"status\":\"INTIAL\",\"upload_items\":[{\"status\":\"INTIAL\",\"item_identifier\":\"SCREEN\"}]}"));
            UploadItem item = session.uploader.items.get(0);
            item.queueUpload();
            runUploads(() -> session.uploadError != null);
            assertEquals(UploadSession.UploadStatus.FAILED, item.status);
            // The item ends FAILED after 6 counted failures, and the session records an upload
            // error.
            assertEquals(6, item.failureCount);
        } finally {
            server.stop();
        }
    }

    /** Runs the uploads handed to the service while time passes for the item's retries. */
    private void runUploads(java.util.function.BooleanSupplier done) {
        // Each round runs the uploads handed to the service, then idles the main looper for 100 ms
        // of simulated time so delayed retries fire, until done holds.
        Wait.until(() -> {
            Android.runUploads(app);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }
}
