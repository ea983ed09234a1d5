package d.e.a.a;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device identifiers for the game: the Android id, a random id and the OAID.
 */
public class DeviceIds {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The OAID comes from the phone maker's identifier service. A device without one gets an
     * error, which the caller answers with a random id.
     */
    public static void requestOaid(Context context, OaidListener listener) {
        listener.onOAIDGetError(new UnsupportedOperationException("this device offers no OAID"));
    }
}
