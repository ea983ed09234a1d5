/*
 * Stand-in for ShareSDK's WeChat callback screen (Mob's social sharing service, not available
 * here). WeChat starts it with the request in the intent: "_wxapi_command_type" 3 asks the app for
 * a message, 4 shows one; "_wxappextendobject_extInfo", when present, is the message's app
 * extension info. It hands the request on and closes.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage message = new WXMediaMessage();
        String extInfo = getIntent().getStringExtra("_wxappextendobject_extInfo");
        if (extInfo != null) {
            WXAppExtendObject object = new WXAppExtendObject();
            object.extInfo = extInfo;
            message.mediaObject = object;
        }
        int command = getIntent().getIntExtra("_wxapi_command_type", 0);
        if (command == COMMAND_GETMESSAGE_FROM_WX) {
            onGetMessageFromWXReq(message);
        } else if (command == COMMAND_SHOWMESSAGE_FROM_WX) {
            onShowMessageFromWXReq(message);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
