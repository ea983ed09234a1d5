/*
 * Stand-in for the Qiniu short-video SDK's encode settings (outside SDK, not available here). The
 * composer here joins the clips' samples as they are, without encoding again, so the size is
 * only kept.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLVideoEncodeSetting {
    private int width;
    private int height;

    public PLVideoEncodeSetting(Context context) {
    }

    public PLVideoEncodeSetting setPreferredEncodingSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }
}
