/*
 * Checks the application's static device-id helpers. The Android id is read from secure settings,
 * and a random 32-digit hex id is returned when that id is empty.
 */
package com.elvitro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMusicApplicationTest {

    @Test
    public void deviceIdsForTheGame() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMusicApplication);
        // Writing ANDROID_ID into Robolectric's secure settings gives getAndroidId a known value
        // to return.
        Settings.Secure.putString(IMusicApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", IMusicApplication.getAndroidId());
        assertFalse(IMusicApplication.getDeviceInfo().isEmpty());
        // This device offers no OAID, so the error path gives a random id, new each time.
        String first = IMusicApplication.getDevicesId();
        assertEquals(32, first.length());
        // Two calls giving different ids shows that the id is generated on each call, not cached.
        assertNotEquals(first, IMusicApplication.getDevicesId());
    }

    @Test
    public void emptyAndroidIdFallsBackToARandomId() {
        Settings.Secure.putString(IMusicApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String id = IMusicApplication.getAndroidId();
        // The id is passed as the assertion message, so a failing value is printed.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
    }
}
