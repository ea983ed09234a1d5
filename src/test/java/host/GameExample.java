package host;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.baidu.aip.asrwakeup3.core.recog.ASRManager;
import com.elvitro.music.IMusicApplication;
import com.elvitro.musicplayer.PlayerControl;
import com.elvitro.musicplayer.PlayerEventListener;
import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.shortvideo.ShortVideoComposeManager;
import com.elvitro.shortvideo.inter.ComposeProgressListener;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.xlogger.CrashHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The game's part: calls the app's facades the way the game's scripts would and prints what came
 * back. -Dpart=name runs one part; -Dinput=text is the input where a part takes one.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private final String input = System.getProperty("input", "{\"from\":\"game\"}");

    @Test
    public void run() throws Exception {
        String part = System.getProperty("part", "");
        UnityPlayerActivity host = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        if (part.isEmpty() || part.equals("device")) device();
        if (part.isEmpty() || part.equals("bridge")) bridge(host);
        if (part.isEmpty() || part.equals("crash")) crash(host);
        if (part.isEmpty() || part.equals("music")) music(host);
        if (part.isEmpty() || part.equals("asr")) asr(host);
        if (part.isEmpty() || part.equals("compose")) compose(host);
    }

    /** Inserts two clips (MP4s made here) into a main video, then asks with no clips at all. */
    private void compose(UnityPlayerActivity host) throws Exception {
        File dir = host.getExternalCacheDir();
        JSONArray videos = new JSONArray()
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "main.mp4"), 6000).getPath()))
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "clip1.mp4"), 1200).getPath()).put("startTime", 1000))
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "clip2.mp4"), 800).getPath()).put("startTime", 4000));
        final String[] done = new String[1];
        ShortVideoComposeManager composer = new ShortVideoComposeManager(host, new ComposeProgressListener() {
            public void onComposeProgress(int progress) { System.out.println("progress " + progress); }
            public void onComposeSuccess(String path) { done[0] = path; }
            public void onComposeFailed(String reason) { done[0] = "failed: " + reason; }
        });
        String json = new JSONObject().put("videoPathArr", videos).toString();
        System.out.println("composeVideo " + json);
        composer.composeVideo(json);
        for (int wait = 0; wait < 300 && done[0] == null; wait++) run(10);
        System.out.println("result: " + done[0] + ", " + new PLMediaFile(done[0]).getDurationMs() + " ms");
        try {
            composer.composeVideo(new JSONObject().put("videoPathArr", new JSONArray().put(videos.get(0))).toString());
        } catch (RuntimeException e) {
            System.out.println("no clips: " + e);
        }
    }

    /** Hands sung audio to ASRManager (here its text stands for the PCM) and prints each result. */
    private void asr(UnityPlayerActivity host) throws Exception {
        ASRManager asr = ASRManager.getInstance();
        asr.create(host);
        final String[] result = new String[1];
        asr.setOnRecognizeFinish(json -> result[0] = json);
        String[] takes = System.getProperty("input") != null ? new String[]{input} : new String[]{"哆来咪", "小星星亮晶晶", ""};
        for (int i = 0; i < takes.length; i++) {
            result[0] = null;
            asr.setData(takes[i].getBytes("UTF-8"), i);
            asr.start(i);
            for (int wait = 0; wait < 200 && result[0] == null; wait++) run(10);
            System.out.println("\"" + takes[i] + "\" -> " + result[0]);
        }
        asr.destroy();
    }

    /** Lets Robolectric's looper run the app's main thread for a while. */
    private static void run(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(millis);
    }

    /** Plays three songs (files made here) through PlayerControl and prints its events. */
    private void music(UnityPlayerActivity host) throws Exception {
        // Android's part: MusicService runs and binds, and the decoder knows each file's length.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Shadows.shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, MusicService.class), service.onBind(null));
        JSONArray songs = new JSONArray();
        for (int i = 0; i < 3; i++) {
            File file = new File(host.getCacheDir(), "song" + i + ".mp3");
            new FileOutputStream(file).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            songs.put(new JSONObject().put("id", 100 + i).put("title", "Song " + i).put("url", file.getPath()));
        }
        PlayerControl player = PlayerControl.getInstance();
        player.setCallback(new PlayerEventListener() {
            public void OnCompletionCallback() { System.out.println("  event: completion"); }
            public void OnIndexChangedCallback(int index) { System.out.println("  event: index " + index); }
            public void OnErrorCallback(int what, String extra) { System.out.println("  event: error " + what + " " + extra); }
            public void OnStateChangedCallback(int state) { System.out.println("  event: state " + state); }
        });
        player.create(host, songs.toString());
        run(0);
        System.out.println("play");
        player.play();
        run(1000);
        System.out.println("  playing " + player.isPlaying() + ", id " + player.getCurrentId() + ", " + player.getCurrentTimePlayed() + "/" + player.getDuration() + " s");
        System.out.println("next");
        player.playNext();
        run(100);
        System.out.println("seek 3");
        player.seek(3);
        run(100);
        System.out.println("  index " + player.getCurrentIndex() + ", " + player.getCurrentTimePlayed() + "/" + player.getDuration() + " s");
        System.out.println("pause");
        player.pause();
        System.out.println("play index 5 of 3");
        player.playWithIndex(5);
        run(100);
        System.out.println("  playing " + player.isPlaying() + ", id " + player.getCurrentId());
        System.out.println("the app goes to the background");
        player.onActivityStarted(host);
        player.onActivityStopped(host);
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : Shadows.shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getString("android.title"));
        }
        player.free();
    }

    private void device() {
        System.out.println("getDeviceInfo: " + IMusicApplication.getDeviceInfo());
        System.out.println("getAndroidId: " + IMusicApplication.getAndroidId());
        System.out.println("getDevicesId: " + IMusicApplication.getDevicesId());
    }

    /** Starts the crash log, crashes a game thread and prints the log. */
    private void crash(UnityPlayerActivity host) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        String dir = System.getProperty("logPath", host.getExternalFilesDir("game_logs") + "/");
        CrashHandler.GetInstance().S_Init((msg, level, detail) -> System.out.println("crash callback: " + msg), dir);
        Thread game = new Thread(() -> {
            throw new IllegalStateException(input);
        }, "game");
        game.start();
        game.join();
        Thread.setDefaultUncaughtExceptionHandler(before);
        File log = new File(dir, "crash.trace.txt");
        System.out.println(log + ":\n" + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    private void bridge(UnityPlayerActivity host) {
        host.openUnity(input);
        UnityPlayerActivity.payResultToUnity(input);
        UnityPlayerActivity.h5payResultToUnity(input);
        UnityPlayerActivity.payFeedbackToUnity(input);
        UnityPlayerActivity.netWorkChanged();
        System.out.println("the game received " + UnityPlayer.sentMessages.size() + " messages");
    }
}
