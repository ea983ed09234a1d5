/*
 * Stand-in for ShareSDK's QQ platform (Mob's social sharing service, not available here): its name.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
