/*
 * Keeps one shared controller that binds to MusicService and sends it playback commands over the
 * IMusicPlayer binder, each as an action code plus a string argument. create must be called first.
 * Binding finishes later in onServiceConnected, which registers mPlayerListener, pushes the JSON
 * playlist given to create and shows a notification if one was requested. Until then each command
 * returns at once and each query returns 0 or false. Events from the service go first to the
 * notification and then to the PlayerEventListener set through setCallback.
 */
package com.elvitro.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.musicplayer.ui.MusicNotification;
import com.elvitro.musicplayer.utils.LogUtil;

public class PlayerControl implements MusicNotification.OnNotificationListener {

    /**
     * Built on the first getInstance call and reused by every later call.
     */
    private static PlayerControl sPlayerControl = null;

    private PlayerControl() {
    }

    public static PlayerControl getInstance() {
        if (sPlayerControl == null) {
            sPlayerControl = new PlayerControl();
        }
        return sPlayerControl;
    }

    private IMusicPlayer mMusicPlayerService;
    private MusicNotification mMusicNotification;
    private PlayerEventListener mPlayerEventListener;
    /**
     * Updated only through onNotificationEvent; play and playWithIndex show the notification only
     * while this is false.
     */
    private Boolean isShowNotification = false;

    private Context mContext;
    private String mJsonData;
    /**
     * Stops create from binding twice; free and unBind clear it so create can bind again.
     */
    private boolean isCreate = false;

    private static boolean linkSuccess;

    /**
     * 创建响应
     */
    public void create(Context context, String jsonData) {
        // A repeat call is ignored entirely, so a new context or new JSON data passed here is
        // dropped.
        if (isCreate) {
            return;
        }
        this.mContext = context;
        this.mJsonData = jsonData;
        Intent intent = new Intent(mContext, MusicService.class);
        // The service is both bound and started, so under Android's rules it can keep running
        // after unbindService until it is stopped.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mContext.startService(intent);
        isCreate = true;
        LogUtil.e("------------- create");
    }

    /**
     * 释放资源
     */
    public void free() {
        // Does nothing unless the service is connected; a notification is cancelled if one has
        // been built. unBind handles teardown without touching the notification.
        if (isCreate && mMusicPlayerService != null) {
            LogUtil.e("------------- free ");
            if (mMusicNotification != null) {
                mMusicNotification.cancelNotification();
            }
            isShowNotification = false;
            mContext.unbindService(mServiceConnection);
            mMusicPlayerService = null;
            isCreate = false;
        }
    }


    public int getCurrentId() {
        if (mMusicPlayerService == null) {
            // Zero is returned both while unbound and when the remote call fails, so callers
            // cannot tell those cases apart from a real id of 0.
            return 0;
        }
        int id = 0;
        try {
            id = getMusicPlayerService().getCurrentId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentId " + id);
        return id;
    }

    /**
     * 获取当前播放的index
     *
     * @return int
     */
    public int getCurrentIndex() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int index = 0;
        try {
            index = getMusicPlayerService().getCurrentIndex();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentIndex " + index);
        return index;
    }

    /**
     * 获取当前时间
     *
     * @return int
     */
    public int getCurrentTimePlayed() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int millis = 0;
        try {
            millis = getMusicPlayerService().getCurrentPosition();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getCurrentTimePlayed " + millis);
        // The service reports milliseconds and integer division truncates, so 61999 ms becomes 61
        // seconds.
        return millis / 1000;
    }

    /**
     * 获取音频时长（秒）
     *
     * @return int
     */
    public int getDuration() {
        if (mMusicPlayerService == null) {
            return 0;
        }
        int millis = 0;
        try {
            millis = getMusicPlayerService().getDuration();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.d("------------- getDuration " + millis);
        // Seconds, truncated in the same way, for example 185400 ms becomes 185.
        return millis / 1000;
    }

    public IMusicPlayer getMusicPlayerService() {
        return mMusicPlayerService;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        if (mMusicPlayerService == null) {
            return false;
        }
        boolean isplaying = false;
        try {
            isplaying = getMusicPlayerService().isPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- isPlaying " + isplaying);
        return isplaying;
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            // Actions that take no parameter get an empty string as their argument.
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_PAUSE, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- pause ");
    }

    /**
     * 播放
     */
    public void play() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_CONTINUE_PLAY, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Playback is requested first, then the notification is shown unless it is already up.
        if (!isShowNotification) {
            showNotification();
        }
        LogUtil.e("------------- play ");
    }

    /**
     * 下一首
     */
    public void playNext() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_NEXT, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- playNext ");
    }

    /**
     * 上一首
     */
    public void playPrevious() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_PREVIOUS, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- playPrevious ");
    }

    /**
     * 指定位置播放
     *
     * @param index
     */
    public void playWithIndex(int index) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            // The index travels as a decimal string, so 3 is sent as "3".
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_PLAY, String.valueOf(index));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!isShowNotification) {
            showNotification();
        }
        LogUtil.e("------------- playWithIndex " + index);
    }

    /**
     * 仅记录日志
     *
     * @param url
     */
    public void playWithUrl(String url) {
        LogUtil.e("------------- playWithUrl " + url);
    }

    /**
     * 跳播
     *
     * @param progress
     */
    public void seek(int progress) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            // The progress is taken in seconds, the unit getCurrentTimePlayed returns, and sent in
            // milliseconds, so 75 becomes "75000".
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_SEEK_PLAY, String.valueOf(progress * 1000));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- seek progress =" + progress);
    }

    /**
     * 设置回调
     *
     * @param playerEventListener
     */
    public void setCallback(PlayerEventListener playerEventListener) {
        this.mPlayerEventListener = playerEventListener;
    }

    public void setList(String jsonStr) {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            // Passes the JSON text to the service as it is. onServiceConnected also calls this
            // with the data given to create.
            getMusicPlayerService().action(MusicService.MUSIC_ACTION_SET_LIST, jsonStr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- setList " + jsonStr);
    }

    /**
     * 修改播放模式
     */
    public void setPlayType(int currentMode) {
        if (mMusicPlayerService == null) {
            return;
        }
        // 将播放模式映射为服务端的动作码
        int type = MusicService.MUSIC_PLAY_MODE_REPEAT;
        // Any mode other than 0, 1 or 2 falls back to repeat, the same as mode 0.
        switch (currentMode) {
            case 0:
                type = MusicService.MUSIC_PLAY_MODE_REPEAT;
                break;
            case 1:
                type = MusicService.MUSIC_PLAY_MODE_RANDOM;
                break;
            case 2:
                type = MusicService.MUSIC_PLAY_MODE_SINGLE;
                break;
            default:
                break;
        }
        try {
            getMusicPlayerService().action(type, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- setPlayType " + currentMode);
    }

    /**
     * 停止
     */
    public void stop() {
        if (mMusicPlayerService == null) {
            return;
        }
        try {
            mMusicPlayerService.action(MusicService.MUSIC_ACTION_STOP, "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LogUtil.e("------------- stop ");
    }

    /**
     * Does the same teardown as free, but leaves the notification and isShowNotification as they
     * are.
     */
    public void unBind() {
        if (isCreate && mMusicPlayerService != null) {
            LogUtil.e("------------- unBind ");
            mContext.unbindService(mServiceConnection);
            mMusicPlayerService = null;
            isCreate = false;
        }
    }

    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface wraps the binder so later calls go through IMusicPlayer.
            mMusicPlayerService = IMusicPlayer.Stub.asInterface(iBinder);
            try {
                // The listener is registered before setList, so events caused by loading the first
                // playlist can reach it.
                mMusicPlayerService.registerListener(mPlayerListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(mJsonData)) {
                setList(mJsonData);
            }
            // needShowNotification is read only here, so setShowNotification affects only the next
            // connection.
            if (needShowNotification) {
                showNotification();
            }
            linkSuccess = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            //服务器端异常销毁之后，重新绑定服务
            Intent intent = new Intent(mContext, MusicService.class);
            // mMusicPlayerService is not cleared here. Calls made before the reconnect reach the
            // dead binder, and the RemoteException each one throws is caught by that method.
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    public void setShowNotification() {
        needShowNotification = true;
    }

    private boolean needShowNotification = false;

    /**
     * No check against isShowNotification is made here, so every call asks the notification to
     * show again.
     */
    public void showNotification() {
        LogUtil.e("showNotification");
        if (mMusicNotification == null) {
            // Built once, with the service proxy current at that time; later calls reuse it.
            mMusicNotification = new MusicNotification(mContext, mMusicPlayerService);
        }
        // Passing this lets the notification report back through onNotificationEvent whether it is
        // shown.
        mMusicNotification.notifyMusic(this);
    }

    /**
     * 监听
     */
    public IMusicPlayerListener mPlayerListener = new IMusicPlayerListener.Stub() {

        @Override
        public void action(int what, Message message) throws RemoteException {
            LogUtil.e("PlayerControl action" + what);
            // The notification sees every event, including codes the switch below ignores.
            if (mMusicNotification != null) {
                mMusicNotification.onAction(what, message);
            }
            switch (what) {
                case MusicService.PLAYER_LISTENER_ACTION_COMPLETION:
                    if (mPlayerEventListener != null) {
                        mPlayerEventListener.OnCompletionCallback();
                    }
                    break;

                case MusicService.PLAYER_LISTENER_ACTION_INDEX_CHANGE:
                    if (mPlayerEventListener != null) {
                        // For index changes, arg1 holds the new index.
                        mPlayerEventListener.OnIndexChangedCallback(message.arg1);
                    }
                    break;

                case MusicService.PLAYER_LISTENER_ACTION_ERROR:
                    if (mPlayerEventListener != null) {
                        // For errors, arg1 is passed as the code and arg2 is turned into a decimal
                        // string as the message.
                        mPlayerEventListener.OnErrorCallback(message.arg1, String.valueOf(message.arg2));
                    }
                    break;

                case MusicService.PLAYER_LISTENER_ACTION_STATE_CHANGE:
                    if (mPlayerEventListener != null) {
                        // For state changes, arg1 holds the new state.
                        mPlayerEventListener.OnStateChangedCallback(message.arg1);
                    }
                    break;
            }
        }
    };

    @Override
    public void onNotificationEvent(boolean isShow) {
        isShowNotification = isShow;
        LogUtil.e("showNotification result=" + isShow);
    }

    /**
     * Goes up on each onActivityStarted and down on each onActivityStopped, so 0 means no started
     * activity remains.
     */
    private int isCurrentRunningForeground;

    public void onActivityStarted(Activity activity) {
        LogUtil.e("onActivityStarted");
        isCurrentRunningForeground++;
    }

    public void onActivityStopped(Activity activity) {
        LogUtil.e("onActivityStopped");
        isCurrentRunningForeground--;
        // Example: two activities started give 2; when the first stops it is 1 and nothing
        // happens; when the second stops it is 0 and the notification is shown.
        if (isCurrentRunningForeground == 0) {
            showNotification();
        }
    }
}
