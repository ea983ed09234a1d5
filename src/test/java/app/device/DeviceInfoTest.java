/*
 * Checks DeviceInfo's screen measurements on Robolectric's default phone and on a large landscape
 * tablet configuration. Before each test, the cached metrics are cleared and a new activity is
 * made current.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.upload.ActivityTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Before
    public void aScreenInFront() {
        DeviceInfo.displayMetrics = null; // as in a new process, measured from this device's screen
        ActivityTracker.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void aPhoneIsMeasuredToTheFractionOfAnInchAndIsSmall() {
        // Robolectric's phone: 320 x 470 px at 160 dpi.
        assertEquals(Math.hypot(2, 470 / 160.0), DeviceInfo.getScreenDiagonal(), 0.001);
        // The diagonal asserted above is hypot(320/160, 470/160) = hypot(2, 2.9375), about 3.55
        // inches.
        assertFalse(DeviceInfo.isTablet());
        assertTrue(DeviceInfo.isSmallDevice());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aTabletIsNoSmallDevice() {
        // The xlarge qualifier at 1280x800 dp, mdpi, makes the screen a tablet.
        assertTrue(DeviceInfo.isTablet());
        assertFalse(DeviceInfo.isSmallDevice());
    }
}
