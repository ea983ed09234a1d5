/*
 * Stand-in for ShareSDK's Platform (Mob's social sharing service, not available here). share()
 * reaches no social network: off the caller's thread, as the service does, it reports to the
 * listener what it was asked to share, or an error when the params hold nothing to share.
 * Weibo takes a text share whatever the share type says.
 */
package cn.sharesdk.framework;

import android.text.TextUtils;

import cn.sharesdk.sina.weibo.SinaWeibo;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
        ssoDisabled = disable;
    }

    public void share(final ShareParams params) {
        final PlatformActionListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (params.hasContent() || SinaWeibo.NAME.equals(name) && params.filled("text")) {
                    HashMap<String, Object> result = new HashMap<>(params.values);
                    result.put("platform", name);
                    target.onComplete(Platform.this, ACTION_SHARE, result);
                } else {
                    target.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("nothing to share on " + name));
                }
            }
        }, "share-" + name).start();
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        public void setTitle(String title) { values.put("title", title); }

        public void setText(String text) { values.put("text", text); }

        public void setImageUrl(String imageUrl) { values.put("imageUrl", imageUrl); }

        public void setImagePath(String imagePath) { values.put("imagePath", imagePath); }

        public void setUrl(String url) { values.put("url", url); }

        public void setTitleUrl(String titleUrl) { values.put("titleUrl", titleUrl); }

        public void setSite(String site) { values.put("site", site); }

        public void setSiteUrl(String siteUrl) { values.put("siteUrl", siteUrl); }

        public void setShareType(int shareType) { values.put("shareType", shareType); }

        /** An image share needs an image, a web page share a link, any other share some text. */
        boolean hasContent() {
            Object type = values.get("shareType");
            if (Integer.valueOf(SHARE_IMAGE).equals(type)) {
                return filled("imagePath") || filled("imageUrl");
            }
            if (Integer.valueOf(SHARE_WEBPAGE).equals(type)) {
                return filled("url");
            }
            return filled("text");
        }

        private boolean filled(String key) {
            return !TextUtils.isEmpty((String) values.get(key));
        }
    }
}
