/*
 * Stand-in for ShareSDK's entry point (Mob's social sharing service, not available here).
 */
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
