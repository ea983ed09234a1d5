/*
 * Stand-in for ShareSDK's SinaWeibo platform (Mob's social sharing service, not available here): its name.
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
