package app.social.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog shown over the social screen.
 */
public class SocialDialog extends Dialog {
    public SocialDialog(Context context) {
        super(context);
    }
}
