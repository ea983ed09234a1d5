/*
 * Entry activity that WeChat requests land on through WechatHandlerActivity. A get-message request
 * starts this app's own launch intent. A show-message request toasts the extInfo text when its
 * media object is a WXAppExtendObject, and does nothing for null or other kinds.
 */
package com.elvitro.music.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // The launch intent is looked up by this package's own name, so the app's main launcher
        // activity is started.
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage Msg) {
        if (Msg != null) {
            WXMediaMessage.IMediaObject mediaObject = Msg.mediaObject;
            // Other media types, or a message without a media object, are ignored without
            // feedback.
            if (mediaObject != null && mediaObject instanceof WXAppExtendObject) {
                Toast.makeText(this, ((WXAppExtendObject) mediaObject).extInfo, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
