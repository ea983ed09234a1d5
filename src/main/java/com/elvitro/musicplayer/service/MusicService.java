/*
 * An Android bound service that plays a list of songs through one reused MediaPlayer, which
 * clients drive over an AIDL binder. A client sends action() a code and a string payload: a JSON
 * song list, a list index or a seek time. The service loads the song's url with prepareAsync and
 * starts it in onPrepared. Shared state lives in the static MUSIC_CURRENT_ACTION and
 * MUSIC_CURRENT_MODE and in the instance's currentPosition and isPrepared, which binder calls,
 * player callbacks and audio-focus changes all read and write. Changes go to registered listeners
 * through sendMessage as a listener code plus a Message, and when a song completes, the mode picks
 * the next one.
 */
package com.elvitro.musicplayer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvitro.musicplayer.IMusicPlayer;
import com.elvitro.musicplayer.IMusicPlayerListener;
import com.elvitro.musicplayer.bean.SongItemBean;
import com.elvitro.musicplayer.utils.GsonHelper;
import com.elvitro.musicplayer.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

public class MusicService extends Service implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Play modes; action() also accepts these three values as codes to switch mode.
     */
    public static final int MUSIC_PLAY_MODE_RANDOM = 2001;
    public static final int MUSIC_PLAY_MODE_REPEAT = 2002;
    public static final int MUSIC_PLAY_MODE_SINGLE = 2003;
    /**
     * Being static, it is shared by every instance in the process, and onCreate does not reset it.
     */
    public static int MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_REPEAT;

    /**
     * Holds MUSIC_ACTION_PLAY, PAUSE or STOP once something has played; -1 means nothing has
     * started yet, and continuePlaySong treats -1 like STOP.
     */
    public static int MUSIC_CURRENT_ACTION = -1;
    public static final int PLAYER_LISTENER_ACTION_NORMAL = 1001;
    public static final int PLAYER_LISTENER_ACTION_DANGER = 1005;

    public static final int MUSIC_ACTION_PLAY = 255; //play music
    public static final int MUSIC_ACTION_NEXT = 257; //next  music
    public static final int MUSIC_ACTION_PREVIOUS = 256; //previous  music
    public static final int MUSIC_ACTION_MUTE = 258;  //mute music
    public static final int MUSIC_ACTION_PAUSE = 259; //pause music
    public static final int MUSIC_ACTION_STOP = 260;  //stop music

    public static final int MUSIC_ACTION_SEEK_PLAY = 270;
    public static final int MUSIC_ACTION_CONTINUE_PLAY = 280;
    public static final int MUSIC_ACTION_SET_LIST = 290;
    /**
     * Listener codes, passed as the first argument of IMusicPlayerListener.action; the Message's
     * what and args carry the details.
     */
    public static final int PLAYER_LISTENER_ACTION_COMPLETION = 3001;
    public static final int PLAYER_LISTENER_ACTION_ERROR = 3002;
    public static final int PLAYER_LISTENER_ACTION_STATE_CHANGE = 3003;
    public static final int PLAYER_LISTENER_ACTION_INDEX_CHANGE = 3004;
    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    /**
     * RemoteCallbackList drops a client's callback when that client's process dies, so dead
     * listeners need no manual cleanup.
     */
    private RemoteCallbackList<IMusicPlayerListener> mListenerList = new RemoteCallbackList<>();
    /**
     * Starts empty and is replaced wholesale by setListData.
     */
    private ArrayList<SongItemBean> mSongList = new ArrayList<>();
    /**
     * Index into mSongList; play() proceeds only when it is below the list size.
     */
    private int currentPosition;
    /**
     * Set in onPrepared and cleared when a new song is loaded; until then getDuration and
     * getCurrentPosition return 0.
     */
    private boolean isPrepared;

    /**
     * Focus is requested once, in onCreate, with this object as the listener.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        LogUtil.e("onAudioFocusChange: " + focusChange + "  mMediaPlayer = " + mMediaPlayer);

        // onDestroy releases the player and sets it to null, so later focus changes must not touch
        // it.
        if (mMediaPlayer == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A transient loss pauses the player but leaves MUSIC_CURRENT_ACTION at PLAY, so
                // regaining focus resumes it; full volume also undoes a duck to 0.1.
                if (MUSIC_CURRENT_ACTION == MUSIC_ACTION_PLAY) {
                    mMediaPlayer.start();
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    onStartPlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // stopSong sets STOP only if the player was actually playing.
                stopSong();
                // Back to Idle, so the next play can set a new source on the same player.
                mMediaPlayer.reset();
                isPrepared = false;
                break;

            // MUSIC_CURRENT_ACTION is left unchanged here so that the GAIN case can restart
            // playback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    onPausePlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer.isPlaying()) {
                    // Ducks to 10% volume; the GAIN case restores 1.0.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private class MusicPlayerImpl extends IMusicPlayer.Stub {
        @Override
        public int getCurrentId() throws RemoteException {

            // The size check covers an empty list, for which -1 is returned.
            if (mSongList != null && mSongList.size() > currentPosition) {
                return mSongList.get(currentPosition).id;
            }

            return -1;
        }

        @Override
        public SongItemBean getCurrentSongInfo() throws RemoteException {
            if (mSongList != null && currentPosition < mSongList.size()) {
                return mSongList.get(currentPosition);
            }

            return null;
        }

        @Override
        public int getCurrentAction() throws RemoteException {
            return MUSIC_CURRENT_ACTION;
        }

        @Override
        public int getCurrentIndex() throws RemoteException {
            return currentPosition;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            // True from the moment playSong queues a song, including while it is still preparing,
            // until it is paused or stopped.
            return MUSIC_CURRENT_ACTION == MUSIC_ACTION_PLAY;
        }

        @Override
        public int getDuration() throws RemoteException {
            if (mMediaPlayer != null && isPrepared)
                return mMediaPlayer.getDuration();
            return 0;
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            if (mMediaPlayer != null && isPrepared)
                return mMediaPlayer.getCurrentPosition();
            return 0;
        }

        @Override
        public void action(int action, String data) throws RemoteException {
            // The data string means different things per action: a list index for PLAY,
            // milliseconds for SEEK_PLAY, JSON for SET_LIST; other actions ignore it. A
            // non-numeric string makes parseInt throw NumberFormatException.
            switch (action) {
                case MUSIC_ACTION_PLAY:
                    onActionPlay(Integer.parseInt(data));
                    onPlayIndexChange();
                    // State codes sent to listeners here are 0 for playing, 1 for paused and 2 for
                    // seeked.
                    onPlayStateChange(0);
                    break;
                case MUSIC_ACTION_NEXT:

                    // In random mode, both next and previous pick a random index instead of
                    // stepping.
                    if (MUSIC_CURRENT_MODE == MUSIC_PLAY_MODE_RANDOM){
                        randomPlay();
                    } else {
                        nextSong();
                    }


                    onPlayIndexChange();
                    break;
                case MUSIC_ACTION_PREVIOUS:
                    if (MUSIC_CURRENT_MODE == MUSIC_PLAY_MODE_RANDOM){
                        randomPlay();
                    } else {
                        previousSong();
                    }
                    onPlayIndexChange();
                    break;
                case MUSIC_ACTION_MUTE:
                    // Only the focus GAIN path sets the volume back to 1.0.
                    mMediaPlayer.setVolume(0, 0);
                    break;
                case MUSIC_ACTION_PAUSE:
                    pauseSong();
                    onPlayStateChange(1);
                    break;
                case MUSIC_ACTION_STOP:
                    // Unlike pause, stop sends no state-change notification.
                    stopSong();
                    break;
                case MUSIC_ACTION_SEEK_PLAY:
                    seekPlaySong(Integer.parseInt(data));
                    onPlayStateChange(2);
                    break;
                case MUSIC_ACTION_CONTINUE_PLAY:
                    continuePlaySong();
                    onPlayStateChange(0);
                    break;
                case MUSIC_ACTION_SET_LIST:
                    setListData(data);
                    break;
                // The mode codes share this switch with the action codes, so a mode change arrives
                // as an action.
                case MUSIC_PLAY_MODE_RANDOM:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_RANDOM;
                    break;
                case MUSIC_PLAY_MODE_REPEAT:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_REPEAT;
                    break;
                case MUSIC_PLAY_MODE_SINGLE:
                    MUSIC_CURRENT_MODE = MUSIC_PLAY_MODE_SINGLE;
                    break;
            }
        }

        @Override
        public void registerListener(IMusicPlayerListener listener) throws RemoteException {
            // Null listeners are ignored on both register and unregister.
            if (listener != null) {
                mListenerList.register(listener);
            }
        }

        @Override
        public void unregisterListener(IMusicPlayerListener listener) throws RemoteException {
            if (listener != null) {
                mListenerList.unregister(listener);
            }
        }
    }

    /**
     * Chooses what plays after a completion. For example, with 3 songs at index 2, REPEAT wraps to
     * index 0, SINGLE replays index 2, and RANDOM may land on any index, including 2.
     */
    private void modePlay(){
        switch (MUSIC_CURRENT_MODE){
            case MUSIC_PLAY_MODE_RANDOM:
                randomPlay();
                break;
            case MUSIC_PLAY_MODE_REPEAT:
                nextSong();
                onPlayIndexChange();
                break;
            case MUSIC_PLAY_MODE_SINGLE:
                play();
                break;
        }
    }

    /**
     * An out-of-range index makes play() do nothing, but the caller in action() still sends index
     * and state notifications.
     */
    private void onActionPlay(int position) {
        currentPosition = position;
        play();
    }

    /**
     * Listeners hear the start before the source is even loaded.
     */
    private void play() {
        if (mSongList != null && currentPosition < mSongList.size()) {
            SongItemBean item = mSongList.get(currentPosition);
            onStartPlay();
            playSong(item.url);
        }
    }

    /**
     * Wraps past the end: with 3 songs, index 2 goes to 3 and then resets to 0. With an empty
     * list, the index becomes 0 and play() does nothing.
     */
    private void nextSong() {
        currentPosition++;
        if (currentPosition >= mSongList.size()) {
            currentPosition = 0;
        }
        play();
    }

    /**
     * With 3 songs at index 0, this wraps to index 2; with an empty list, the index stays put and
     * play() does nothing.
     */
    private void previousSong() {
        if (currentPosition > 0) {
            currentPosition--;
        } else if (!mSongList.isEmpty()) {
            // wrap around to the last song
            currentPosition = mSongList.size() - 1;
        }
        play();
    }

    private void randomPlay() {
        if (mSongList != null && mSongList.size() > 0) {
            // A new Random is made on every call; any index may come up, including the current
            // one.
            currentPosition = new Random().nextInt(mSongList.size());
            play();
            onPlayIndexChange();
        }
    }

    /**
     * Reports progress: position in arg1 and duration in arg2, both in milliseconds, under what =
     * SEEK_PLAY with the NORMAL listener code.
     */
    private void onPaying() {
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_SEEK_PLAY;
        message.arg1 = position;
        message.arg2 = duration;
        sendMessage(PLAYER_LISTENER_ACTION_NORMAL, message);
    }

    public void onPausePlay() {
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_PAUSE;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PAUSE, message);
    }


    private void onStartPlay() {
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_PLAY;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PLAY, message);
    }

    /**
     * The listener code is MUSIC_ACTION_PLAY, so listeners tell stop from start only by msg.what.
     */
    private void onStopPlay() {
        Message message = Message.obtain();
        message.what = MUSIC_ACTION_STOP;
        message.arg1 = 1;
        sendMessage(MUSIC_ACTION_PLAY, message);
    }

    private void onPlayCompletion() {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_COMPLETION;
        sendMessage(PLAYER_LISTENER_ACTION_COMPLETION, message);
    }

    private void onError(int what, int extra) {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_ERROR;
        message.arg1 = what;
        message.arg2 = extra;
        sendMessage(PLAYER_LISTENER_ACTION_ERROR, message);
    }

    private void onPlayIndexChange() {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_INDEX_CHANGE;
        message.arg1 = currentPosition;
        sendMessage(PLAYER_LISTENER_ACTION_INDEX_CHANGE, message);
    }

    private void onPlayStateChange(int state) {
        Message message = Message.obtain();
        message.what = PLAYER_LISTENER_ACTION_STATE_CHANGE;
        message.arg1 = state;
        sendMessage(PLAYER_LISTENER_ACTION_STATE_CHANGE, message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A single binder is created with the service, and onBind hands it to every client.
     */
    public Binder mBinder = new MusicPlayerImpl();

    @Override
    public void onCreate() {
        // One player is made here and reused for every song; playSong resets it rather than
        // creating a new one.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Reset then release frees the native player; setting it to null is what the focus
        // callback checks.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onError(what, extra);
        LogUtil.e("onError: " + what + "==" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.e("onPrepared: ");
        // Runs once prepareAsync finishes; only from here do getDuration and getCurrentPosition
        // report real values.
        mMediaPlayer.start();
        isPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.e("onCompletion: ");
        // modePlay runs first, so listeners hear the index change before the completion notice.
        modePlay();
        onPlayCompletion();
    }

    public void playSong(String url){
        try {
            // reset returns the player to the Idle state, which setDataSource requires, whatever
            // state the last song left it in.
            stopSong();
            mMediaPlayer.reset();
            isPrepared = false;
            mMediaPlayer.setDataSource(url);

            // Returns at once; onPrepared starts playback later, or onError reports a failure.
            mMediaPlayer.prepareAsync();

            // Set before preparation finishes, so isPlaying() reports true while the track is
            // still loading; if setDataSource throws, nothing plays and listeners hear the error.
            MUSIC_CURRENT_ACTION = MUSIC_ACTION_PLAY;
        } catch (Exception e) {
            e.printStackTrace();
            MUSIC_CURRENT_ACTION = MUSIC_ACTION_STOP;
            // A setup failure reaches listeners as an unknown error with an IO extra code.
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void stopSong() {
        if (mMediaPlayer != null) {
            // A paused player is not stopped here, and its PAUSE state is kept.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                MUSIC_CURRENT_ACTION = MUSIC_ACTION_STOP;

            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    public void seekPlaySong(int position) {
        // Seeks only while playing; a seek sent while paused is dropped, yet action() still
        // reports state 2.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(position);
        }
    }

    public void continuePlaySong() {
        // Resumes in place after a pause. After -1 or STOP, it reloads the current index from the
        // start.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            if (MUSIC_CURRENT_ACTION == MUSIC_ACTION_PAUSE) {
                mMediaPlayer.start();
                MUSIC_CURRENT_ACTION = MUSIC_ACTION_PLAY;
                onStartPlay();
            } else if (MUSIC_CURRENT_ACTION == -1 || MUSIC_CURRENT_ACTION == MUSIC_ACTION_STOP) {
                play();
            }
        }
    }

    public void pauseSong() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            MUSIC_CURRENT_ACTION = MUSIC_ACTION_PAUSE;
            onPausePlay();
        }
    }

    /**
     * beginBroadcast and finishBroadcast must pair and cannot nest, so the lock serializes calls
     * from binder threads and player callbacks, and finally ensures the pairing.
     */
    private void sendMessage(final int what, final Message msg) {
        synchronized (mListenerList) {
            try {
                // Broadcast to all clients the new value.
                final int n = mListenerList.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    final IMusicPlayerListener listener = mListenerList.getBroadcastItem(i);
                    if (listener != null) {
                        listener.action(what, msg);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                try {
                    mListenerList.finishBroadcast();
                } catch (IllegalArgumentException e) {
                    LogUtil.e("Error while diffusing message to listener  finishBroadcast ", e);
                }
            }
        }

    }

    /**
     * Replaces the list and resets the index to 0 without stopping the song already playing; a
     * null or empty string leaves the list as it was.
     */
    private void setListData(String listJson) {
        if (!TextUtils.isEmpty(listJson)) {
            Type type = new TypeToken<ArrayList<SongItemBean>>() {
            }.getType();
            mSongList = GsonHelper.getGson().fromJson(listJson, type);
            currentPosition = 0;
        }
    }
}
