package host;

import com.elvitro.music.IMusicApplication;
import com.elvitro.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    }

    private void device() {
        System.out.println("getDeviceInfo: " + IMusicApplication.getDeviceInfo());
        System.out.println("getAndroidId: " + IMusicApplication.getAndroidId());
        System.out.println("getDevicesId: " + IMusicApplication.getDevicesId());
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
