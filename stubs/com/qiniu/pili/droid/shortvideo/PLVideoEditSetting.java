/*
 * Stand-in for the Qiniu short-video SDK's edit settings (outside SDK, not available here).
 */
package com.qiniu.pili.droid.shortvideo;

public class PLVideoEditSetting {
    String sourceFilepath;
    String destFilepath;
    private boolean gifPreviewEnabled;

    public PLVideoEditSetting setSourceFilepath(String sourceFilepath) {
        this.sourceFilepath = sourceFilepath;
        return this;
    }

    public PLVideoEditSetting setDestFilepath(String destFilepath) {
        this.destFilepath = destFilepath;
        return this;
    }

    public PLVideoEditSetting setGifPreviewEnabled(boolean gifPreviewEnabled) {
        this.gifPreviewEnabled = gifPreviewEnabled;
        return this;
    }
}
