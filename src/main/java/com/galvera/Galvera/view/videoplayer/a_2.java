package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

/**
 * The editor form: plays a recording session's video file.
 */
public class a_2 extends GalveraGenericVideoPlayerView {
    public a_2(Context context) {
        super(context);
    }
}
