/*
 * Listens for connectivity broadcasts, tells the Unity player activity that the network changed,
 * then toasts the resulting state: disconnected, mobile connected, or Wi-Fi connected with its
 * extra info.
 */
package com.elvitro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvitro.Util.LogG;
import com.elvitro.nursery.R;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.unity.UnityUtil;

public class NetWorkReceiver extends BroadcastReceiver {     

    @Override
    public void onReceive(Context context, Intent intent) {
    	if(intent!=null) {
    		if (TextUtils.equals(intent.getAction(),ConnectivityManager.CONNECTIVITY_ACTION)) {//检查android网络变动
    			LogG.dv("NetWork change");
    		}
    	}
    	// Runs for every broadcast that reaches this receiver, even with a null intent or another
    	// action; only the log above depends on the action.
    	UnityPlayerActivity.netWorkChanged();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);    
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // A null active network is reported as disconnected before the per-type infos are
        // consulted; with an active network but no Wi-Fi info, nothing is toasted or logged.
        if(null == active){
            UnityUtil.toastMsgLong(R.string.network_disconnected);
        } else if(null != wifiNetInfo){
            // A device without a mobile radio has no mobile info.
            if (null != mobNetInfo && mobNetInfo.isConnected()){
                // Mobile is tested before Wi-Fi, so when both report connected only the short
                // mobile toast appears.
                UnityUtil.toastMsg(R.string.mobile_network_connected);
            } else if(wifiNetInfo.isConnected()){
                UnityUtil.toastMsgLong(context.getString(R.string.wifi_network_connected)+"("+wifiNetInfo.getExtraInfo()+")");
            }

            LogG.dv("mobile:"+(null != mobNetInfo && mobNetInfo.isConnected())+"\n wifi:"+wifiNetInfo.isConnected()+
            			"\n active is"+active.getTypeName()+"   "+active.getSubtypeName());
        }
    }
}
