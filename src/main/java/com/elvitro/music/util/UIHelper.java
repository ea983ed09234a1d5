/*
 * Static helpers for screen measurement and for sharing to QQ, Qzone, WeChat, WeChat Moments and
 * Sina Weibo through ShareSDK, plus instance helpers that show long bottom toasts. Each share
 * method fills a fresh Platform.ShareParams from the same inputs, falling back to string resources
 * for an empty title or message. It then picks image or webpage mode from whether filePath and
 * appUrl are empty and passes the params to the matching platform. An instance's
 * platformActionListener can be handed to those methods so the result comes back as a toast on the
 * main thread.
 */
package com.elvitro.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvitro.music.IMusicApplication;
import com.elvitro.nursery.R;

import java.util.HashMap;

public class UIHelper {

    /**
     * Cached pixels-per-dp value shared by all callers of dip2px; 0 means not yet read, and it is
     * filled once from the application context.
     */
    public static float density;

    /**
     * Thumbnail image URL attached to webpage shares that carry no image of their own.
     */
    public static final String urlIcon = "http://s.app.example/static/images/download_qr_new.jpg";

    /**
     * Converts dp to whole pixels, rounding to nearest: with density 2.75, 10 dp gives 27.5 + 0.5
     * = 28.0, cast to 28. A negative input is truncated toward zero after the +0.5, so it does not
     * round symmetrically.
     */
    public static int dip2px(float dpValue) {
        Context context = IMusicApplication.getInstance();
        // Reads the density only on the first call, so later changes to display metrics are not
        // picked up here.
        if (density == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 获取当前手机的屏幕密度
     */
    public static float getDensity(Context context) {
        // Read on every call, unlike the cached density field used by dip2px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Measures the default display through WindowManager rather than the resources' metrics;
     * getDefaultDisplay and Display.getMetrics are the deprecated calls this annotation covers.
     */
    @SuppressWarnings("deprecation")
    private static DisplayMetrics getDisplayMetricsInternal(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics come from the default display.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * 获得屏幕高度（像素）
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        return outMetrics.heightPixels;
    }

    /**
     * 获得屏幕高度（dp）
     */
    public static int getScreenHeightLG(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);

        // Divides pixels by density and truncates: 1920 px at density 3.0 gives 640.
        int height = (int) (outMetrics.heightPixels / getDensity(context));
        return height;
    }

    /**
     * 获得屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        return outMetrics.widthPixels;
    }

    /**
     * 获得屏幕宽度（dp）
     */
    public static int getScreenWidthLG(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);

        // Same truncating division as the height: 1080 px at density 2.75 is 392.7, returned as
        // 392.
        int width = (int) (outMetrics.widthPixels / getDensity(context));
        return width;
    }

    /**
     * An empty title falls back to the share_title resource. A non-empty filePath sends an image
     * share, with only the title and no text. Otherwise it sends a webpage share of appUrl with
     * the fixed thumbnail and the message, or the app name as text.
     */
    public static void shareToQQ(Context context, String message, String appUrl, String filePath, String title,
            PlatformActionListener shareListener) {

        Platform.ShareParams sp = new Platform.ShareParams();
        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title));
        } else {
            sp.setTitle(title);
        }

        if (!TextUtils.isEmpty(filePath)) {
            // The case-insensitive "http" prefix also matches "https", so any web address goes to
            // setImageUrl and anything else is treated as a local file path.
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }

            sp.setShareType(Platform.SHARE_IMAGE);
        } else {
            sp.setUrl(appUrl);
            sp.setImageUrl(urlIcon);
            sp.setTitleUrl(appUrl);
            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享

            if (!TextUtils.isEmpty(message)) {
                sp.setText(message);
            } else {
                sp.setText(context.getString(com.mob.guard.R.string.app_name));
            }
        }

        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        // A null listener leaves whatever listener the platform object already has.
        if (shareListener != null) {
            qq.setPlatformActionListener(shareListener);
        }
        // 执行图文分享
        qq.share(sp);
    }

    /**
     * Site name and site URL are always set. Title and text are only filled in webpage mode, so an
     * image share carries neither.
     */
    public static void shareToQzone(Context context, String message, String appUrl, String filePath, String title,
            PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setSite(context.getString(com.mob.guard.R.string.app_name));
        sp.setSiteUrl("http://app.example/");

        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }
            sp.setShareType(Platform.SHARE_IMAGE);
        } else {
            sp.setUrl(appUrl);
            sp.setImageUrl(urlIcon);
            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享
            sp.setTitleUrl(appUrl);
            if (TextUtils.isEmpty(title)) {
                sp.setTitle(context.getString(R.string.share_title));
            } else {
                sp.setTitle(title);
            }

            if (!TextUtils.isEmpty(message)) {
                sp.setText(message);
            } else {
                sp.setText(context.getString(com.mob.guard.R.string.app_name));
            }
        }

        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        if (shareListener != null) {
            qzone.setPlatformActionListener(shareListener);
        }

        // 执行图文分享
        qzone.share(sp);
    }

    /**
     * Title, title link, site URL and text are always set. An image with a link becomes a webpage
     * share using the image as thumbnail, an image alone becomes an image share, and a link alone
     * becomes a webpage share with no thumbnail.
     */
    public static void shareToWechat(Context context, String message, String appUrl, String filePath, String title,
            PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setTitleUrl(appUrl); // 标题的超链接
        sp.setSiteUrl("http://app.example/");

        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title)); // 标题
        } else {
            sp.setTitle(title); // 标题
        }

        if (!TextUtils.isEmpty(message)) {
            sp.setText(message);
        } else {
            sp.setText(context.getString(com.mob.guard.R.string.app_name));
        }

        // When both filePath and appUrl are empty, none of the branches run, so no share type, URL
        // or image is set.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(appUrl)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }
            sp.setUrl(appUrl);

            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享
        } else if (!TextUtils.isEmpty(filePath)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }

            sp.setShareType(Platform.SHARE_IMAGE);
        } else if (!TextUtils.isEmpty(appUrl)) {
            sp.setUrl(appUrl);

            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享
        }

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        if (shareListener != null) {
            wechat.setPlatformActionListener(shareListener);
        }

        // 执行图文分享
        wechat.share(sp);

    }

    /**
     * Follows the same three cases as shareToWechat, except that a link-only share gets the fixed
     * thumbnail.
     */
    public static void shareToWechatMoments(Context context, String message, String appUrl, String filePath,
            String title, PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();

        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title)); // 标题
        } else {
            sp.setTitle(title);
        }

        sp.setTitleUrl(appUrl); // 标题的超链接
        sp.setSiteUrl("http://app.example/");

        if (!TextUtils.isEmpty(message)) {
            sp.setText(message);
            // A non-empty message replaces the title chosen above, so the caller's title is only
            // kept when message is empty.
            sp.setTitle(message);
        } else {
            sp.setText(context.getString(com.mob.guard.R.string.app_name));
        }

        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(appUrl)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }
            sp.setUrl(appUrl);

            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享
        } else if (!TextUtils.isEmpty(filePath)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }

            sp.setShareType(Platform.SHARE_IMAGE);
        } else if (!TextUtils.isEmpty(appUrl)) {
            sp.setUrl(appUrl);
            sp.setImageUrl(urlIcon);

            sp.setShareType(Platform.SHARE_WEBPAGE); // 网页分享
        }

        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        if (shareListener != null) {
            wechatMoments.setPlatformActionListener(shareListener);
        }

        // 执行图文分享
        wechatMoments.share(sp);
    }

    /**
     * The title and the message, or the app name, are always set. The share type is image whether
     * or not an image is supplied.
     */
    public static void shareToWeibo(Context context, String message, String appUrl, String filePath, String title,
            PlatformActionListener shareListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title));
        } else {
            sp.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            sp.setText(message);
        } else {
            sp.setText(context.getString(com.mob.guard.R.string.app_name));
        }

        // When an image is given, the text stays as set above, and appUrl is not used at all.
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.toLowerCase().startsWith("http")) {
                sp.setImageUrl(filePath); // 网络图片的url
            } else {
                sp.setImagePath(filePath);
            }
        } else {
            // 没有图片时把链接附在文字后
            sp.setText((TextUtils.isEmpty(message)
                    ? context.getString(com.mob.guard.R.string.app_name) : message) + (appUrl == null ? "" : appUrl));
        }
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        sp.setShareType(Platform.SHARE_IMAGE);
        weibo.SSOSetting(false);

        if (shareListener != null) {
            weibo.setPlatformActionListener(shareListener);
        }

        // 执行图文分享
        weibo.share(sp);
    }

    /**
     * Looks up the string through the application context, so it works without an Activity. The
     * toast sits 180 px above the bottom edge.
     */
    public void toastMsg(int resId) {
        String msg = IMusicApplication.getInstance().getString(resId);
        Toast toast = Toast.makeText(IMusicApplication.getInstance(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 180);
        toast.show();
    }

    public void toastMsg(String msg) {
        Toast toast = Toast.makeText(IMusicApplication.getInstance(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 180);
        toast.show();
    }

    /**
     * Share callbacks are not assumed to run on the UI thread, so each one posts its toast to the
     * main looper. Cancellation and error show the same share_error message.
     */
    public PlatformActionListener platformActionListener = new PlatformActionListener() {

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_success);
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int action) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_error);
                }
            });
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_error);
                }
            });
        }

    };
}
