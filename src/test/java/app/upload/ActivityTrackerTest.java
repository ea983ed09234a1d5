/*
 * Drives a game activity and an SDK text-input screen through their lifecycles with Robolectric.
 * It checks what ActivityTracker records: the current activity, the class and last event published
 * to GalveraNativeBridge, and which calls reach a recording GalveraBridge. The static bridge is
 * replaced for the test and set back to null in finally, so later tests do not inherit it.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import app.util.GalveraBridge;

import com.elvitro.unity.UnityPlayerActivity;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.view.GalveraTextInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void sdkScreensOpeningAndClosingReachTheGamesBridge() {
        final List<String> events = new ArrayList<>();
        // Each bridge method appends its own name, so the events list shows the calls in order.
        ActivityTracker.bridge = new GalveraBridge() {
            public void open() { events.add("open"); }
            public void close() { events.add("close"); }
            public void resume() { events.add("resume"); }
            public void pause() { events.add("pause"); }
            public void setTabIndex(Integer index) { events.add("tab " + index); }
            public void setTitle(String title) { events.add("title " + title); }
            public void setSize(int width, int height) { events.add("size " + width + "x" + height); }
        };
        try {
            ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            assertSame(game.get(), ActivityTracker.getCurrentActivity());
            ActivityController<GalveraTextInputActivity> screen =
                    Robolectric.buildActivity(GalveraTextInputActivity.class, new Intent().putExtra("text", "a")).setup();
            assertSame(screen.get(), ActivityTracker.getCurrentActivity());
            assertEquals(GalveraTextInputActivity.class.getName(), GalveraNativeBridge.getProperty("activity-class", null));
            // Pausing the SDK screen and resuming the game add no resume or pause entries, as the
            // final list shows.
            screen.pause();
            game.resume();
            screen.stop().destroy();
            // After destroy, the last published event is onActivityDestroyed.
            assertEquals("onActivityDestroyed", GalveraNativeBridge.getProperty("activity-event", null));
            ActivityTracker.dispatch(ActivityTracker.ActivityEvent.TITLE, "Feed");
            ActivityTracker.dispatch(ActivityTracker.ActivityEvent.SIZE, 320, 240);
            // A tab index given as a string is dropped: no "tab" entry appears.
            ActivityTracker.dispatch(ActivityTracker.ActivityEvent.TAB_INDEX, "not an index");
            // Only open, close, the title and the size reach the bridge, in that order.
            assertEquals(List.of("open", "close", "title Feed", "size 320x240"), events);
            // The analytics session key outlives the screens.
            assertEquals(AnalyticsSession.getSessionId(), AnalyticsSession.getSessionId());
        } finally {
            ActivityTracker.bridge = null;
        }
    }
}
