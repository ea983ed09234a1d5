/*
 * Posts and refreshes a single notification under a fixed id that shows the current song's title
 * and artist from the player, opens the app's launch screen when tapped, and stays ongoing only
 * while the player is playing. notifyMusic decides whether it is shown at all, onAction redraws it
 * after player events only while it is shown, and cancelNotification removes it and stops those
 * redraws.
 */
package com.elvitro.musicplayer.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;

import com.elvitro.musicplayer.IMusicPlayer;
import com.elvitro.musicplayer.bean.SongItemBean;
import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.musicplayer.utils.LogUtil;
import com.elvitro.nursery.R;

/**
 * The notification of the song being played, kept current from the player's events.
 */
public class MusicNotification {
    public static final int NOTIFICATION_ID = 3000;
    private static final String CHANNEL_ID = "music";

    private final Context mContext;
    private final IMusicPlayer mMusicPlayer;
    private final NotificationManager mManager;
    private boolean isShown;

    public interface OnNotificationListener {
        void onNotificationEvent(boolean isShow);
    }

    public MusicNotification(Context context, IMusicPlayer musicPlayer) {
        mContext = context.getApplicationContext();
        mMusicPlayer = musicPlayer;
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the low importance keeps the notification from
        // making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void notifyMusic(OnNotificationListener listener) {
        // When the user has turned notifications off, nothing is posted and isShown stays false,
        // so later onAction calls post nothing either; the listener hears the outcome both ways
        // and must not be null.
        isShown = mManager.areNotificationsEnabled();
        if (isShown) {
            mManager.notify(NOTIFICATION_ID, build());
        }
        listener.onNotificationEvent(isShown);
    }

    public void cancelNotification() {
        mManager.cancel(NOTIFICATION_ID);
        // Cleared so that a player event arriving after cancel does not bring the notification
        // back.
        isShown = false;
    }

    /**
     * what and msg are ignored; every event rebuilds the whole notification from the player's
     * current state.
     */
    public void onAction(int what, Message msg) {
        if (isShown) {
            mManager.notify(NOTIFICATION_ID, build());
        }
    }

    private Notification build() {
        String title = mContext.getString(R.string.app_name);
        String text = "";
        boolean playing = false;
        // A null player or a failed remote call leaves the app name as title, empty text and a
        // notification that can be swiped away.
        if (mMusicPlayer != null) {
            try {
                SongItemBean song = mMusicPlayer.getCurrentSongInfo();
                if (song != null) {
                    title = song.title;
                    text = song.artist;
                }
                playing = mMusicPlayer.getCurrentAction() == MusicService.MUSIC_ACTION_PLAY;
            } catch (RemoteException e) {
                LogUtil.e("notification", e);
            }
        }
        Intent open = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
