package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

/**
 * The editor form: plays a recording session's video file.
 */
public class GalveraVideoEditorView extends GalveraGenericVideoPlayerView {
    public GalveraVideoEditorView(Context context) {
        super(context);
    }
}
