/*
 * Turns a URL share or an image share into one call to the UIHelper method for the chosen platform
 * code, passing the listener through unchanged.
 */
package com.elvitro.Util;

import android.app.Activity;

import cn.sharesdk.framework.PlatformActionListener;

import com.elvitro.music.util.UIHelper;

/**
 * Shares by ShareSDK platform code: 1 Weibo, 6 QZone, 22 WeChat, 23 WeChat Moments, 24 QQ.
 * Other codes share nothing.
 */
public class ShareUtils {

    public static void ShareUrl(String url, String title, int shareType, Activity context, PlatformActionListener listener) {
        // The title serves as both the message and the title; no image is sent.
        share(shareType, context, title, url, null, title, listener);
    }

    public static void ShareImage(String pathOrUrl, int shareType, Activity context, PlatformActionListener listener) {
        // Only the image path or URL is sent; message, URL and title stay null.
        share(shareType, context, null, null, pathOrUrl, null, listener);
    }

    private static void share(int shareType, Activity context, String message, String url, String image, String title,
            PlatformActionListener listener) {
        switch (shareType) {
            case 1:
                UIHelper.shareToWeibo(context, message, url, image, title, listener);
                break;
            case 6:
                UIHelper.shareToQzone(context, message, url, image, title, listener);
                break;
            case 22:
                UIHelper.shareToWechat(context, message, url, image, title, listener);
                break;
            case 23:
                UIHelper.shareToWechatMoments(context, message, url, image, title, listener);
                break;
            case 24:
                UIHelper.shareToQQ(context, message, url, image, title, listener);
                break;
            // An unlisted code calls no platform, so the listener never hears back.
            default:
                break;
        }
    }
}
