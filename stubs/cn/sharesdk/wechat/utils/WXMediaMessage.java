/*
 * Stand-in for ShareSDK's WeChat message (Mob's social sharing service, not available here).
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
