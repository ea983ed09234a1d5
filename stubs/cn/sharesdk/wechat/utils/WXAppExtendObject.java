/*
 * Stand-in for ShareSDK's WeChat app-extension object (Mob's social sharing service, not
 * available here).
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
