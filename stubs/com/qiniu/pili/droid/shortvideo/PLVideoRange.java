/*
 * Stand-in for the Qiniu short-video SDK's clip range (outside SDK, not available here): a file
 * and a window of it in milliseconds.
 */
package com.qiniu.pili.droid.shortvideo;

public class PLVideoRange {
    private final String videoPath;
    private long startTime;
    private long endTime;

    public PLVideoRange(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
