package host;

import android.os.Environment;

import com.elvitro.music.IMusicApplication;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.xlogger.CrashHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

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
