/*
 * Stand-in for ShareSDK's WechatMoments platform (Mob's social sharing service, not available here): its name.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
