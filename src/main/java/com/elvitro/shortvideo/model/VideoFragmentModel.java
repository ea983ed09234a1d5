package com.elvitro.shortvideo.model;

/**
 * One piece of the composed video: a window of the main video, or a clip inserted from
 * startTime to endTime (milliseconds on the main video's timeline).
 */
public class VideoFragmentModel {
    public long startTime;
    public long endTime;
    /** The fragment's kind; every caller passes 0. */
    public int type;
    public String videoPath;
    public boolean isMainFragment;

    public VideoFragmentModel() {
    }

    public VideoFragmentModel(long startTime, long endTime, int type, String videoPath, boolean isMainFragment) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.videoPath = videoPath;
        this.isMainFragment = isMainFragment;
    }
}
