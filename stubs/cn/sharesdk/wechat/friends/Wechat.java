/*
 * Stand-in for ShareSDK's Wechat platform (Mob's social sharing service, not available here): its name.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
