/*
 * Stand-in for ShareSDK's QZone platform (Mob's social sharing service, not available here): its name.
 */
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
