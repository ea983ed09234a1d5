package host;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own ResultReceiver shadow answers send() in the receiving object itself, so a
 * receiver that crossed a Parcel (as an extra does between apps' activities) never reaches the
 * original. This one lets the framework's send() run, binder and handler included, as on a
 * device.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Shadow.directlyOn(real, ResultReceiver.class, "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
    }
}
