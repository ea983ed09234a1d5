package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import app.model.Video;

/**
 * The player form: plays a video of the web app in the best quality it has as a file.
 */
public class GalveraVideoPlayerView extends GalveraGenericVideoPlayerView {
    private Video video;

    public GalveraVideoPlayerView(Context context) {
        super(context);
    }

    public void setVideo(Video video) {
        this.video = video;
        String url = null;
        for (Video.VideoQuality quality : new Video.VideoQuality[]{Video.VideoQuality.HIGH, Video.VideoQuality.MEDIUM,
                Video.VideoQuality.LOW, Video.VideoQuality.HLS}) {
            if (url == null) {
                url = video.getFileUrl(quality);
            }
        }
        setVideoPath(url);
    }

    public Video getVideo() {
        return video;
    }
}
